package androidx.emoji2.text;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ScrollView;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.R;

import app.api.ApiResponse;
import app.callbacks.ActivityCallback;
import app.callbacks.ResultCallback2;
import app.callbacks.UserProfile;
import app.core.ApiErrorHandler;
import app.core.DialogUi;

import org.json.JSONObject;

/**
 * Not emoji2: an R8 lambda group of the app's own UI-thread runnables that was placed in this
 * package. The kind picks the case; a, b and c are cast per case. Cases are added by the screen
 * that posts them.
 */
public final class UiThreadTask implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public UiThreadTask(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 29: {
                // Profile photo upload result (UiTask 8): a = ProfileActivity, b = the response,
                // c = the cropped Uri that was sent.
                ProfileActivity activity = (ProfileActivity) a;
                ApiResponse response = (ApiResponse) b;
                Uri uri = (Uri) c;
                activity.photoUploading = false;
                activity.updateEditButtonState();
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (ApiErrorHandler.isSessionError(response)) {
                    ApiErrorHandler.handleSessionError(activity, activity.prefStore, response);
                    return;
                }
                if (!response.success) {
                    activity.showErrorToast(ProfileActivity.profileErrorMessage("Profile photo could not be uploaded. Please try again.", response));
                    return;
                }
                if (activity.currentProfile != null && response.data != null) {
                    activity.currentProfile = UserProfile.fromJson(response.data, null, activity.currentProfile);
                    ProfileActivity.cacheProfile(activity.currentProfile);
                }
                // The uploaded crop is shown at once. The old cached bitmap is dropped, so
                // renderProfile downloads the server's copy and replaces it.
                ProfileActivity.cachedPhotoUrl = null;
                ProfileActivity.cachedPhotoBitmap = null;
                activity.photoView.setTag(null);
                activity.photoView.setImageURI(uri);
                activity.photoView.setVisibility(android.view.View.VISIBLE);
                activity.initialsView.setVisibility(android.view.View.GONE);
                activity.renderProfile("");
                DialogUi.showSuccessDialog(activity, "Saved", "Profile photo updated successfully.", null);
                return;
            }
            case 16: {
                // Receipt preview decoded off the main thread: a = AddMoneyActivity, b = the Uri
                // it was decoded from, c = the bitmap or null. A newer pick wins.
                AddMoneyActivity activity = (AddMoneyActivity) a;
                if (b != activity.receiptUri || activity.isFinishing() || activity.isDestroyed()) return;
                if (c == null) {
                    activity.receiptPreview.setImageResource(R.drawable.ic_add_money_receipt);
                } else {
                    activity.receiptPreview.setImageBitmap((Bitmap) c);
                }
                return;
            }
            case 21: {
                // A country lookup result handed back on the UI thread: a = host, b = callback.
                ((ResultCallback2) b).onResult((String) c);
                return;
            }
            case 24: {
                // The startup version check: a = LoginActivity, b = the response or null, c = the
                // failure or null. Only a clean answer with no update needed opens the form.
                LoginActivity activity = (LoginActivity) a;
                ApiResponse response = (ApiResponse) b;
                activity.checkingVersion = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (c != null || response == null) {
                    activity.showConnectionError();
                    return;
                }
                if (response.requiresSecurityCheck()) {
                    activity.showSecurityCheck();
                    return;
                }
                if (activity.handleUpdateRequired(response)) return;
                JSONObject update = response.data == null ? null : response.data.optJSONObject("android_update");
                if (!response.success || update == null) {
                    activity.showConnectionError();
                    return;
                }
                activity.checkAppUpdate(update);
                return;
            }
            case 25: {
                // The PIN-only sign-in: a = LoginActivity, b = the response, c = the PIN.
                LoginActivity activity = (LoginActivity) a;
                ApiResponse response = (ApiResponse) b;
                String pin = (String) c;
                activity.dismissLoadingDialog();
                if (activity.handleUpdateRequired(response) || activity.handleSessionError(response)) return;
                if (LoginActivity.isWrongPin(response)) {
                    activity.pinOnlyInput.setText("");
                    activity.showError(activity.getString(R.string.auth_error_wrong_pin));
                    return;
                }
                if (LoginActivity.isAccountRestricted(response)) {
                    activity.showError(LoginActivity.accountRestrictionMessage(response));
                    return;
                }
                JSONObject data = response.data;
                if (!response.success || data == null) {
                    activity.showError(activity.errorMessageFor(activity.getString(R.string.auth_error_server), response));
                    return;
                }
                if (data.optBoolean("otp_required", false) && !data.optString("pre_auth_token", "").isEmpty()) {
                    // A device the server does not trust confirms a one-time code first.
                    activity.otpToken = data.optString("pre_auth_token", "");
                    activity.otpPin = pin;
                    activity.phone = activity.sessionStore.getSecure("user_phone");
                    activity.showLoading(activity.getString(R.string.auth_loading_sending_otp));
                    activity.executor.execute(new ActivityCallback(activity, 5));
                    return;
                }
                activity.handleLoginResponse(pin, data);
                return;
            }
            case 27: {
                // Keeps a preview input visible inside its scroller: a = MfsActivity, b = the
                // input, c = the scroller.
                MfsActivity activity = (MfsActivity) a;
                EditText input = (EditText) b;
                ScrollView scroller = (ScrollView) c;
                int bottom = input.getBottom() + activity.dp(24) - scroller.getHeight();
                scroller.smoothScrollTo(0, Math.max(0, bottom));
                return;
            }
            case 18: {
                // Ticket details fetched by ContactUsTask 0: a = ContactUsActivity, b = the
                // response, c = the ticket id. Applied like a silent ResponseTask result.
                new app.callbacks.ActivityUpdateTask((com.solriro.app.ContactUsActivity) a, true, (ApiResponse) b, (String) c, false).run();
                return;
            }
            case 19: {
                // Topics and list from DataLoadTask 0: a = ContactUsActivity, b / c = the
                // categories / list responses, null when that part was skipped.
                com.solriro.app.ContactUsActivity activity = (com.solriro.app.ContactUsActivity) a;
                ApiResponse categories = (ApiResponse) b;
                ApiResponse list = (ApiResponse) c;
                activity.loadingTickets = false;
                activity.ticketsLoaded = true;
                activity.dismissLoading();
                activity.stopRefreshing();
                ApiResponse authFailure = ApiErrorHandler.isAuthFailure(categories) ? categories : ApiErrorHandler.isAuthFailure(list) ? list : null;
                if (authFailure != null) {
                    ApiErrorHandler.handleError(activity, activity.sessionStore, authFailure);
                    return;
                }
                if (categories != null) {
                    org.json.JSONArray items = categories.success && categories.data != null ? categories.data.optJSONArray("categories") : null;
                    if (items != null) {
                        activity.supportCategories = items;
                        com.solriro.app.ContactUsActivity.cachedCategories = items;
                        com.solriro.app.ContactUsActivity.lastTicketsFetchMillis = System.currentTimeMillis();
                        activity.categoriesNotice = "";
                    } else {
                        activity.categoriesNotice = activity.errorMessage(categories);
                    }
                }
                if (list != null) {
                    if (list.success && list.data != null) {
                        org.json.JSONArray items = list.data.optJSONArray("tickets");
                        activity.storeTickets(items != null ? items : new org.json.JSONArray());
                        com.solriro.app.ContactUsActivity.cachedTickets = activity.tickets;
                        com.solriro.app.ContactUsActivity.lastTicketFetchMillis = System.currentTimeMillis();
                        activity.firstLoadPending = true;
                        activity.ticketsNotice = "";
                    } else {
                        activity.ticketsNotice = "Unable to load support tickets.";
                    }
                }
                activity.updateTicketControls();
                // Only the screens that show topics or tickets are redrawn; a chat or a form
                // being filled in stays as it is.
                if (activity.screenState == 0 || activity.screenState == 1 || activity.screenState == 6) {
                    activity.renderCurrentScreen();
                }
                return;
            }
            case 20: {
                // Create from the new-chat dialog, run on the background executor: a =
                // ContactUsActivity, b = its Create button, c = the dialog. The result goes to
                // TaskRunnable 3, a failure to ActionRunnable 21; both restore the button.
                com.solriro.app.ContactUsActivity activity = (com.solriro.app.ContactUsActivity) a;
                android.widget.Button button = (android.widget.Button) b;
                try {
                    JSONObject request = new JSONObject();
                    request.put("category_code", activity.selectedCategoryCode);
                    request.put("related_request_id", activity.hasRelatedRequest() ? activity.relatedRequestId : "");
                    request.put("subject", activity.subjectText);
                    request.put("message", activity.messageText);
                    request.put("idempotency_key", activity.idempotencyKey);
                    ApiResponse response = activity.selectedScreenshots.isEmpty()
                            ? activity.apiClient.postJson("support/create.php", request, 60000)
                            : activity.apiClient.postWithFiles("support/create.php", request, activity.screenshotParts(), 60000);
                    activity.runOnUiThread(new app.analysis.TaskRunnable(activity, response, button, c, 3));
                } catch (Exception exception) {
                    activity.runOnUiThread(new app.scheduling.ActionRunnable(21, activity, button));
                }
                return;
            }
            default:
                throw new IllegalStateException("No case for kind " + kind);
        }
    }
}
