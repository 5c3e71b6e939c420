/*
 * Loads the top-up catalog in the default mode with a blocking request, then posts a ResponseTask
 * with the reply. If the request throws, it posts this class in mode 0, which handles the failure
 * on the UI thread.
 */
package app.callbacks;

import com.solriro.app.TopUpActivity;

import app.api.ApiResponse;

public final class TopUpCatalogTask implements Runnable {
    public final int mode;
    public final TopUpActivity activity;
    public final boolean fromRefresh;
    public final boolean showError;

    public TopUpCatalogTask(TopUpActivity topUpActivity, boolean fromRefresh, boolean showError, int mode) {
        this.mode = mode;
        this.activity = topUpActivity;
        this.fromRefresh = fromRefresh;
        this.showError = showError;
    }

    @Override
    public final void run() {
        TopUpActivity topUpActivity = this.activity;
        boolean showError = this.showError;
        boolean fromRefresh = this.fromRefresh;
        switch (this.mode) {
            case 0: {
                topUpActivity.loadingCatalog = false;
                if (fromRefresh) {
                    topUpActivity.stopRefreshing();
                }
                // The network message is shown when no config has been loaded yet or when the
                // caller asked for errors; otherwise the failure shows no message.
                if (topUpActivity.config == null || showError) {
                    topUpActivity.showMessage("Network error. Please check your internet connection and try again.");
                }
                // The reload offer runs after every failure, whatever showError is.
                topUpActivity.offerReloadAfterFailedLoad();
                return;
            }
            default: {
                try {
                    ApiResponse apiResponse = topUpActivity.apiClient.get("topup/catalog.php");
                    topUpActivity.runOnUiThread(new ResponseTask(topUpActivity, fromRefresh, apiResponse, showError));
                } catch (Exception exception) {
                    topUpActivity.runOnUiThread(new TopUpCatalogTask(topUpActivity, fromRefresh, showError, 0));
                }
                return;
            }
        }
    }
}
