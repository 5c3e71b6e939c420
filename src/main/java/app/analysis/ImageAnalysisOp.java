/*
 * Holds an analysis, a frame, its transform, an output frame, a crop rectangle and an analyzer;
 * when o is called with a completer, they are packaged with it into a MultiTask that runs on the
 * given executor.
 */
package app.analysis;

import android.graphics.Matrix;
import android.graphics.Rect;

import java.util.concurrent.Executor;

public final class ImageAnalysisOp implements b1.j {
    public final ImageAnalysis analysis;
    public final Executor executor;
    public final ImageSource frame;
    public final Matrix transform;
    public final ImageSource outputFrame;
    public final Rect cropRect;
    public final ImageAnalysisAnalyzer analyzer;

    public ImageAnalysisOp(
            ImageAnalysis analysis,
            Executor executor,
            ImageSource frame,
            Matrix transform,
            ImageSource outputFrame,
            Rect cropRect,
            ImageAnalysisAnalyzer analyzer
    ) {
        this.analysis = analysis;
        this.executor = executor;
        this.frame = frame;
        this.transform = transform;
        this.outputFrame = outputFrame;
        this.cropRect = cropRect;
        this.analyzer = analyzer;
    }

    // ===== Main logic =====
    @Override
    public Object o(b1.i completer) {

        MultiTask task = new MultiTask(
                analysis,
                frame,
                transform,
                outputFrame,
                cropRect,
                analyzer,
                completer
        );

        // o returns as soon as the task is queued; the analysis work happens later on a thread
        // chosen by the executor.
        executor.execute(task);

        // The returned value is a fixed label string, not an analysis result.
        return "analyzeImage";
    }
}
