/*
 * Routes clicks on the transfer screen to an action by index: scanning, the receive QR,
 * verification, flash, recipient entry, contact picking, notifications, sharing or saving the QR,
 * and picking a QR image. Most cases call into TransferActivity; share and save write a PNG from
 * createShareImage() here and report any failure through showError instead of throwing.
 */
package app.callbacks;

import androidx.camera.core.Camera;

import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.TransferActivity;

import app.core.DialogUi;

public final class TransferActionListener implements android.view.View.OnClickListener {
	public final int index;
	public final TransferActivity activity;

	public TransferActionListener(TransferActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void onClick(android.view.View view) {
		switch (index) {
			case 0:
				if (activity.currentStep != 6) {
					activity.requestCameraAndScan(false);
				}
				break;
			case 1:
				if (activity.currentStep != 8) {
					// Any pending scan resume is cancelled and the scanner stopped before the
					// receive view is shown.
					activity.resumeScanPending = false;
					activity.stopScanner();
					// Without user info or with a blank QR payload the loading view is shown;
					// otherwise the QR is drawn from the cached userInfo.
					if (activity.userInfo == null || activity.qrPayload.trim().isEmpty()) {
						activity.showReceiveLoading();
					} else {
						activity.showReceiveQr(activity.userInfo);
					}
				}
				break;
			case 2:
				activity.tryFingerprint(true);
				break;
			case 3:
				activity.submitPin();
				break;
			case 4:
				activity.finish();
				break;
			case 5:
				// Back first leaves QR mode; a second press closes the screen.
				if (activity.qrMode) {
					activity.exitQrMode();
					return;
				}
				activity.finish();
				break;
			case 6:
				Camera camera = activity.boundCamera;
				// The torch needs a bound camera with a flash unit; otherwise an error is shown
				// and flashOn stays unchanged.
				if (camera == null || !camera.getCameraInfo().hasFlashUnit()) {
					activity.showError("Flash is not available on this phone.");
					return;
				}
				// flashOn is toggled before enableTorch so the torch and the button update both
				// use the new state.
				activity.flashOn = !activity.flashOn;
				activity.boundCamera.getCameraControl().enableTorch(activity.flashOn);
				activity.updateFlashButton();
				break;
			case 7:
				activity.validateRecipient();
				break;
			case 8:
				android.content.Intent pickIntent = new android.content.Intent(
						"android.intent.action.PICK",
						android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI
				);
				// Picks a phone row from contacts; the result goes to galleryLauncher's callback.
				activity.galleryLauncher.launch(pickIntent);
				break;
			case 9:
				activity.focusInput(activity.phoneInput);
				break;
			case 10:
				// paused blocks a second launch of the notification center; TransferTask with
				// index 18 is posted 700 ms later.
				if (!activity.paused) {
					activity.paused = true;
					activity.startActivity(new android.content.Intent(activity, NotificationCenterActivity.class));
					activity.contentContainer.postDelayed(new TransferTask(activity, 18), 700L);
				}
				break;
			case 11:
				if (activity.qrBitmap == null) {
					activity.showError("QR is not available.");
					return;
				}
				try {
					android.graphics.Bitmap shareBitmap = activity.createShareImage();
					if (shareBitmap == null) {
						activity.showError("QR could not be prepared for sharing.");
						return;
					}
					// The PNG is written to a qr_share folder under the app cache and exposed
					// through the FileProvider authority built from the package name plus
					// .fileprovider.
					java.io.File shareDir = new java.io.File(activity.getCacheDir(), "qr_share");
					if (!shareDir.exists()) {
						shareDir.mkdirs();
					}
					java.io.File shareFile = new java.io.File(shareDir, activity.buildQrFileName());
					// try-with-resources closes the stream, so the file is fully written before
					// its URI is handed to another app.
					try (java.io.FileOutputStream outputStream = new java.io.FileOutputStream(shareFile)) {
						shareBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream);
					}
					android.net.Uri shareUri = androidx.core.content.FileProvider.getUriForFile(
							activity, activity.getPackageName() + ".fileprovider", shareFile
					);
					android.content.Intent shareIntent = new android.content.Intent("android.intent.action.SEND");
					shareIntent.setType("image/png");
					shareIntent.putExtra("android.intent.extra.STREAM", shareUri);
					shareIntent.putExtra("android.intent.extra.TEXT", "Scan my Nova Wallet QR to send money.");
					// The read grant lets the chosen app read the content URI.
					shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivity(android.content.Intent.createChooser(shareIntent, "Share QR"));
				} catch (Exception error) {
					activity.showError("QR could not be shared.");
				}
				break;
			case 12:
				if (activity.qrBitmap == null) {
					activity.showError("QR is not available.");
					return;
				}
				try {
					android.graphics.Bitmap saveBitmap = activity.createShareImage();
					if (saveBitmap == null) {
						activity.showError("QR could not be prepared for saving.");
						return;
					}
					android.content.ContentValues values = new android.content.ContentValues();
					values.put("_display_name", activity.buildQrFileName());
					values.put("mime_type", "image/png");
					// From API 29 the image goes under Pictures and is marked pending while it is
					// written; the flag is cleared after the write.
					if (android.os.Build.VERSION.SDK_INT >= 29) {
						values.put("relative_path", "Pictures/Nova Wallet");
						values.put("is_pending", 1);
					}
					android.net.Uri uri = activity.getContentResolver().insert(
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
					);
					// insert returns null when the MediaStore row could not be created.
					if (uri == null) {
						activity.showError("QR could not be saved.");
						return;
					}
					try (java.io.OutputStream outputStream = activity.getContentResolver().openOutputStream(uri)) {
						saveBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, outputStream);
					}
					if (android.os.Build.VERSION.SDK_INT >= 29) {
						values.clear();
						values.put("is_pending", 0);
						activity.getContentResolver().update(uri, values, null, null);
					}
					DialogUi.showSuccessDialog(activity, "Success", "QR saved to gallery.", null);
				} catch (Exception error) {
					activity.showError("QR could not be saved.");
				}
				break;
			case 13:
				android.content.Intent imageIntent = new android.content.Intent("android.intent.action.GET_CONTENT");
				imageIntent.setType("image/*");
				// The chosen image is delivered to documentLauncher's callback.
				activity.documentLauncher.launch(android.content.Intent.createChooser(imageIntent, "Choose QR image"));
				break;
			case 14:
				activity.showReceiveLoading();
				break;
			// Any index above 14 validates the amount.
			default:
				activity.validateAmountAndCheck();
				break;
		}
	}
}
