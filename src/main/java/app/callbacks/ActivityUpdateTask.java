/*
 * Applies the outcome of a finished request to the screen that made it, packaged as a Runnable.
 * Two constructors fix kind: 0 for a support ticket detail refresh on ContactUsActivity, 1 for a
 * profile and balance load on ProfileActivity. run() casts target and extra back according to that
 * kind. Every field is final and is read once at the start of run(), so the task replays exactly
 * the values captured when it was built.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.ProfileActivity;

import app.api.ApiResponse;

import app.core.DialogUi;

import app.session.SessionManager;

import com.solriro.app.base.ActivityHost;

import java.util.HashMap;

import org.json.JSONObject;

public final class ActivityUpdateTask implements Runnable {
    /**
     * Shared flag: kind 0 stores its forceReload argument here, while kind 1 stores its
     * showErrorToast argument in this same field.
     */
    public final boolean forceReload;
    /**
     * Holds a ticket id String for kind 0, or the balance ApiResponse for kind 1, which may be
     * null; run() casts it according to kind.
     */
    public final Object extra;
    /**
     * Set only by the constructors to 0 or 1; run() sends any value other than 0 to the profile
     * branch.
     */
    public final int kind;
    public final boolean showProgress;
    public final ActivityHost target;
    public final ApiResponse result;

    public ActivityUpdateTask(ContactUsActivity activity, boolean showProgress, ApiResponse result, String ticketId, boolean forceReload) {
        this.kind = 0;
        this.target = activity;
        this.showProgress = showProgress;
        this.result = result;
        this.extra = ticketId;
        this.forceReload = forceReload;
    }

    public ActivityUpdateTask(ProfileActivity activity, ApiResponse profileResult, ApiResponse balanceResult, boolean showProgress, boolean showErrorToast) {
        this.kind = 1;
        this.target = activity;
        this.result = profileResult;
        this.extra = balanceResult;
        this.showProgress = showProgress;
        this.forceReload = showErrorToast;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean forceReload = this.forceReload;
        boolean showProgress = this.showProgress;
        Object extra = this.extra;
        ApiResponse result = this.result;
        ActivityHost target = this.target;
        int scrollY;
        switch (kind) {
            case 0: {
                ContactUsActivity contactUsActivity = (ContactUsActivity) target;
                String ticketId = (String) extra;
                // When showProgress is false, the loading indicator is closed here. When it is
                // true, the indicator is left alone and a failure further down stays silent.
                if (!showProgress) {
                    contactUsActivity.dismissLoading();
                }
                JSONObject data = result.data;
                // A success flag that comes with null data is handled as a failure.
                if (result.success && data != null) {
                    contactUsActivity.dropSentPending(ticketId);
                    HashMap ticketCache = ContactUsActivity.ticketCache;
                    // The cached detail for this id, or null if none is cached, is merged with the
                    // new data first. The result then goes through
                    // SupportTicketCache.mergeTicketUpdate and replaces the static cache entry,
                    // even when no detail screen is open.
                    JSONObject merged = SupportTicketCache.mergeTicketUpdate(contactUsActivity, ticketId, ContactUsActivity.mergeTicketDetail((JSONObject) ticketCache.get(ticketId), data));
                    ticketCache.put(ticketId, merged);
                    // The screen is redrawn only when screenState is 5 and the updated ticket is
                    // the one already open; in every other case the cache update is the only
                    // effect.
                    if (contactUsActivity.screenState == 5) {
                        String curTicket = contactUsActivity.activeTicketId;
                        if (ticketId.equals(curTicket)) {
                            // Keep the reader's position unless a reload is forced or they are already at the bottom
                            scrollY = -1;
                            if (!forceReload && !contactUsActivity.isNearBottom()) {
                                View sv = contactUsActivity.bodyScroll;
                                if (sv != null) {
                                    scrollY = sv.getScrollY();
                                }
                            }
                            contactUsActivity.messageScrollTarget = scrollY;
                            contactUsActivity.showTicketDetail(merged);
                        }
                    }
                    return;
                }
                // An error is shown only for the ticket currently open on screenState 5, and the
                // ticket list is then shown in its place; any other failure leaves the screen
                // untouched.
                if (!showProgress) {
                    if (contactUsActivity.screenState == 5) {
                        if (ticketId.equals(contactUsActivity.activeTicketId)) {
                            contactUsActivity.showMessage(contactUsActivity.errorMessage(result));
                            contactUsActivity.showTicketList();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                ProfileActivity profileActivity = (ProfileActivity) target;
                ApiResponse balanceResult = (ApiResponse) extra;
                // The loading flag, the pull-to-refresh spinner and the dialog are all reset
                // before the result is checked, so they are cleared on success and on failure
                // alike.
                profileActivity.loadInProgress = false;
                profileActivity.refreshLayout.setRefreshing(false);
                DialogUi.dismissDialog(profileActivity.loadingDialog);
                profileActivity.loadingDialog = null;
                if (result.success) {
                    JSONObject data = result.data;
                    if (data != null) {
                        JSONObject balanceData = null;
                        // A failed or missing balance response does not block the profile;
                        // fromJson then gets null balance data along with the previous profile.
                        if (balanceResult != null && balanceResult.success) {
                            balanceData = balanceResult.data;
                        }
                        profileActivity.currentProfile = UserProfile.fromJson(data, balanceData, profileActivity.currentProfile);
                        SessionManager sessionManager = profileActivity.prefStore;
                        // The session is saved again with the stored token unchanged and the newly
                        // parsed name and phone.
                        String token = sessionManager.getSecure("session_token");
                        UserProfile userProfile = profileActivity.currentProfile;
                        sessionManager.saveSession(token, userProfile.name, userProfile.phone);
                        ProfileActivity.cacheProfile(profileActivity.currentProfile);
                        // The empty string passes no error message to renderProfile.
                        profileActivity.renderProfile("");
                        return;
                    }
                }
                // Unless both an in-memory profile and the static cached copy exist, there is
                // nothing to fall back on, so the full load-error view is shown.
                if (profileActivity.currentProfile == null || ProfileActivity.cachedProfile == null) {
                    profileActivity.showLoadError();
                    return;
                }
                // With a profile still available, the error is drawn over it only when
                // showProgress or the kind 1 showErrorToast flag is set; otherwise the failed
                // refresh stays silent.
                if (showProgress || forceReload) {
                    profileActivity.renderProfile(ProfileActivity.profileErrorMessage("Profile could not be refreshed. Please try again.", result));
                    return;
                }
                return;
            }
        }
    }
}
