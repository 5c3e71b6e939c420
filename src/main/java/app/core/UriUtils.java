package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.session.SessionManager;

import java.io.File;
import java.io.IOException;

/**
 * Private capture files (selfie, document, crop output) live in one cache directory. Only files
 * the app created there, or behind its own FileProvider, are ever deleted.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * Canonical, so callers can compare a canonical candidate's parent against it (the selfie
     * screen does this to refuse paths outside the directory).
     */
    public static File getCaptureDir(Context context) throws IOException {
        return new File(context.getCacheDir(), "captures").getCanonicalFile();
    }

    /**
     * Null-safe. A file Uri is deleted only when it lies inside the app cache; a content Uri only
     * when it is served by the app's own FileProvider, so a picked gallery image is never touched.
     */
    public static void deleteUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        try {
            if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                File file = new File(uri.getPath()).getCanonicalFile();
                String cache = context.getCacheDir().getCanonicalPath() + File.separator;
                if (file.getPath().startsWith(cache)) {
                    file.delete();
                }
            } else if ("content".equals(uri.getScheme())
                    && (context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
                // FileProvider.delete removes the file behind the Uri.
                context.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception ignored) {
            // A file that cannot be removed is left for the cache to clear.
        }
    }

    /** Wipes the stored session, so registration leaves no half-signed-in state behind. */
    public static void clearSession(Activity activity) {
        new SessionManager(activity).clearSession();
    }
}
