/*
 * Marker for a binder interface: it extends IInterface and declares nothing more.
 */
package app.core;

import android.os.IInterface;

public interface RemoteServiceInterface extends IInterface {}
