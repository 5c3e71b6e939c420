/*
 * Runs blocking API calls and posts the outcome back through runOnUiThread, with mode choosing the
 * screen. Mode 0 fetches the support categories and ticket list for ContactUsActivity. Any other
 * mode checks the session and then loads the dashboard for ProfileActivity. The host is cast to
 * the activity its mode expects, and the two booleans decide which support parts are fetched in
 * mode 0 but are only passed through to the result tasks in the profile mode.
 */
package app.callbacks;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.ProfileActivity;

import app.api.ApiResponse;
import com.solriro.app.base.ActivityHost;
import app.core.ApiErrorHandler;
import tasks.FlagTask;


public final class DataLoadTask implements Runnable {
    public final int mode;
    public final ActivityHost target;
    public final boolean skipCategories;
    public final boolean skipList;

    public DataLoadTask(ActivityHost activityHost, boolean z, boolean z2, int i) {
        mode = i;
        target = activityHost;
        skipCategories = z;
        skipList = z2;
    }

    @Override
    public final void run() {
        int i = mode;
        ActivityHost host = target;
        switch (i) {
            case 0:
                ContactUsActivity contactUsActivity = (ContactUsActivity) host;
                try {
                    // Each part is fetched only when it is not skipped; skipped parts are passed on as null.
                    ApiResponse categories = null;
                    if (!skipCategories) {
                        categories = contactUsActivity.apiClient.get("support/categories.php");
                    }
                    ApiResponse tickets = null;
                    if (!skipList) {
                        // The list request asks for pageSize entries through the limit query
                        // parameter.
                        tickets = contactUsActivity.apiClient.get("support/list.php?limit=" + contactUsActivity.pageSize);
                    }
                    // Both responses, either of which may be null, go together to UiThreadTask
                    // mode 19. An exception from either call discards both and runs ContactUsTask2
                    // mode 10.
                    contactUsActivity.runOnUiThread(new androidx.emoji2.text.UiThreadTask(contactUsActivity, categories, tickets, 19));
                    return;
                } catch (Exception e) {
                    contactUsActivity.runOnUiThread(new ContactUsTask2(contactUsActivity, 10));
                    return;
                }
            default:
                ProfileActivity profileActivity = (ProfileActivity) host;
                boolean z = skipCategories;
                boolean z2 = skipList;
                UserProfile userProfile = ProfileActivity.cachedProfile;
                try {
                    ApiResponse session = profileActivity.sessionStore.get("auth/session.php");
                    // An auth failure on the session check stops here: the dashboard is never
                    // requested, and ProfileRefreshTask mode 0 handles the response.
                    if (ApiErrorHandler.isAuthFailure(session)) {
                        profileActivity.runOnUiThread(new ProfileRefreshTask(profileActivity, session, 0));
                        return;
                    }
                    ApiResponse dashboard = null;
                    try {
                        dashboard = profileActivity.sessionStore.get("user/dashboard.php");
                        if (ApiErrorHandler.isAuthFailure(dashboard)) {
                            profileActivity.runOnUiThread(new ProfileRefreshTask(profileActivity, dashboard, 1));
                            return;
                        }
                    } catch (Exception e) {
                        // An exception from the dashboard call is swallowed, so the profile still
                        // updates from the session alone with a null dashboard.
                        dashboard = null;
                    }
                    profileActivity.runOnUiThread(new ActivityUpdateTask(profileActivity, session, dashboard, z, z2));
                    return;
                } catch (Exception e) {
                    // Only a failure of the session request reaches here, and FlagTask mode 2
                    // receives the second flag.
                    profileActivity.runOnUiThread(new FlagTask(2, profileActivity, z2));
                    return;
                }
        }
    }
}
