/*
 * Abstract callback that receives back-gesture progress as a sink and two float values.
 */
package app.core;

import app.shape.BackEventSink;

public abstract class BackProgressListener {
    public abstract void onBackProgressed(BackEventSink backEventSink, float f, float f2);
}
