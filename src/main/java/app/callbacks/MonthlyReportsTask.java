/*
 * Handles a monthly-report API response for a MonthlyReportController; the constructor used
 * decides the branch. The (requestId, action, response) constructor sets kind 0, and (requestId,
 * response, action) sets kind 1. Kind 0 drops results for a request that is no longer current and
 * lets the global error handler see the response first. It then applies the returned state and
 * shows a success or error message. Kind 1 forwards everything to owner.onReportResult with true.
 */
package app.callbacks;

import com.solriro.app.R;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;

import org.json.JSONObject;

public final class MonthlyReportsTask implements Runnable {
    public final int kind;

    public final MonthlyReportController owner;

    public final int requestId;

    public final String action;

    public final ApiResponse response;

    /**
     * Argument order alone separates the two constructors, so swapping action and response at a
     * call site changes which branch runs.
     */
    public MonthlyReportsTask(MonthlyReportController owner, int requestId, String action, ApiResponse response) {
        this.kind = 0;
        this.owner = owner;
        this.requestId = requestId;
        this.action = action;
        this.response = response;
    }

    public MonthlyReportsTask(MonthlyReportController owner, int requestId, ApiResponse response, String action) {
        this.kind = 1;
        this.owner = owner;
        this.requestId = requestId;
        this.response = response;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String action = this.action;
                MonthlyReportController owner = this.owner;
                int requestId = this.requestId;
                if (owner.isRequestCurrent(requestId)) {
                    ApiResponse response = this.response;
                    // When handleGlobalError returns true, the dialog is dismissed and the raw
                    // response goes to resultSink, skipping every local state update.
                    if (!ApiErrorHandler.handleGlobalError(response)) {
                        if (response != null && response.success) {
                            try {
                                owner.updateState(response.data);
                                owner.processing = false;
                                // The code field is cleared only on success, so after a failed
                                // verify the typed code remains.
                                owner.codeInput.getText().clear();
                                // An action of "send_code" gives the code-sent text and "verify"
                                // gives verified-on. Any other action picks turned-on or
                                // turned-off from the state just applied, so a response that sets
                                // enabled to false shows turned-off.
                                int message = "send_code".equals(action) ? R.string.monthly_reports_code_sent
                                        : "verify".equals(action) ? R.string.monthly_reports_verified_on
                                        : owner.state.enabled ? R.string.monthly_reports_turned_on
                                        : R.string.monthly_reports_turned_off;
                                owner.showMessage(owner.activity.getString(message), false);
                                owner.refreshViews();
                                return;
                            } catch (IllegalArgumentException e) {
                                // Invalid state data: handled as a failed request below
                            }
                        }
                        // Computed once and reused both when a failed response still carries state
                        // data and when neither path completes.
                        String errorMessage = owner.errorMessageFor(response);
                        if (response != null && !response.success) {
                            JSONObject data = response.data;
                            if (data != null) {
                                try {
                                    owner.updateState(data);
                                    owner.processing = false;
                                    owner.showMessage(errorMessage, true);
                                    owner.refreshViews();
                                    return;
                                } catch (IllegalArgumentException e) {
                                    // Invalid state data: handled as a failed request below
                                }
                            }
                        }
                        // Reached for a null response, a success whose data updateState rejects,
                        // or a failure with no usable data; the error message goes to a
                        // MonthlyReportTask on the owner's executor.
                        owner.executor.execute(new MonthlyReportTask(owner, requestId, errorMessage));
                    } else {
                        owner.dialog.dismiss();
                        owner.resultSink.accept(response);
                    }
                }
                return;
            }
            default: {
                String action = this.action;
                this.owner.onReportResult(this.requestId, this.response, action, true);
                return;
            }
        }
    }
}
