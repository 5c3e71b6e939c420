/*
 * Runs one step of the transfer flow on TransferActivity, chosen by taskId. Cases 2, 3, 5, 6 and
 * 16 make a network call through biometricHelper and post a TransferResponseTask with a mode
 * number back to the UI thread, or on an exception post another TransferTask whose id shows the
 * matching error. Case 0 turns a completed hold into a queued transfer payload. Case 4 allows one
 * delayed status recheck, and case 20 animates the hold button. All state is shared through fields
 * on the activity.
 */
package app.callbacks;

import com.solriro.app.TransferActivity;

import app.api.ApiResponse;

import org.json.JSONObject;

public final class TransferTask implements Runnable {
  /**
   * Error pairs for the network cases: 2 falls back to 4, 3 to 11, 5 to 7, 6 to 13, and 16 to 17.
   */
  public final int taskId;
  public final TransferActivity activity;

  public TransferTask(TransferActivity activity, int taskId) {
    this.taskId = taskId;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (taskId) {
      case 0:
        // receiptShown is set first so the case 20 progress tick stops, and the button is then
        // shown as full and confirming.
        this.activity.receiptShown = true;
        HoldToConfirmView2 holdButton = this.activity.holdButton;
        if (holdButton != null) {
          holdButton.progress = 100;
          holdButton.invalidate();
          this.activity.holdButton.setLabel("Confirming...");
        }
        // Returns while a submission is already running, after the button has been shown as full.
        if (this.activity.submitting) return;
        // With qrPending set but no ready preview and biometrics disabled, the flow drops to the
        // PIN step instead of submitting.
        if (this.activity.qrPending && !this.activity.previewReady && !this.activity.sessionStore.isBiometricEnabled()) {
          this.activity.qrPending = false;
          this.activity.resetHoldButton();
          this.activity.showPinStep(false);
          return;
        }
        // Block a new submission while an earlier transfer is still queued for confirmation
        if (PendingFinancialRecovery.hasOperation(this.activity, this.activity.savedFilePath) ||
          this.activity.savedFilePath.isEmpty() &&
            PendingFinancialRecovery.hasPendingOperation(this.activity, "TRANSFER")) {
          // Because && binds before ||, this blocks when an operation exists at savedFilePath, or
          // when savedFilePath is empty and any pending TRANSFER operation exists.
          this.activity.resetHoldButton();
          this.activity.showError("Your previous transfer is still being confirmed. Please wait or check History.");
          return;
        }
        if (this.activity.previewId.trim().isEmpty()) {
          this.activity.showError("This transfer preview has expired. Please review again.");
          this.activity.resetHoldButton();
          return;
        }
        // The payload records PIN or biometric auth, adds pin_proof only when a token exists and
        // one of the two flags is set, and is queued before sending so its path can be checked
        // later. Any exception clears pendingPayload and aborts the submission.
        try {
          this.activity.readMemoInput();
          this.activity.pendingPayload = new JSONObject();
          this.activity.pendingPayload.put("preview_token", this.activity.previewId);
          this.activity.pendingPayload.put("reference", this.activity.memo);
          if (this.activity.qrPending) {
            this.activity.pendingPayload.put("auth_method", "BIOMETRIC");
            this.activity.pendingPayload.put("biometric_verified", true);
          } else {
            this.activity.pendingPayload.put("auth_method", "PIN");
            this.activity.pendingPayload.put("pin", this.activity.pinText);
          }
          if ((this.activity.previewReady || this.activity.qrPending) && !this.activity.confirmToken.isEmpty()) {
            this.activity.pendingPayload.put("pin_proof", this.activity.confirmToken);
          }
          this.activity.savedFilePath = PendingFinancialRecovery.queueOperation(this.activity, "TRANSFER", "transfer/create.php", this.activity.pendingPayload);
        } catch (Exception e) {
          this.activity.pendingPayload = null;
          this.activity.resetHoldButton();
          this.activity.showError("Transfer could not be prepared safely. Please try again.");
          return;
        }
        // Resetting this flag lets case 4 schedule one recheck for this new submission.
        this.activity.hasPendingPayload = false;
        this.activity.submitTransfer("Submitting transfer...");
        return;
      case 1:
        this.activity.tryFingerprint(false);
        return;
      case 2:
        try {
          // A copy rebuilt from the payload's string form is posted, or an empty object if no
          // payload exists. This call gets 60000 where the other posts get 15000.
          JSONObject body = this.activity.pendingPayload == null ? new JSONObject() : new JSONObject(this.activity.pendingPayload.toString());
          ApiResponse httpResponse = this.activity.biometricHelper.post("transfer/create.php", body, 60000);
          this.activity.runOnUiThread(new TransferResponseTask(this.activity, httpResponse, 0));
        } catch (Exception e) {
          this.activity.runOnUiThread(new TransferTask(this.activity, 4));
		}
		return;
      case 3:
        try {
          JSONObject body = new JSONObject();
          body.put("purpose", "ZPAY_TRANSFER");
          body.put("pin", this.activity.pinText);
          ApiResponse httpResponse = this.activity.biometricHelper.post("auth/verify_pin.php", body, 15000);
          this.activity.runOnUiThread(new TransferResponseTask(this.activity, httpResponse, 2));
        } catch (Exception e) {
          this.activity.runOnUiThread(new TransferTask(this.activity, 11));
        }
        return;
      case 4:
        this.activity.submitting = false;
        this.activity.dismissLoading();
        this.activity.resetHoldButton();
        // Re-check the submission status once after a short delay before asking the user to check History
        if (!this.activity.hasPendingPayload && this.activity.pendingPayload != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
          this.activity.hasPendingPayload = true;
          this.activity.mainHandler.postDelayed(new TransferTask(this.activity, 8), 900);
          return;
        }
        this.activity.showError("Transfer status is being confirmed automatically. Please check History before trying again.");
        return;
      case 5:
        try {
          JSONObject body = this.activity.buildTransferJson(true);
          ApiResponse httpResponse = this.activity.biometricHelper.post("transfer/preview.php", body, 15000);
          this.activity.runOnUiThread(new TransferResponseTask(this.activity, httpResponse, 1));
        } catch (Exception e) {
          this.activity.runOnUiThread(new TransferTask(this.activity, 7));
        }
        return;
      case 6:
        try {
          ApiResponse httpResponse = this.activity.biometricHelper.get("transfer/my_qr.php" + "");
          this.activity.runOnUiThread(new TransferResponseTask(this.activity, httpResponse, 4));
        } catch (Exception e) {
          this.activity.runOnUiThread(new TransferTask(this.activity, 13));
		}
		return;
      case 7:
        // Clears checkingBalance after a failed preview from case 5.
        this.activity.checkingBalance = false;
        this.activity.dismissLoading();
        this.activity.showError("Network error. Please check your internet connection.");
        return;
      case 8:
        // Cases 8 and 10 both resubmit the queued transfer with the status-confirming label.
        this.activity.submitTransfer("Confirming transfer status...");
        return;
      case 9:
        this.activity.scanLocked = false;
        return;
      case 10:
        this.activity.submitTransfer("Confirming transfer status...");
        return;
      case 11:
        this.activity.dismissLoading();
        this.activity.showError("Network error. Please check your internet connection.");
        return;
      case 12:
        this.activity.checkingReceiver = false;
        this.activity.dismissLoading();
        this.activity.showError("Network error. Please check your internet connection.");
        return;
      case 13:
        this.activity.dismissLoading();
        if (this.activity.qrMode) {
          this.activity.showQrUnavailable("Network error. Please check your internet connection.");
        } else {
          this.activity.showError("Network error. Please check your internet connection.");
		}
		return;
      case 14:
        // Requires a ready preview or qrPending. Otherwise it runs case 16 on backgroundExecutor,
        // whose result returns as TransferResponseTask mode 5, or as case 17 on error.
        if (!this.activity.previewReady && !this.activity.qrPending) {
          this.activity.showError("Please verify with PIN or fingerprint first.");
        } else {
          this.activity.showLoading("Loading transfer preview...");
          this.activity.backgroundExecutor.execute(new TransferTask(this.activity, 16));
        }
        return;
      case 15:
        this.activity.dismissLoading();
        // Unlocks scanning and reopens the scanner before showing the error.
        this.activity.scanLocked = false;
        this.activity.showScanner();
        this.activity.showError("Network error. Please check your internet connection.");
        return;
      case 16:
        try {
          JSONObject body = this.activity.buildTransferJson(false);
          ApiResponse httpResponse = this.activity.biometricHelper.post("transfer/preview.php", body, 15000);
          this.activity.runOnUiThread(new TransferResponseTask(this.activity, httpResponse, 5));
        } catch (Exception e) {
          this.activity.runOnUiThread(new TransferTask(this.activity, 17));
        }
        return;
      case 17:
        this.activity.dismissLoading();
        this.activity.showError("Network error. Please check your internet connection.");
        return;
      case 18:
        this.activity.paused = false;
        return;
      case 19:
        this.activity.bodyScroll.scrollTo(0, 0);
        return;
      case 20:
        // Hold progress tick: fills the button over the 2300 ms hold and re-posts itself every
        // 35 ms until full. It stops once the hold is released (lastTapTime 0) or confirmed.
        if (this.activity.holdButton == null || this.activity.receiptShown || this.activity.lastTapTime <= 0L) return;
        long held = Math.max(0L, System.currentTimeMillis() - this.activity.lastTapTime);
        // Worked example: 1150 ms held gives 1150*100/2300 = 50; 3000 ms gives 130, capped at 100.
        // The same instance is re-posted, so the tick keeps reading the activity's current
        // lastTapTime.
        int progress = (int) Math.min(100L, held * 100L / 2300L);
        this.activity.holdButton.progress = Math.max(0, Math.min(100, progress));
        this.activity.holdButton.invalidate();
        if (progress < 100) this.activity.mainHandler.postDelayed(this, 35L);
        return;
      default:
        // Any taskId not listed above scrolls the screen to the top.
        this.activity.scrollToTop();
        return;
    }
  }
}
