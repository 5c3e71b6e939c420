/*
 * Stand-in for the device camera behind CameraX (androidx.camera.lifecycle.ProcessCameraProvider),
 * which has no camera to open here. getInstance hands back a provider at once; bindToLifecycle
 * binds a back camera without a flash unit and keeps the analyzer of the ImageAnalysis use case
 * (ShadowImageAnalysis records it); unbindAll lets it go. The test helper showToCamera(Bitmap)
 * holds a picture in front of the bound camera: its luminance reaches the analyzer, on the
 * analyzer's executor, as one YUV_420_888 frame (an ImageProxy with a media Image), as CameraX
 * delivers frames. hasCamera says the asked-for camera is there (a test may take it away), so the
 * selfie screen's own start and capture code runs; ShadowImageCapture does the capture. Enable it with
 * @Config(shadows = {ShadowProcessCameraProvider.class, ShadowProcessCameraProvider.ShadowImageAnalysis.class}).
 */
package stubs.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {
    private static ProcessCameraProvider instance;
    /** The analysis use case of the bound camera, or null. */
    private static ShadowImageAnalysis bound;

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ReflectionHelpers.ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl()));
        }
        return Futures.immediateFuture(instance);
    }

    /** Whether the stand-in device has a camera; a test may take it away. */
    public static boolean hasCamera = true;

    @Implementation
    protected boolean hasCamera(CameraSelector selector) {
        return hasCamera;
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) bound = Shadow.extract(useCase);
        }
        CameraInfo info = (CameraInfo) Proxy.newProxyInstance(CameraInfo.class.getClassLoader(), new Class<?>[]{CameraInfo.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(), new Class<?>[]{Camera.class},
                (proxy, method, args) -> "getCameraInfo".equals(method.getName()) ? info : null);
    }

    @Implementation
    protected void unbindAll() {
        bound = null;
    }

    /** Shows the picture to the bound camera (one frame); false when nothing is bound or analysing. */
    public static boolean showToCamera(Bitmap picture) {
        ShadowImageAnalysis analysis = bound;
        if (analysis == null || analysis.analyzer == null) return false;
        Frame frame = new Frame(picture);
        analysis.executor.execute(() -> analysis.analyzer.analyze(frame));
        return true;
    }

    /** Forgets the provider and the bound camera between tests. */
    public static void reset() {
        instance = null;
        bound = null;
        hasCamera = true;
    }

    @Implements(ImageAnalysis.class)
    public static class ShadowImageAnalysis {
        Executor executor;
        ImageAnalysis.Analyzer analyzer;

        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
            this.executor = executor;
            this.analyzer = analyzer;
        }

        @Implementation
        protected void clearAnalyzer() {
            this.analyzer = null;
        }
    }

    /** One camera frame: the picture's luminance as the Y plane of YUV_420_888 (chroma neutral). */
    static final class Frame extends Image implements ImageProxy, ImageInfo {
        final int width, height;
        final ByteBuffer[] buffers = new ByteBuffer[3];
        final long timestamp = System.nanoTime();
        Rect crop;

        Frame(Bitmap picture) {
            width = picture.getWidth();
            height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] y = new byte[width * height];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                y[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
            }
            buffers[0] = ByteBuffer.wrap(y);
            byte[] chroma = new byte[((width + 1) / 2) * ((height + 1) / 2)];
            java.util.Arrays.fill(chroma, (byte) 128);
            buffers[1] = ByteBuffer.wrap(chroma.clone());
            buffers[2] = ByteBuffer.wrap(chroma);
            crop = new Rect(0, 0, width, height);
        }

        final class FramePlane extends Image.Plane implements ImageProxy.PlaneProxy {
            final int index;
            FramePlane(int index) { this.index = index; }
            @Override public int getRowStride() { return index == 0 ? width : (width + 1) / 2; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffers[index]; }
        }

        // android.media.Image (what ML Kit reads) and androidx ImageProxy (what CameraX hands on).
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public FramePlane[] getPlanes() { return new FramePlane[]{new FramePlane(0), new FramePlane(1), new FramePlane(2)}; }
        @Override public void close() { }
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect == null ? new Rect(0, 0, width, height) : rect; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public Image getImage() { return this; }
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public int getRotationDegrees() { return 0; }
        @Override public Matrix getSensorToBufferTransformMatrix() { return new Matrix(); }
        @Override public void populateExifData(ExifData.Builder builder) { }
    }
}
