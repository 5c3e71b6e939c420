package app.tasks;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.solriro.app.BundleActivity;

import app.analysis.MultiTask;
import app.api.ApiResponse;
import app.callbacks.FavoriteUpdateTask;
import app.callbacks.RecipientDetails;

import org.json.JSONObject;

/**
 * A request run on a screen's background executor; kind picks the screen and the meaning of the
 * six arguments. Kind 1: BundleActivity removes a favorite number (a, b, c, d, e, f = screen,
 * favorite, dialog, cancel button, remove button, status line).
 */
public final class BackgroundTask implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;
    public final int kind;

    public BackgroundTask(Object a, Object b, Object c, Object d, Object e, Object f, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                BundleActivity activity = (BundleActivity) a;
                RecipientDetails favorite = (RecipientDetails) b;
                Dialog dialog = (Dialog) c;
                Button cancelButton = (Button) d;
                Button removeButton = (Button) e;
                TextView status = (TextView) f;
                try {
                    // The server id of a favorite is kept in RecipientDetails.name.
                    JSONObject request = new JSONObject();
                    request.put("favorite_id", favorite.name);
                    ApiResponse response = activity.apiClient.post("favorites/delete.php", request, 15000);
                    // MultiTask 2 applies the answer on the UI thread.
                    activity.runOnUiThread(new MultiTask(activity, response, favorite, dialog, cancelButton, removeButton, status, 2));
                } catch (Exception exception) {
                    activity.runOnUiThread(new FavoriteUpdateTask(activity, cancelButton, removeButton, status, 0));
                }
                return;
            }
            default:
                return;
        }
    }
}
