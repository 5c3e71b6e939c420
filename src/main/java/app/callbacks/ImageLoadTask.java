/*
 * Runs network work for the main screen on a background thread, chosen by the action code. Action
 * 0 posts the url field, used here as a referral device key, to the device verification endpoint
 * and ignores any failure. Action 1 downloads the profile photo and shows it through
 * showProfilePhoto. Any other action downloads a larger image and passes it to UiTask with code 2.
 * Both image paths post to the UI thread even when the download fails, with a null bitmap.
 */
package app.callbacks;

import android.graphics.Bitmap;

import app.core.BitmapDecoder;
import com.solriro.app.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class ImageLoadTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String url;

    public ImageLoadTask(MainActivity activity, String url, int action) {
        this.action = action;
        this.activity = activity;
        this.url = url;
    }

    public final void run() {
        switch (this.action) {
            case 0:
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("referral_device_key", this.url);
                    this.activity.apiClient.post(
                            "referral/verify_device.php",
                            payload,
                            15000);
                } catch (Exception error) {
                    // Failures are dropped silently; this call gives no UI feedback either way.
                    return;
                }
                return;
            case 1: {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection =
                            (HttpURLConnection) new URL(this.url).openConnection();
                    // Redirects are not followed, so a 3xx answer fails the 2xx check below and
                    // yields no image.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(12000);
                    connection.setRequestProperty("Accept", "image/*");
                    int code = connection.getResponseCode();
                    // getContentLengthLong returns -1 when the length is unknown. So only a
                    // declared size above 8388608 bytes is rejected; a body without a declared
                    // length is still read.
                    long contentLength = connection.getContentLengthLong();
                    if (code < 200 || code >= 300 || contentLength > 8388608L) {
                        throw new IOException("Image response was rejected");
                    }
                    try (InputStream input = connection.getInputStream()) {
                        // Decoded against a 768 by 768 bound for the profile photo.
                        bitmap = BitmapDecoder.decode(input, 768, 768);
                    }
                } catch (Exception error) {
                    // Any failure, including the rejection above, leaves bitmap null instead of
                    // reporting an error.
                    bitmap = null;
                } finally {
                    // Runs on every path, releasing the connection whether or not decoding
                    // succeeded.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Copied to a final local because the lambda cannot capture the reassigned
                // variable.
                final Bitmap loaded = bitmap;
                // The url goes to showProfilePhoto along with the bitmap, which may be null.
                this.activity.runOnUiThread(() -> this.activity.showProfilePhoto(loaded, this.url));
                return;
            }
            default: {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection =
                            (HttpURLConnection) new URL(this.url).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(12000);
                    connection.setRequestProperty("Accept", "image/*");
                    int code = connection.getResponseCode();
                    long contentLength = connection.getContentLengthLong();
                    if (code < 200 || code >= 300 || contentLength > 8388608L) {
                        throw new IOException("Image response was rejected");
                    }
                    try (InputStream input = connection.getInputStream()) {
                        // Same download rules as above, but decoded against a wider 1600 by 900
                        // bound.
                        bitmap = BitmapDecoder.decode(input, 1600, 900);
                    }
                } catch (Exception error) {
                    bitmap = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                this.activity.runOnUiThread(new UiTask(2, this.activity, bitmap));
            }
        }
    }
}
