/*
 * Runs one of two activity jobs chosen by kind, with the two boolean fields reused under different
 * meanings. Kind 0 fetches support ticket details and posts either ActivityUpdateTask or
 * ActivityTask 3 back to the UI thread. Kind 1 applies a top-up catalog response to TopUpActivity,
 * caching a valid config and reconciling the current operator selection with it.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.net.Uri;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.TopUpActivity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.messaging.ActivityTask;

import org.json.JSONObject;

public final class ResponseTask implements Runnable {
  public final int kind;
  public final ActivityHost activity;
  public final Object payload;
  public final boolean refreshFirst;
  public final boolean forceReload;

  /**
   * For kind 0, showLoading is stored in refreshFirst and screenActive in forceReload, and both
   * are passed on unchanged.
   */
  public ResponseTask(ContactUsActivity activity, String ticketId, boolean showLoading, boolean screenActive) {
    kind = 0;
    this.activity = activity;
    this.payload = ticketId;
    this.refreshFirst = showLoading;
    this.forceReload = screenActive;
  }

  public ResponseTask(TopUpActivity activity, boolean refreshFirst, ApiResponse response, boolean forceReload) {
    kind = 1;
    this.activity = activity;
    this.refreshFirst = refreshFirst;
    payload = response;
    this.forceReload = forceReload;
  }

  @Override public void run() {
    switch (kind) {
      // The ticket id is URI-encoded into the query. Any exception from the request is turned into
      // ActivityTask 3 on the UI thread.
      case 0: { ContactUsActivity activity = (ContactUsActivity) this.activity; String ticketId = (String) payload; boolean showLoading = refreshFirst; boolean screenActive = forceReload; try { ApiResponse response = activity.apiClient.get("support/details.php?ticket_id=" + Uri.encode(ticketId)); activity.runOnUiThread(new ActivityUpdateTask(activity, showLoading, response, ticketId, screenActive)); } catch (Exception e) { activity.runOnUiThread(new ActivityTask(3, activity, ticketId, showLoading)); } return; }
      // Order matters: a blocked response wins over a session error, and a session error wins over
      // config handling. A valid config replaces the current one and is cached with a millisecond
      // timestamp. The selected operator is looked up again in the new config; if it is gone, the
      // operator, mode, code and offer are all reset. Step two is redrawn only while the label
      // says "Step 2". An invalid config shows an error only when no config exists yet or
      // forceReload is set; otherwise the older config stays in use silently.
      default: { TopUpActivity activity = (TopUpActivity) this.activity; ApiResponse response = (ApiResponse) payload; activity.loadingCatalog = false; if (refreshFirst) activity.stopRefreshing(); if (TopUpActivity.isBlocked(response)) activity.showMessage(activity.errorMessageFor(response)); else if (ApiErrorHandler.isSessionError(response)) ApiErrorHandler.handleSessionError(activity, activity.rootContainer, response); else { JSONObject config = response.data; if (response.success && TopUpActivity.isValidConfig(config)) { activity.config = config; activity.prefs.edit().putString("topup_config_cache", activity.config.toString()).putLong("topup_config_cache_at", System.currentTimeMillis()).apply(); if (activity.selectedOperator != null) { Operator updatedOperator = activity.findOperator(activity.selectedOperator.code, activity.selectedCountry); if (updatedOperator == null) { activity.selectedOperator = null; activity.selectionMode = "NONE"; activity.selectedCode = ""; activity.selectedOffer = null; } else activity.selectedOperator = updatedOperator.withRemark(activity.selectionMode); } if (activity.stepLabel.getText().toString().contains("Step 2")) activity.showStepTwo(); } else if (activity.config == null || forceReload) { activity.showMessage(activity.errorMessageFor(response)); activity.offerReloadAfterFailedLoad(); } } return; }
    }
  }
}
