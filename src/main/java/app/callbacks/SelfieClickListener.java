/*
 * Handles the two buttons of SelfieCaptureActivity: mode 0 closes the screen as cancelled, and any
 * other mode takes the photo into the activity's output file.
 */
package app.callbacks;

import android.app.Activity;
import android.view.View;

import com.solriro.app.SelfieCaptureActivity;

import androidx.camera.core.ImageCapture;
import app.core.PermissionUtils2;
import app.messaging.TaggedDelegate;

public final class SelfieClickListener implements View.OnClickListener {
    public final int mode;
    public final SelfieCaptureActivity activity;

    public SelfieClickListener(SelfieCaptureActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
            default:
            	SelfieCaptureActivity captureActivity = activity;
                // cameraBound works as an in-flight guard, so a second tap during a capture, or a
                // tap before a camera is bound, is ignored.
                if (captureActivity.cameraBound || captureActivity.boundCamera == null) {
                    return;
                }
                // The flag is set and the button disabled before capture starts, and the progress
                // text is shown while the file is written.
                captureActivity.cameraBound = true;
                captureActivity.captureButton.setEnabled(false);
                captureActivity.progressBar.setVisibility(View.VISIBLE);
                captureActivity.statusText.setText("Saving selfie...");
                ImageCapture.OutputFileOptions fileBody = new ImageCapture.OutputFileOptions.Builder(captureActivity.outputFile).build();
                // The outcome of the capture is delivered to a TaggedDelegate of kind 8 for this
                // activity.
                captureActivity.boundCamera.takePicture(fileBody, PermissionUtils2.createRequestMeta(captureActivity), new TaggedDelegate(8, captureActivity));
                return;
        }
    }
}
