package app.messaging;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import com.solriro.app.SelfieCaptureActivity;

/**
 * Result of a CameraX capture, selected by kind. Kind 8 is the selfie screen: a saved photo closes
 * it with RESULT_OK (the caller already knows the output path it passed in); a failed capture
 * re-arms the capture button and shows the error in the status line.
 */
public final class TaggedDelegate implements ImageCapture.OnImageSavedCallback {
    public final int kind;
    public final Object target;

    public TaggedDelegate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
        switch (kind) {
            case 8:
                SelfieCaptureActivity activity = (SelfieCaptureActivity) target;
                // The callback runs on the main executor; a screen already going away keeps
                // the result it has.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("Selfie saved.");
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
            default:
        }
    }

    @Override
    public final void onError(@NonNull ImageCaptureException exception) {
        switch (kind) {
            case 8:
                SelfieCaptureActivity activity = (SelfieCaptureActivity) target;
                // cameraBound is the in-flight flag of SelfieClickListener; clearing it allows
                // another tap.
                activity.cameraBound = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.progressBar.setVisibility(View.GONE);
                activity.captureButton.setEnabled(activity.boundCamera != null);
                // The camera stays bound, so the error is shown in place and the user can retry
                // without leaving the screen.
                activity.statusText.setText("The selfie could not be saved. Please try again.");
                return;
            default:
        }
    }
}
