/*
 * Pairs a file with its file Uri, display name and MIME type, and deletes the file on close, so
 * try-with-resources removes it once the block ends.
 */
package app.callbacks;

import android.net.Uri;

import java.io.File;

public final class TempFile implements AutoCloseable {
    public final String mimeType;
    public final File file;
    public final Uri uri;
    public final String displayName;

    public TempFile(File file, String displayName, String mimeType) {
        this.file = file;
        this.uri = Uri.fromFile(file);
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    public final void close() {
        File tempFile = this.file;
        // The boolean returned by delete() is not checked.
        tempFile.delete();
    }
}
