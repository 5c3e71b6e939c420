/*
 * Runnable that does one of four steps, chosen by kind, for loading bundle offers, the dashboard
 * and reports. Kind 6 fetches offers for an operator, then posts to the UI thread a kind-7 task
 * carrying the response and the same request index. Kind 7 applies that response to the
 * BundleActivity only while the index still equals the activity's request counter. Kind 8 applies
 * a dashboard response to MainActivity under the same request-id rule. Kind 9 forwards a report
 * response to a MonthlyReportController.
 */
package app.activity.compat;

import app.api.ApiResponse;

import app.callbacks.BundleOffer;
import app.callbacks.MonthlyReportController;

import app.core.ApiErrorHandler;

import app.ui.ProgressRunnable;

import com.solriro.app.BundleActivity;
import com.solriro.app.MainActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of several deferred actions, selected by kind
public final class DispatchTask implements Runnable {
    /**
     * Request sequence number: kinds 7 and 8 use it to drop stale responses, and kind 9 passes it
     * on unchanged.
     */
    public final int index;
    public final int kind;
    /**
     * The operator name for kind 6, or an ApiResponse for kinds 7 to 9.
     */
    public final Object payload;
    /**
     * A BundleActivity, MainActivity or MonthlyReportController, depending on kind, and cast
     * without checks.
     */
    public final Object receiver;

    public DispatchTask(Object receiver, int index, Object payload, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the other constructor, with index and payload in swapped parameter
     * order; the two differ only in parameter types.
     */
    public DispatchTask(Object receiver, Object payload, int index, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public final void run() {
        // Kinds outside 6 to 9 match no case and do nothing.
        switch (this.kind) {
            case 6:
                BundleActivity bundleActivity = (BundleActivity) this.receiver;
                String operator = (String) this.payload;
                try {
                    // The operator is URL-encoded as UTF-8 so characters such as spaces or
                    // ampersands can't break the query; for example, A&B becomes A%26B.
                    String path = "bundle/offers.php?operator=" + URLEncoder.encode(operator, StandardCharsets.UTF_8.name());
                    ApiResponse response = bundleActivity.apiClient.get(path);
                    // Passing the same index lets kind 7 tell whether a newer request has started
                    // in the meantime.
                    bundleActivity.runOnUiThread(new DispatchTask(bundleActivity, this.index, response, 7));
                    return;
                } catch (Exception unused) {
                    // Any exception, from encoding or from the request, posts a ProgressRunnable
                    // of kind 4 to the UI thread instead of a response.
                    bundleActivity.runOnUiThread(new ProgressRunnable(bundleActivity, this.index, 4));
                    return;
                }
            case 7:
                BundleActivity activity = (BundleActivity) this.receiver;
                ApiResponse response = (ApiResponse) this.payload;
                ArrayList offers = activity.bundleOffers;
                // Ignore responses of requests that were superseded
                if (this.index != activity.requestCounter) {
                    return;
                }
                // The loading flag is cleared only for the current request, so a stale response
                // cannot reset it while a newer one is in flight.
                activity.loading = false;
                // Auth failures are handled before the success flag is looked at and stop all
                // further processing.
                if (ApiErrorHandler.isAuthFailure(response)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                    return;
                }
                if (response.success) {
                    // The list is replaced wholesale rather than merged with earlier results.
                    offers.clear();
                    JSONObject data = response.data;
                    // Missing data counts as an empty object, so no items are found and an empty
                    // list is shown.
                    if (data == null) {
                        data = new JSONObject();
                    }
                    JSONArray items = data.optJSONArray("items");
                    HashSet seenIds = new HashSet();
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                BundleOffer bundleOffer = new BundleOffer(item);
                                String offerId = bundleOffer.offerId;
                                // Offers with an empty id are dropped, and for a repeated id only
                                // the first is kept; ids a, "", a, b give offers a and b.
                                if (!offerId.isEmpty() && seenIds.add(offerId)) {
                                    offers.add(bundleOffer);
                                }
                            }
                        }
                    }
                    offers.isEmpty();
                    activity.showBundleList();
                    return;
                }
                String message = response.message;
                if (message != null) {
                    message.trim().isEmpty();
                }
                // Any unsuccessful response ends up here: the screen switches to state 2, the
                // operator picker is shown, and an error empty state is appended to the body.
                activity.screenState = 2;
                activity.showOperatorPicker();
                activity.animateBodySwap();
                activity.bodyContainer.addView(activity.createEmptyState("Unable to load bundle offers", "Please check your connection and try again.", true), BundleActivity.bottomMarginParams(0));
                return;
            case 8:
                MainActivity mainActivity = (MainActivity) this.receiver;
                ApiResponse dashboardResponse = (ApiResponse) this.payload;
                // Responses whose id is no longer the latest dashboard request are ignored
                // entirely.
                if (this.index == mainActivity.dashboardRequestId) {
                    if (ApiErrorHandler.isAuthFailure(dashboardResponse)) {
                        mainActivity.setContentReady(false);
                        ApiErrorHandler.handleAuthFailure(mainActivity, mainActivity.session, dashboardResponse);
                    } else if (dashboardResponse == null || !dashboardResponse.success || dashboardResponse.data == null) {
                        mainActivity.setContentReady(false);
                    } else {
                        // The data is bound before the content is marked ready.
                        mainActivity.bindDashboard(dashboardResponse.data);
                        mainActivity.setContentReady(true);
                    }
                }
                return;
            case 9:
                ((MonthlyReportController) this.receiver).onReportResult(this.index, (ApiResponse) this.payload, "", false);
                return;
        }
    }
}
