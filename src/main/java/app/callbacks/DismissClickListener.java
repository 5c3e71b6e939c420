/*
 * Closes the dialog it was built with when clicked. The caseId picks a branch of the switch, but
 * every branch, the default included, ends by dismissing that same dialog, so callers can rely on
 * dismissal whatever id they pass. Some branches first read a static field of HistoryActivity,
 * NotificationCenterActivity or ProfileActivity into a local before dismissing. In this document
 * the favorite-account dialog passes 26 and the favorite-number dialog passes 12.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;

import com.solriro.app.HistoryActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.ProfileActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;


public final class DismissClickListener implements View.OnClickListener {
    /**
     * caseId only selects a switch branch; the dismissal itself is the same in each branch.
     */
    public final int caseId;
    public final Dialog dialog;

    public DismissClickListener(Dialog dialog, int caseId) {
        this.caseId = caseId;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        int id = caseId;
        Dialog dialog = this.dialog;
        // Ids 0 through 25 have their own branches; any other value, negatives included, goes to
        // default.
        switch (id) {
            case 0:
                dialog.dismiss();
                break;
            case 1: {
                dialog.dismiss();
                break;
            }
            case 2: {
                dialog.dismiss();
                break;
            }
            case 3: {
                dialog.dismiss();
                break;
            }
            case 4: {
                dialog.dismiss();
                break;
            }
            case 5: {
                dialog.dismiss();
                break;
            }
            case 6: {
                // Reading a static field makes sure HistoryActivity's class is initialized before
                // the dialog closes, as the language requires for a first static access.
                ArrayList items = HistoryActivity.cachedItems;
                dialog.dismiss();
                break;
            }
            case 7: {
                dialog.dismiss();
                break;
            }
            case 8: {
                dialog.dismiss();
                break;
            }
            case 9: {
                dialog.dismiss();
                break;
            }
            case 10: {
                dialog.dismiss();
                break;
            }
            case 11: {
                dialog.dismiss();
                break;
            }
            case 12: {
                dialog.dismiss();
                break;
            }
            case 13: {
                // Reading this static field makes sure NotificationCenterActivity's class is
                // initialized; branches 13 to 15 do the same read.
                LinkedHashMap imageCache = NotificationCenterActivity.imageCache;
                dialog.dismiss();
                break;
            }
            case 14: {
                LinkedHashMap imageCache = NotificationCenterActivity.imageCache;
                dialog.dismiss();
                break;
            }
            case 15: {
                LinkedHashMap imageCache = NotificationCenterActivity.imageCache;
                dialog.dismiss();
                break;
            }
            case 16: {
                // Branches 16 to 19 read ProfileActivity.cachedProfile, which makes sure that
                // class is initialized before dismissing.
                UserProfile profile = ProfileActivity.cachedProfile;
                dialog.dismiss();
                break;
            }
            case 17: {
                UserProfile profile = ProfileActivity.cachedProfile;
                dialog.dismiss();
                break;
            }
            case 18: {
                UserProfile profile = ProfileActivity.cachedProfile;
                dialog.dismiss();
                break;
            }
            case 19: {
                UserProfile profile = ProfileActivity.cachedProfile;
                dialog.dismiss();
                break;
            }
            case 20: {
                dialog.dismiss();
                break;
            }
            case 21: {
                dialog.dismiss();
                break;
            }
            case 22: {
                dialog.dismiss();
                break;
            }
            case 23: {
                dialog.dismiss();
                break;
            }
            case 24: {
                dialog.dismiss();
                break;
            }
            case 25: {
                dialog.dismiss();
                break;
            }
            // Ids outside 0 to 25, such as 26 from the favorite-account dialog, end here and still
            // dismiss.
            default: {
                dialog.dismiss();
                break;
            }
        }
    }
}
