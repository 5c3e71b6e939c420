/*
 * Runs one of three queued jobs chosen by mode. Modes 0 and 1 place a bitmap into a
 * ContactUsActivity ImageView, and mode 2 sends a monthly report email request for a
 * MonthlyReportController. The generic owner, target, key and value fields hold different types
 * per mode, and run casts them back. For the image modes, the generation and view tag checks drop
 * results that arrive after a newer request or after the view was reused for another URL.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.scheduling.ApiSession;

import app.session.SessionManager;

import com.solriro.app.ContactUsActivity;

import org.json.JSONObject;

public final class ImageUpdateTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object target;
    public final int generation;
    public final String key;
    public final Object value;

    /**
     * Used for the image modes: key is the image URL, compared later to the view's tag, and value
     * is the bitmap, which may be null.
     */
    public ImageUpdateTask(ContactUsActivity activity, int generation, String key, ImageView imageView, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.owner = activity;
        this.generation = generation;
        this.key = key;
        this.target = imageView;
        this.value = bitmap;
    }

    /**
     * Always sets mode 2; key holds the session token current when the report was requested, and
     * value holds the label passed on with the result.
     */
    public ImageUpdateTask(MonthlyReportController controller, String sessionToken, JSONObject body, int generation, String label) {
        this.mode = 2;
        this.owner = controller;
        this.key = sessionToken;
        this.target = body;
        this.generation = generation;
        this.value = label;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ContactUsActivity activity = (ContactUsActivity) owner;
                ImageView imageView = (ImageView) target;
                Bitmap bitmap = (Bitmap) value;
                // Mode 0 sets the bitmap only when no newer request generation has started and the
                // view still carries this URL as its tag.
                if (generation == activity.requestGeneration && key.equals(
                        imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
                return;
            case 1:
                activity = (ContactUsActivity) owner;
                imageView = (ImageView) target;
                bitmap = (Bitmap) value;
                if (generation != activity.requestGeneration) {
                    return;
                }
                // Mode 1 also needs a non-null bitmap, so a failed load leaves any existing image
                // in place.
                if (key.equals(
                        imageView.getTag()) && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    return;
                }
                return;
            default:
                MonthlyReportController controller = (MonthlyReportController) owner;
                JSONObject body = (JSONObject) target;
                String label = (String) value;
                ApiSession apiSession = controller.apiClient;
                String sessionToken = key;
                // The response stays null when the token no longer matches or the post throws, and
                // MonthlyReportsTask receives that null.
                ApiResponse response = null;
                // Only send when the session that queued the request is still the active one.
                if (sessionToken != null && sessionToken.equals(((SessionManager) apiSession.sessionManager).getSecure("session_token"))) {
                    try {
                        response = ((ApiClient) apiSession.client).post("user/monthly_report_email.php", body, 15000);
                    } catch (Exception ignored) {
                    }
                }
                // The result goes back through the controller's handler in every case, with the
                // same generation and label it was queued with.
                controller.handler.post(new MonthlyReportsTask(controller, generation, label, response));
                return;
        }
    }
}
