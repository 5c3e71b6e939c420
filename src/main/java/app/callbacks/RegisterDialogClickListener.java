package app.callbacks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.solriro.app.RegisterActivity;

import app.core.PermissionUtils2;

public final class RegisterDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;

    public RegisterDialogClickListener(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind){
            case 0:
                PermissionUtils2.openAppSettings(activity);
                break;
            default:

                // Non-zero kinds require the activity to be a RegisterActivity, or the cast throws
                // ClassCastException.
                RegisterActivity registerActivity = (RegisterActivity) activity;
                if (i == 0) {
                    // Ignored while busy. If camera permission is granted, the camera opens. If it
                    // is permanently denied, a prompt points the user to Settings. Otherwise the
                    // request is recorded and galleryLauncher is launched with the camera
                    // permission name.
                    if (!registerActivity.busy) {
                        if (PermissionUtils2.checkSelfPermission(registerActivity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                            registerActivity.openDocumentCamera();
                        } else if (PermissionUtils2.isPermanentlyDenied(registerActivity, "android.permission.CAMERA")) {
                            PermissionUtils2.showSettingsPrompt(registerActivity, "Camera permission needed", "Allow camera access in Settings to photograph your identity document.");
                        } else {
                            PermissionUtils2.markRequested(registerActivity, "android.permission.CAMERA");
                            registerActivity.galleryLauncher.launch("android.permission.CAMERA");
                        }
                    }
                } else {
                    registerActivity.pickLauncher.launch("image/*");
                }
        }
    }

}
