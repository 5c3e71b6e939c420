/*
 * Handles buttons of the camera permission dialogs in SelfieCaptureActivity. Mode 1 asks for the
 * camera permission again or sends the user to Settings, and every other mode closes the screen as
 * cancelled.
 */
package app.callbacks;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import com.solriro.app.SelfieCaptureActivity;

import app.core.PermissionUtils2;

public final class SelfieDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SelfieCaptureActivity activity;

    public SelfieDialogClickListener(SelfieCaptureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            // Mode 0 and the default branch both end the screen with RESULT_CANCELED.
            case 0:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
            case 1:
                SelfieCaptureActivity captureActivity = activity;
                // When a rationale is due, the request is marked as asked and launched again.
                // Otherwise the user is sent to Settings.
                if (PermissionUtils2.shouldShowRationale(captureActivity,
                        Manifest.permission.CAMERA)) {
                    // The permission is recorded as asked before the system request is launched
                    // again.
                    PermissionUtils2.markPermissionAsked(captureActivity, Manifest.permission.CAMERA);
                    captureActivity.permissionLauncher.launch(Manifest.permission.CAMERA);
                    return;
                }
                PermissionUtils2.showSettingsDialog(captureActivity, "Camera permission needed", "Allow camera access in Settings to capture your selfie.");
                return;
            default:
                captureActivity = activity;
                captureActivity.setResult(Activity.RESULT_CANCELED);
                captureActivity.finish();
        }
    }
}
