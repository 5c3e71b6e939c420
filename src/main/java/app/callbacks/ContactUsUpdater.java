/*
 * Applies the result of a support-screen API call to a ContactUsActivity, with the integer mode
 * choosing which outcome to handle: error handling, loaded support settings, a loaded ticket list,
 * a recent-transactions picker, or a ticket submission. It reads and writes the activity's fields
 * directly, stores loaded settings, categories and tickets in static fields of ContactUsActivity
 * together with fetch timestamps, and ends by calling the activity's screen methods to redraw. It
 * builds views and a Dialog, so Android requires it to run on the main thread.
 */
package app.callbacks;

import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.R;

import app.api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactUsUpdater implements Runnable
{
    /**
     * Picks the branch in run: 0 error, 1 settings, 2 tickets, 3 transaction picker; any other
     * value is treated as a submission result.
     */
    public final int mode;
    public final ContactUsActivity activity;
    public final ApiResponse response;

    public ContactUsUpdater(ContactUsActivity act, ApiResponse resp, int m)
    {
        mode = m; activity = act; response = resp;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0 ->
            {
        // Mode 0 only hands the response and the activity's session store to the shared error
        // handler.
        app.core.ApiErrorHandler.handleError(activity, activity.sessionStore, response);
                    }
            case 1 ->
            {
                    // The loading flag and banner are cleared before either branch, so a
                    // successful load leaves no old error banner behind.
                    activity.configLoading = false;
        activity.supportBannerMessage = "";
        if (response.success)
        {
        JSONObject data = response.data;
        // A missing data object or "config" entry becomes an empty object, so later reads of
        // supportSettings never meet null.
        activity.supportSettings = data == null ? new JSONObject() : data.optJSONObject("config");
        if (activity.supportSettings == null) {
            activity.supportSettings = new JSONObject();
        }
        // The static copy and its timestamp outlive this activity instance, so a new
        // ContactUsActivity can read them.
        ContactUsActivity.cachedSettings = activity.supportSettings;
        ContactUsActivity.lastConfigFetchMillis = System.currentTimeMillis();
        // Pick up categories if the config payload also included them.
        JSONArray data2 = data == null ? null : data.optJSONArray("categories");
        if (data2 != null)
        {
            activity.supportCategories = data2;
            ContactUsActivity.cachedCategories = data2;
            ContactUsActivity.lastTicketsFetchMillis = System.currentTimeMillis();
        }
        } else
        {
            if (activity.supportSettings.length() == 0) {
                activity.supportSettings = new JSONObject();
            }
            // On failure the settings loaded earlier stay in place, and the error text is shown as
            // a banner instead.
            activity.supportBannerMessage = activity.errorMessage(response);
        }
        // Home is redrawn only while screenState is 0, so a settings response that arrives after
        // the user moved to another step does not pull them back.
        if (activity.screenState == 0) {
            activity.showHome();
        }
                    }
            case 2 ->
            {
                    // Read before it is cleared below: for a load-more, the current scroll offset
                    // is saved so the rebuilt list can return to it.
                    boolean silentLoadMore = activity.loadingMoreTickets;
        activity.firstLoadPending = true;
        activity.refreshInFlight = false;
        activity.loadingMoreTickets = false;
        if (silentLoadMore && activity.bodyScroll != null)
        {
            activity.ticketsScrollTarget = activity.bodyScroll.getScrollY();
        }
        activity.stopRefreshing();
        activity.dismissLoading();
        JSONObject data;
        // A missing "tickets" array is stored as an empty array, so the list shows as empty rather
        // than failing.
        if (response.success && (data = response.data) != null)
        {
                JSONArray items = data.optJSONArray("tickets");
        activity.storeTickets(items != null ? items : new JSONArray());
        // Cache the loaded tickets together with their fetch time.
        ContactUsActivity.cachedTickets = activity.tickets;
        ContactUsActivity.lastTicketFetchMillis = System.currentTimeMillis();
        activity.ticketsNotice = "";
        } else
        {
        // Failure or null data keeps the tickets stored before and only sets the notice; the list
        // is redrawn in both cases.
        activity.ticketsNotice = "Unable to load support tickets.";
        }
        activity.showTicketList();
                    }
            case 3 ->
            {
        activity.dismissLoading();
        if (response.success)
        {
        JSONObject data2 = response.data;
        if (data2 != null)
        {
            // A missing "items" array is treated as empty, which shows the "No recent transaction
            // found." text.
            JSONArray items = data2.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
            }

            // The dialog is created before the rows so each row's listener can be given d.
            final android.app.Dialog d = new android.app.Dialog(activity);
            LinearLayout body = text.TextHelper.createColumn(activity, LinearLayout.VERTICAL);
            body.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(20));
            body.setBackgroundResource(R.drawable.bg_auth_modal_card);
            body.addView(activity.centeredText(21, Color.WHITE, "Recent Transactions", true), ContactUsActivity.bottomMarginParams(activity.dp(12)));

            if (items.length() == 0) {
                text.TextHelper.appendText(activity, 14, body, activity.makeText(14, activity.getColor(R.color.zpay_text_muted), "No recent transaction found.", false));
            } else
            {
                android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
                LinearLayout list = new LinearLayout(activity);
                list.setOrientation(LinearLayout.VERTICAL);
                scroll.addView(list);
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    // The label prefers "title", then "request_id", then an empty string.
                    String label = ContactUsActivity.optTrimmedString(item, "title", ContactUsActivity.optTrimmedString(item, "request_id", ""));
                    Button option = activity.makeButton(label, false);
                    option.setMinHeight(activity.dp(56));
                    option.setGravity(Gravity.CENTER_VERTICAL);
                    option.setOnClickListener(new ActionClickListener2(activity, item, d, 4));
                    list.addView(option, ContactUsActivity.bottomMarginParams(activity.dp(8)));
                }
                // The scroll area has a fixed height of 280dp, so a long list scrolls inside the
                // dialog instead of growing it.
                body.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(280)));
            }

                Button close = activity.makeButton("Close", false);
                close.setOnClickListener(new DismissClickListener(d, 5));
                body.addView(close, ContactUsActivity.bottomMarginParams(0));
                d.setContentView(body);
                d.show();
                Window window = d.getWindow();
                if (window != null)
            {
                // A transparent window background lets the card drawable set on body show its own
                // shape.
                window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
                attrs.copyFrom(window.getAttributes());
                // Width is 90% of the screen, capped at dp(430): on a 1080 px screen where dp(430)
                // is 1290 px, the width is min(972, 1290) = 972 px.
                attrs.width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f), activity.dp(430));
                attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(attrs);
            }
                // Returning here skips the error message below, which is reached only on failure
                // or null data.
                return;
        }
        }
        activity.showMessage(activity.errorMessage(response));
                    }
            default ->
            {
                    activity.submitInFlight = false;
        activity.dismissLoading();
        if (!response.success)
        {
            activity.showMessage(activity.errorMessage(response));
            // After a failed submission, screenState 1 returns to the category list and any other
            // state to the review step.
            if (activity.screenState == 1) {
                activity.showCategories();
            } else {
                activity.showReviewStep();
            }
        } else
        {
            JSONObject t = response.data == null ? null : response.data.optJSONObject("ticket");
            // In screenState 1 the draft is reset and a non-empty "ticket_id" opens that ticket
            // directly; without an id, or in any other state, the submitted dialog gets the ticket
            // object or an empty one.
            if (activity.screenState == 1)
            {
                    String tid = t == null ? "" : ContactUsActivity.optTrimmedString(t, "ticket_id", "");
            activity.resetDraft();
            if (!tid.isEmpty()) {
                activity.openTicket(tid);
            } else {
                activity.showSubmittedDialog(t == null ? new JSONObject() : t);
            }
            } else
            {
            activity.showSubmittedDialog(t == null ? new JSONObject() : t);
            }
        }
                    }
        }
    }
}
