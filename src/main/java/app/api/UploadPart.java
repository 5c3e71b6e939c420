package app.api;

import android.net.Uri;

/** One file of a multipart upload: the form field, the content and how it is labelled. */
public final class UploadPart {
    public final String name;
    public final Uri uri;
    public final String contentType;
    public final String fileName;

    public UploadPart(String name, Uri uri, String contentType, String fileName) {
        this.name = name;
        this.uri = uri;
        this.contentType = contentType;
        this.fileName = fileName;
    }
}
