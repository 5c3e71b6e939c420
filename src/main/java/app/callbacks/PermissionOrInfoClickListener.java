/*
 * Handles a click in one of two ways chosen by kind: kind 0 opens the host's privacy or terms
 * link, and any other kind runs the camera permission flow on a transfer screen. The flag picks
 * the variant within each branch. The host is cast without a check, so it must be the activity
 * class matching the kind or the cast throws ClassCastException.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.InfoActivity;
import com.solriro.app.TransferActivity;

import com.solriro.app.base.ActivityHost;
import app.core.PermissionUtils2;

public final class PermissionOrInfoClickListener implements View.OnClickListener {
    public final int kind;
    public final ActivityHost host;
    public final boolean flag;

    public PermissionOrInfoClickListener(ActivityHost host, boolean flag, int kind) {
        this.kind = kind;
        this.host = host;
        this.flag = flag;
    }

    @Override
    public final void onClick(View v) {
        int kind = this.kind;
        boolean flag = this.flag;
        ActivityHost host = this.host;
        switch (kind) {
            case 0: {
                InfoActivity infoActivity = (InfoActivity) host;
                infoActivity.openExternalLink(flag ? infoActivity.privacyUrl : infoActivity.termsUrl);
                break;
            } default: {
                TransferActivity transferActivity = (TransferActivity) host;
                // With the flag set, the user goes straight to app settings. Otherwise a
                // permanently denied camera permission gets a settings dialog, and only a
                // permission not yet blocked is marked as requested and then launched.
                if (flag) {
                    PermissionUtils2.openAppSettings(transferActivity);
                } else if (PermissionUtils2.isPermanentlyDenied(transferActivity, "android.permission.CAMERA")) {
                    PermissionUtils2.showSettingsDialog(transferActivity, "Camera permission needed", "Allow camera access in Settings to scan payment QR codes.");
                } else {
                    PermissionUtils2.markRequested(transferActivity, "android.permission.CAMERA");
                    transferActivity.cameraPermissionLauncher.launch("android.permission.CAMERA");
                }
                break;
            }
        }
    }
}
