/*
 * Runs one step of the send-money flow on an MfsActivity, and taskId chooses the step. The network
 * steps are cases 0, 2, 3, 5 and 13 and the default create step. Each calls the activity's
 * apiClient and hands the response to the UI thread as an MfsResponseTask with a result code. On
 * an exception it instead posts another MfsActionTask whose case clears busy flags and shows an
 * error. All state lives in activity fields such as sending, resultReady, submitResult and
 * pendingReceiptId, which case 9, case 1 and the default case pass between each other across
 * submission, failure and automatic re-check.
 */
package app.callbacks;

import app.api.ApiResponse;

import com.solriro.app.MfsActivity;

import org.json.JSONObject;

public final class MfsActionTask implements Runnable {
public final MfsActivity activity;
public final int taskId;

public MfsActionTask(MfsActivity activity, int taskId) {
this.activity = activity;
this.taskId = taskId;
}

@Override
public final void run() {
int task = this.taskId;
MfsActivity mfsActivity = this.activity;
switch (task) {
case 0: {
    try {
// Refreshes rate and wallet currency quietly. Any exception or unsuccessful response leaves the
// screen unchanged, a rate of zero or less is not posted and an empty currency is not posted.
ApiResponse resp = mfsActivity.apiClient.get("user/dashboard.php");
if (resp.success) {
    JSONObject data = resp.data;
    if (data != null) {
double rate = MfsActivity.parseRate(data);
String currency = MfsActivity.extractWalletCurrency(data);
if (rate > 0.0) {
    mfsActivity.runOnUiThread(new RateUpdateTask(mfsActivity, rate));
}
if (!currency.isEmpty()) {
    mfsActivity.runOnUiThread(new UiTask(3, mfsActivity, currency));
}
    }
}
    } catch (Exception ignored) {
    }
    return;
}
// Handles an exception from the create request. resultReady limits the automatic re-check to one
// per submission: case 9 sets it false, the first failure here sets it true, and a second failure
// shows the toast instead.
case 1:
    mfsActivity.sending = false;
    mfsActivity.dismissDialog();
    mfsActivity.cancelHold();
    // Schedule a single automatic status check while the request body is still available
    if (!mfsActivity.resultReady && mfsActivity.submitResult != null && !mfsActivity.isFinishing() && !mfsActivity.isDestroyed()) {
mfsActivity.resultReady = true;
mfsActivity.mainHandler.postDelayed(new MfsActionTask(mfsActivity, 6), 900L);
    } else {
mfsActivity.showToast("Send money status is being confirmed automatically. Please check History before trying again.");
    }
    return;
case 2: {
    try {
JSONObject j = new JSONObject();
j.put("purpose", "MFS");
j.put("pin", mfsActivity.pin);
ApiResponse resp = mfsActivity.apiClient.post("auth/verify_pin.php", j, 15000);
mfsActivity.runOnUiThread(new MfsResponseTask(mfsActivity, resp, 2));
    } catch (Exception ignored) {
mfsActivity.runOnUiThread(new MfsActionTask(mfsActivity, 7));
    }
    return;
}
case 3: {
    try {
ApiResponse resp = mfsActivity.apiClient.get("user/dashboard.php");
mfsActivity.runOnUiThread(new MfsResponseTask(mfsActivity, resp, 1));
    } catch (Exception ignored) {
mfsActivity.runOnUiThread(new MfsActionTask(mfsActivity, 4));
    }
    return;
}
case 4:
    mfsActivity.loadingOptions = false;
    mfsActivity.dismissDialog();
    mfsActivity.showToast("Your account currency and rate could not be loaded. Please try again.");
    return;
// The preview response is handled as code 3. Its failure case 11 also clears checkingBalance,
// unlike case 14, which is used by the otherwise identical case 13.
case 5: {
    try {
JSONObject j = mfsActivity.buildRequestBody(false);
ApiResponse resp = mfsActivity.apiClient.post("mfs/preview.php", j, 60000);
mfsActivity.runOnUiThread(new MfsResponseTask(mfsActivity, resp, 3));
    } catch (Exception ignored) {
mfsActivity.runOnUiThread(new MfsActionTask(mfsActivity, 11));
    }
    return;
}
case 6: {
    mfsActivity.submitPayment("Confirming " + mfsActivity.providerName + " request status...");
    return;
}
case 7: {
    mfsActivity.dismissDialog();
    mfsActivity.showToast("Network error. Please check your internet connection.");
    return;
}
case 8: {
    mfsActivity.submitPayment("Confirming " + mfsActivity.providerName + " request status...");
    return;
}
case 9:
    mfsActivity.retrying = true;
    if (mfsActivity.holdConfirmView != null) {
mfsActivity.holdConfirmView.progress = 100;
mfsActivity.holdConfirmView.invalidate();
mfsActivity.holdConfirmView.setLabel("Confirming...");
    }
    // Proceeds when a send is running, when biometric auth is not set or the PIN is already
    // verified, or when biometrics are enabled in the account store. Otherwise it drops back to
    // the PIN step, e.g. with biometricAuth true, pinVerified false, biometrics disabled and not
    // sending.
    if (mfsActivity.sending || (!mfsActivity.biometricAuth || mfsActivity.pinVerified) || mfsActivity.accountStore.isBiometricEnabled()) {
if (!mfsActivity.sending) {
    // Blocks a new send while an earlier one is queued for recovery. That is the one recorded in
    // pendingReceiptId, or any pending MFS operation when no id is recorded.
    if (PendingFinancialRecovery.hasOperation(mfsActivity, mfsActivity.pendingReceiptId) || (mfsActivity.pendingReceiptId.isEmpty() && PendingFinancialRecovery.hasPendingOperation(mfsActivity, "MFS"))) {
mfsActivity.cancelHold();
mfsActivity.showToast("Your previous send money request is still being confirmed. Please wait or check History.");
    } else if (!mfsActivity.pinVerified && !mfsActivity.biometricAuth) {
mfsActivity.showToast("Please verify before submitting.");
mfsActivity.cancelHold();
    } else {
if (mfsActivity.previewToken != null && !mfsActivity.previewToken.trim().isEmpty()) {
    try {
mfsActivity.submitResult = mfsActivity.buildRequestBody(true);
// The body is queued for recovery before it is sent, and the default case later posts this same
// stored body. If building or queueing throws, nothing is sent.
mfsActivity.pendingReceiptId = PendingFinancialRecovery.queueOperation(mfsActivity, "MFS", "mfs/create.php", mfsActivity.submitResult);
    } catch (Exception e) {
mfsActivity.submitResult = null;
mfsActivity.cancelHold();
mfsActivity.showToast("Send money request could not be prepared safely. Please try again.");
return;
    }
    mfsActivity.resultReady = false;
    mfsActivity.submitPayment("Submitting " + mfsActivity.providerName + " request...");
} else {
    mfsActivity.showToast("This preview has expired. Please review again.");
    mfsActivity.cancelHold();
}
    }
}
return;
    } else {
mfsActivity.biometricAuth = false;
mfsActivity.cancelHold();
mfsActivity.showPinStep(false);
return;
    }
case 10:
    if (mfsActivity.preview != null) {
mfsActivity.showPreviewStep();
return;
    } else if (mfsActivity.pinVerified || mfsActivity.biometricAuth) {
mfsActivity.showProgress("Loading " + mfsActivity.providerName + " preview...");
mfsActivity.backgroundExecutor.execute(new MfsActionTask(mfsActivity, 13));
return;
    } else {
mfsActivity.showToast("Please verify with PIN or fingerprint first.");
return;
    }
case 11:
    mfsActivity.checkingBalance = false;
    mfsActivity.dismissDialog();
    mfsActivity.showToast("Network error. Please check your internet connection.");
    return;
case 12:
    mfsActivity.bodyScroll.scrollTo(0, 0);
    return;
case 13: {
    try {
JSONObject j2 = mfsActivity.buildRequestBody(false);
ApiResponse resp2 = mfsActivity.apiClient.post("mfs/preview.php", j2, 60000);
mfsActivity.runOnUiThread(new MfsResponseTask(mfsActivity, resp2, 4));
    } catch (Exception ignored2) {
mfsActivity.runOnUiThread(new MfsActionTask(mfsActivity, 14));
    }
    return;
}
case 14: {
    mfsActivity.dismissDialog();
    mfsActivity.showToast("Network error. Please check your internet connection.");
    return;
}
case 15: {
    mfsActivity.scrollToTop();
    return;
}
case 16: {
    mfsActivity.tryBiometricAuth(false);
    return;
}
case 17:
    mfsActivity.inputLocked = false;
    return;
default: {
    try {
// Reuses the stored body by re-parsing its text into a new object, so the request gets its own
// object. A fresh body is built only when none is stored.
JSONObject j3 = mfsActivity.submitResult == null ? mfsActivity.buildRequestBody(true) : new JSONObject(mfsActivity.submitResult.toString());
ApiResponse resp3 = mfsActivity.apiClient.post("mfs/create.php", j3, 60000);
mfsActivity.runOnUiThread(new MfsResponseTask(mfsActivity, resp3, 0));
    } catch (Exception ignored3) {
mfsActivity.runOnUiThread(new MfsActionTask(mfsActivity, 1));
    }
    return;
}
}
}
}
