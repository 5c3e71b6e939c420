/*
 * Wraps an ImageSource and reports a fixed width and height together with a supplied ImageConfig.
 * The size is either the one passed in or the delegate's own dimensions, and it is read once when
 * the object is built.
 */
package app.analysis;

import android.graphics.Rect;
import android.util.Size;

public final class FixedSizeSurface extends ClosableResource {
    public final int height;
    public final Object lock = new Object();
    public final ImageConfig config;
    public final int width;

    /**
     * A null size takes the inherited delegate's width and height at construction time, and later
     * changes to the delegate are not seen. A 640x480 Size fixes the getters at 640 and 480 for
     * the object's lifetime.
     */
    public FixedSizeSurface(ImageSource source, Size size, ImageConfig config) {
        super(source);
        if (size == null) {
            width = delegate.getWidth();
            height = delegate.getHeight();
        } else {
            width = size.getWidth();
            height = size.getHeight();
        }
        this.config = config;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    public final void cropTo(Rect rect) {
        if (rect != null) {
            Rect rect2 = new Rect(rect);
            // Rect.intersect leaves the copy unchanged when there is no overlap, so it is emptied
            // explicitly. A rect at 700,0 on a 640-wide surface ends up empty.
            if (!rect2.intersect(0, 0, this.width, this.height)) {
                rect2.setEmpty();
            }
        }
        synchronized (this.lock) {
        }
    }

    @Override
    public final ImageConfig getConfig() {
        return this.config;
    }
}
