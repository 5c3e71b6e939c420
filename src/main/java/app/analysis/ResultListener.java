/*
 * Receives a SurfaceRequest through its single onResult method.
 */
package app.analysis;

public interface ResultListener {

    void onResult(androidx.camera.core.SurfaceRequest request);
}
