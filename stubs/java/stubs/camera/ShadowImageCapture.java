/*
 * Stand-in for the camera sensor behind CameraX's ImageCapture, which can't be had on the JVM: a
 * Robolectric shadow (see ShadowProcessCameraProvider for how a test enables it). takePicture
 * writes the frame the test gave it (encoded image bytes) into the file the app asked for and
 * reports it saved on the app's executor, or reports an error when no frame was given, as a
 * camera that delivered nothing would.
 */
package stubs.camera;

import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ImageCapture.class, isInAndroidSdk = false)
public class ShadowImageCapture {
    /** The next frame the sensor delivers (JPEG or PNG bytes), or null for none. */
    public static byte[] frame;

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                               ImageCapture.OnImageSavedCallback callback) {
        byte[] image = frame;
        File file = options.getFile();
        try {
            if (image == null) {
                throw new IOException("The camera delivered no frame");
            }
            try (OutputStream out = file != null ? new FileOutputStream(file) : options.getOutputStream()) {
                out.write(image);
            }
            Uri saved = file != null ? Uri.fromFile(file) : null;
            executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(saved)));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.getMessage(), e)));
        }
    }
}
