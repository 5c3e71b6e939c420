/*
 * Handles the two buttons of a confirmation dialog in the notification center. Mode 0 dismisses
 * the dialog and sets pageMode to 1. Any other mode dismisses it and, unless a delete is already
 * running (pageMode 3) or forceFilter is set, collects the selected notification ids present in
 * the list and counts how many are unread. It then shows a blocking progress dialog and hands the
 * JSON body, the selected id set and the unread count to a background NotificationActionTask.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solriro.app.NotificationCenterActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationDeleteClickListener
implements View.OnClickListener {
    public final int mode;
    public final NotificationCenterActivity activity;
    public final Dialog dialog;

    public NotificationDeleteClickListener(NotificationCenterActivity notificationCenterActivity, Dialog dialog, int n) {
        this.mode = n;
        this.activity = notificationCenterActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        Dialog dialog = this.dialog;
        switch (n) {
            case 0: {
                this.activity.pageMode = 1;
                dialog.dismiss();
                break;
            }
            default: {
                LinkedHashMap imageCache = NotificationCenterActivity.imageCache;
                dialog.dismiss();
                NotificationCenterActivity notificationCenterActivity = this.activity;
                if (notificationCenterActivity.pageMode == 3 || notificationCenterActivity.forceFilter) break;
                JSONArray jSONArray = new JSONArray();
                // Copying selectedIds gives the background task its own set, unaffected by later
                // changes to the selection.
                HashSet hashSet = new HashSet<>(notificationCenterActivity.selectedIds);
                // With nothing selected, pageMode goes back to 1 and the action bar is refreshed,
                // and no request is made.
                if (hashSet.isEmpty()) {
                    notificationCenterActivity.pageMode = 1;
                    notificationCenterActivity.updateActionBar();
                    break;
                }
                // Iterates a copy of items so the list can change during the loop without breaking
                // it. Only ids present in both items and the selection are sent, while the hashSet
                // passed on still holds every selected id. Example: with selected {a, b, c} and
                // items a (read) and b (unread), ids [a, b] are sent and unreadCount is 1.
                Iterator iterator = new ArrayList<>(notificationCenterActivity.items).iterator();
                int unreadCount = 0;
                while (iterator.hasNext()) {
                    NotificationItem notificationItem = (NotificationItem)iterator.next();
                    if (!hashSet.contains(notificationItem.notificationId)) continue;
                    jSONArray.put(notificationItem.notificationId);
                    if (notificationItem.read) continue;
                    unreadCount++;
                }
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("notification_ids", jSONArray);
                }
                catch (Exception exception) {
                    // ignored: the request is sent without ids
                }
                // pageMode 3 is set before the dialog appears, so a repeat tap returns at the
                // check above instead of starting a second delete.
                notificationCenterActivity.pageMode = 3;
                notificationCenterActivity.updateActionBar();
                // Any earlier pending dialog is dismissed before the new progress dialog takes its
                // place in pendingDialog.
                notificationCenterActivity.dismissPendingDialog();
                Dialog progressDialog = new Dialog(notificationCenterActivity);
                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Neither back nor an outside touch can cancel it, so the dialog stays up while
                // the request runs.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                FrameLayout frameLayout = new FrameLayout(notificationCenterActivity);
                frameLayout.setBackgroundColor(Color.parseColor("#D607172F"));
                frameLayout.setPadding(notificationCenterActivity.dp(32), 0, notificationCenterActivity.dp(32), 0);
                LinearLayout linearLayout = new LinearLayout(notificationCenterActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);
                linearLayout.setPadding(notificationCenterActivity.dp(22), notificationCenterActivity.dp(24), notificationCenterActivity.dp(22), notificationCenterActivity.dp(22));
                linearLayout.setBackground(notificationCenterActivity.gradientBackground(Color.parseColor("#FA0B244A"), Color.parseColor("#8032E686"), notificationCenterActivity.dp(24)));
                ProgressBar progressBar = new ProgressBar(notificationCenterActivity);
                progressBar.setIndeterminate(true);
                linearLayout.addView(progressBar, new LinearLayout.LayoutParams(notificationCenterActivity.dp(42), notificationCenterActivity.dp(42)));
                TextView textView = notificationCenterActivity.createText(15, -1, "Deleting notifications...", true);
                textView.setGravity(Gravity.CENTER);
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, notificationCenterActivity.dp(14), 0, 0);
                linearLayout.addView(textView, layoutParams);
                frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                progressDialog.setContentView(frameLayout);
                progressDialog.show();
                // The window's own background is replaced with a transparent ColorDrawable and
                // stretched to full screen, so only the FrameLayout's backdrop shows.
                Window window = progressDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // pendingDialog keeps a reference to this dialog on the activity.
                notificationCenterActivity.pendingDialog = progressDialog;
                // Mode 1 of the task receives the request body, the full selected set and the
                // unread count computed above.
                notificationCenterActivity.executor.execute(new NotificationActionTask(notificationCenterActivity, jSONObject, hashSet, unreadCount, 1));
            }
        }
    }
}
