/*
 * Fetches one page of up to five referral history entries on the calling thread, then hands the
 * outcome to the UI thread. It posts ActivityTask mode 6 with the reply, or ReferralLoader mode 0
 * on any exception; both carry append.
 */
package app.callbacks;

import android.net.Uri;

import com.solriro.app.ReferralActivity;

import app.api.ApiResponse;
import app.messaging.ActivityTask;

public final class ReferralHistoryTask
implements Runnable {
    public final ReferralActivity activity;
    public final long beforeTime;
    public final String beforeId;
    public final boolean append;

    public ReferralHistoryTask(ReferralActivity referralActivity, long beforeTime, String beforeId, boolean append) {
        this.activity = referralActivity;
        this.beforeTime = beforeTime;
        this.beforeId = beforeId;
        this.append = append;
    }

    @Override
    public final void run() {
        ReferralActivity referralActivity = this.activity;
        String beforeId = this.beforeId;
        boolean append = this.append;
        String path = "referral/status.php?scope=history&limit=5";
        long beforeTime = this.beforeTime;
        try {
            // Without a positive beforeTime, the first page is requested. A cursor id is added
            // only together with beforeTime and is URI-encoded, so "a b" becomes a%20b.
            if (beforeTime > 0L) {
                path = "referral/status.php?scope=history&limit=5&before=" + beforeTime;
                if (!beforeId.isEmpty()) {
                    path = path + "&before_id=" + Uri.encode(beforeId);
                }
            }
            ApiResponse apiResponse = referralActivity.rewardStore.get(path);
            referralActivity.runOnUiThread(new ActivityTask(referralActivity, apiResponse, append, 6));
            return;
        } catch (Exception exception) {
            referralActivity.runOnUiThread(new ReferralLoader(referralActivity, append, 0));
            return;
        }
    }
}
