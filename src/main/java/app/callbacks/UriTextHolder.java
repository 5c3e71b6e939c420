/*
 * Immutable trio of a Uri and two strings, set once in the constructor and exposed as final
 * fields.
 */
package app.callbacks;

import android.net.Uri;

public final class UriTextHolder {
    public final Uri uri;
    public final String text;
    public final String label;

    public UriTextHolder(Uri uri2, String string2, String string3) {
        this.uri = uri2;
        this.text = string2;
        this.label = string3;
    }
}
