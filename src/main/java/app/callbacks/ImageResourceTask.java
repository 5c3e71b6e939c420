/*
 * Sets a drawable resource on an ImageView as a Runnable that can be posted to the UI thread.
 */
package app.callbacks;

import android.widget.ImageView;

public final class ImageResourceTask implements Runnable {
    public final int mode;
    public final ImageView imageView;
    public final int resourceId;

    public ImageResourceTask(ImageView imageView, int resourceId, int mode) {
        this.mode = mode;
        this.imageView = imageView;
        this.resourceId = resourceId;
    }

    @Override
    public final void run() {
        // Modes 0, 1 and every other value all make the same setImageResource call.
        switch (mode) {
            case 0:
                imageView.setImageResource(resourceId);
                return;
            case 1:
                imageView.setImageResource(resourceId);
                return;
            default:
                imageView.setImageResource(resourceId);
                return;
        }
    }
}
