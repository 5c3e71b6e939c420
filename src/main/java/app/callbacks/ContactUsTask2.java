/*
 * Runs the steps of the contact-support screen by mode, all working on one ContactUsActivity.
 * Modes 2, 4, 5 and 11 make blocking requests for the support config, the ticket list, recent
 * requests and a new ticket. Each then posts ContactUsUpdater mode 1, 2, 3 or 4 with the reply, or
 * on an exception posts mode 8, 9, 12 or 14 of this class to the UI thread. The failure modes
 * reset busy flags, dismiss loading and set a notice or message. They redraw a screen only when
 * screenState shows it is current.
 */
package app.callbacks;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solriro.app.ContactUsActivity;

import app.api.ApiResponse;

import org.json.JSONObject;

public final class ContactUsTask2 implements Runnable {
    /**
     * Any value outside 0 to 13 runs the default submit-failure branch, which mode 14 reaches.
     */
    public final int mode;
    public final ContactUsActivity activity;

    public ContactUsTask2(ContactUsActivity contactUsActivity, int mode) {
        this.mode = mode;
        this.activity = contactUsActivity;
    }

    @Override
    public final void run() {
        ContactUsActivity contactUsActivity = this.activity;
        switch (this.mode) {
            case 0: {
                contactUsActivity.bodyScroll.smoothScrollTo(0, 0);
                return;
            }
            case 1: {
                // The queued flag is cleared first, and the reload then runs only while
                // isEditing() is false, so this code drops a refresh that arrives during editing
                // instead of running it later.
                contactUsActivity.refreshQueued = false;
                if (!contactUsActivity.isEditing()) {
                    contactUsActivity.reloadData();
                }
                return;
            }
            case 2: {
                try {
                    ApiResponse apiResponse = contactUsActivity.apiClient.get("support/config.php");
                    contactUsActivity.runOnUiThread(new ContactUsUpdater(contactUsActivity, apiResponse, 1));
                } catch (Exception exception) {
                    contactUsActivity.runOnUiThread(new ContactUsTask2(contactUsActivity, 8));
                }
                return;
            }
            case 3: {
                contactUsActivity.initialLoadPending = false;
                return;
            }
            case 4: {
                try {
                    // The page size comes from pageSize; for example, 20 gives
                    // support/list.php?limit=20.
                    ApiResponse apiResponse = contactUsActivity.apiClient.get("support/list.php?limit=" + contactUsActivity.pageSize);
                    contactUsActivity.runOnUiThread(new ContactUsUpdater(contactUsActivity, apiResponse, 2));
                } catch (Exception exception) {
                    contactUsActivity.runOnUiThread(new ContactUsTask2(contactUsActivity, 9));
                }
                return;
            }
            case 5: {
                try {
                    ApiResponse apiResponse = contactUsActivity.apiClient.get("support/recent_requests.php?limit=30");
                    contactUsActivity.runOnUiThread(new ContactUsUpdater(contactUsActivity, apiResponse, 3));
                } catch (Exception exception) {
                    contactUsActivity.runOnUiThread(new ContactUsTask2(contactUsActivity, 12));
                }
                return;
            }
            case 6: {
                // Scrolls to the bottom.
                contactUsActivity.bodyScroll.fullScroll(View.FOCUS_DOWN);
                return;
            }
            case 7: {
                // Mode 7 takes the same steps as mode 1.
                contactUsActivity.refreshQueued = false;
                if (!contactUsActivity.isEditing()) {
                    contactUsActivity.reloadData();
                }
                return;
            }
            case 8: {
                contactUsActivity.configLoading = false;
                // The error text is replaced only when no contact info is held; otherwise
                // contactError keeps its current value.
                contactUsActivity.contactError = contactUsActivity.contactInfo.length() == 0
                        ? "Contact information could not be loaded. Please try again."
                        : contactUsActivity.contactError;
                // The home screen is redrawn only when it is the current screen (state 0).
                if (contactUsActivity.screenState == 0) {
                    contactUsActivity.showHome();
                }
                return;
            }
            case 9: {
                // This flag is read before the flags below are cleared, because it decides whether
                // the scroll offset is recorded.
                boolean wasLoadingMore = contactUsActivity.loadingMoreTickets;
                contactUsActivity.ticketsLoaded = true;
                contactUsActivity.loadingTickets = false;
                contactUsActivity.loadingMoreTickets = false;
                if (wasLoadingMore) {
                    View scroll = contactUsActivity.bodyScroll;
                    if (scroll != null) {
                        // After a failed load-more, the current scroll offset is saved in
                        // ticketsScrollTarget before showTicketList re-renders.
                        contactUsActivity.ticketsScrollTarget = scroll.getScrollY();
                    }
                }
                contactUsActivity.updateTicketControls();
                contactUsActivity.dismissLoading();
                contactUsActivity.ticketsNotice = "Unable to connect. Please check your internet connection.";
                contactUsActivity.showTicketList();
                return;
            }
            case 10: {
                // Mode 10 sets a notice only for a list that is still empty, and it redraws the
                // ticket list only when screenState is 6.
                contactUsActivity.ticketsLoaded = true;
                contactUsActivity.loadingTickets = false;
                contactUsActivity.loadingMoreTickets = false;
                contactUsActivity.updateTicketControls();
                contactUsActivity.dismissLoading();
                if (contactUsActivity.supportCategories.length() == 0) {
                    contactUsActivity.categoriesNotice = "Support categories are not available right now.";
                }
                if (contactUsActivity.tickets.length() == 0) {
                    contactUsActivity.ticketsNotice = "Unable to connect. Please check your internet connection.";
                }
                if (contactUsActivity.screenState == 6) {
                    contactUsActivity.showTicketList();
                }
                return;
            }
            case 11: {
                try {
                    JSONObject request = new JSONObject();
                    request.put("category_code", contactUsActivity.selectedCategoryCode);
                    // An empty string is sent when hasRelatedRequest() is false.
                    request.put("related_request_id", contactUsActivity.hasRelatedRequest() ? contactUsActivity.relatedRequestId : "");
                    request.put("subject", contactUsActivity.subjectText);
                    request.put("message", contactUsActivity.messageText);
                    // The idempotency key is sent as the activity holds it; nothing here creates
                    // or changes it.
                    request.put("idempotency_key", contactUsActivity.idempotencyKey);
                    // When screenshots are selected, the request becomes a multipart upload built
                    // from screenshotParts(); otherwise plain JSON is posted.
                    ApiResponse apiResponse = contactUsActivity.selectedScreenshots.isEmpty()
                            ? contactUsActivity.apiClient.postJson("support/create.php", request, 60000)
                            : contactUsActivity.apiClient.postWithFiles("support/create.php", request, contactUsActivity.screenshotParts(), 60000);
                    contactUsActivity.runOnUiThread(new ContactUsUpdater(contactUsActivity, apiResponse, 4));
                } catch (Exception exception) {
                    contactUsActivity.runOnUiThread(new ContactUsTask2(contactUsActivity, 14));
                }
                return;
            }
            case 12: {
                // This is the failure path of the recent-requests fetch in mode 5.
                contactUsActivity.dismissLoading();
                contactUsActivity.showMessage("Recent transactions could not be loaded.");
                return;
            }
            case 13: {
                // Does nothing once the UI is gone; otherwise it focuses the message field, puts
                // the caret at the end and asks for the keyboard.
                if (contactUsActivity.isUiAlive()) {
                    View view = contactUsActivity.messageInput;
                    if (view != null) {
                        view.requestFocus();
                        EditText input = contactUsActivity.messageInput;
                        // The caret goes after the last character, or to 0 when getText() returns
                        // null.
                        input.setSelection(input.getText() != null ? contactUsActivity.messageInput.getText().length() : 0);
                        InputMethodManager inputManager = (InputMethodManager) contactUsActivity.getSystemService("input_method");
                        if (inputManager != null) {
                            inputManager.showSoftInput(contactUsActivity.messageInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
                return;
            }
            default: {
                // Clears submitInFlight, then rebuilds the form screen when screenState is 1, or
                // redraws whatever screen is current otherwise.
                contactUsActivity.submitInFlight = false;
                contactUsActivity.dismissLoading();
                contactUsActivity.showMessage("Support request could not be submitted. Please try again.");
                if (contactUsActivity.screenState == 1) {
                    contactUsActivity.renderFormScreen();
                } else {
                    contactUsActivity.renderCurrentScreen();
                }
                return;
            }
        }
    }
}
