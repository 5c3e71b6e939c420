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
     * Meaning depends on kind: a request code, request number, item position, sequence id or error
     * code.
     */
    public final int index;
    public final int kind;
    public final Object payload;
    public final Object receiver;

    public DispatchTask(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.receiver = obj;
        this.index = i;
        this.payload = obj2;
    }

    /**
     * Same as the other constructor, with only the argument order differing.
     */
    public DispatchTask(Object obj, Object obj2, int i, int i2) {
        this.kind = i2;
        this.receiver = obj;
        this.payload = obj2;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6:
                BundleActivity bundleActivity = (BundleActivity) this.receiver;
                String str2 = (String) this.payload;
                int STATE_DEFAULT = BundleActivity.STATE_DEFAULT;
                try {
                    // The operator is URL-encoded as UTF-8, e.g. "A B" becomes "A+B".
                    String str3 = "bundle/offers.php?operator=" + URLEncoder.encode(str2, StandardCharsets.UTF_8.name());
                    ApiResponse apiResponseD = bundleActivity.apiClient.get(str3);
                    // The request runs on this thread, and the response returns to the UI thread
                    // as kind 7 with the same request number.
                    bundleActivity.runOnUiThread(new DispatchTask(bundleActivity, this.index, apiResponseD, 7));
                    return;
                } catch (Exception unused) {
                    // Any failure, in encoding or in the request, is reported on the UI thread
                    // with the same request number.
                    bundleActivity.runOnUiThread(new ProgressRunnable(bundleActivity, this.index, 4));
                    return;
                }
            case 7:
                BundleActivity bundleActivity2 = (BundleActivity) this.receiver;
                ApiResponse apiResponse = (ApiResponse) this.payload;
                ArrayList list = bundleActivity2.bundleOffers;
                // Ignore responses of requests that were superseded
                if (this.index != bundleActivity2.requestCounter) {
                    return;
                }
                bundleActivity2.loading = false;
                // Auth failure is checked before success, and the current list is left untouched.
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(bundleActivity2, bundleActivity2.userSession, apiResponse);
                    return;
                }
                if (apiResponse.success) {
                    // Previous offers are replaced, not merged.
                    list.clear();
                    JSONObject jSONObject = apiResponse.data;
                    // Missing data counts as an empty object, which yields an empty list.
                    if (jSONObject == null) {
                        jSONObject = new JSONObject();
                    }
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("items");
                    HashSet hashSet = new HashSet();
                    if (jSONArrayOptJSONArray != null) {
                        for (int i = 0; i < jSONArrayOptJSONArray.length(); i++) {
                            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
                            if (jSONObjectOptJSONObject != null) {
                                BundleOffer bundleOffer = new BundleOffer(jSONObjectOptJSONObject);
                                String str4 = bundleOffer.offerId;
                                // Offers with an empty id, or an id already seen in this response,
                                // are skipped, so the first occurrence wins.
                                if (!str4.isEmpty() && hashSet.add(str4)) {
                                    list.add(bundleOffer);
                                }
                            }
                        }
                    }
                    list.isEmpty();
                    bundleActivity2.showBundleList();
                    return;
                }
                String str6 = apiResponse.message;
                if (str6 != null) {
                    str6.trim().isEmpty();
                }
                // On failure the operator selection is shown again, with an error state appended
                // below it.
                bundleActivity2.screenState = 2;
                bundleActivity2.showOperatorPicker();
                bundleActivity2.animateBodySwap();
                bundleActivity2.bodyContainer.addView(bundleActivity2.createEmptyState("Unable to load bundle offers", "Please check your connection and try again.", true), BundleActivity.bottomMarginParams(0));
                return;
            case 8:
                MainActivity mainActivity = (MainActivity) this.receiver;
                ApiResponse apiResponse2 = (ApiResponse) this.payload;
                // A stale response is ignored, so only the latest request updates the loaded
                // state.
                if (this.index == mainActivity.dashboardRequestId) {
                    if (ApiErrorHandler.isAuthFailure(apiResponse2)) {
                        mainActivity.setContentReady(false);
                        ApiErrorHandler.handleAuthFailure(mainActivity, mainActivity.session, apiResponse2);
                    } else if (apiResponse2 == null || !apiResponse2.success || apiResponse2.data == null) {
                        mainActivity.setContentReady(false);
                    } else {
                        mainActivity.bindDashboard(apiResponse2.data);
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
