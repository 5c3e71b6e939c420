package listeners;

import android.view.View;
import android.widget.CompoundButton;

import callbacks.MediaLoadTask;

import com.solriro.app.znews.ZNewsCreatePostActivity;

import ui.ViewFactory;

/**
 * Check-box listeners by kind. Kind 1: "Remove current image" on the ZNews editor. Removing and
 * replacing exclude each other, so checking it also drops a newly picked image; unchecking it shows
 * the current image again.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public CheckedChangeListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (kind != 1) {
            return;
        }
        ZNewsCreatePostActivity activity = (ZNewsCreatePostActivity) target;
        if (checked) {
            activity.imageUri = null;
            activity.imageView.setImageDrawable(null);
            activity.imageView.setVisibility(View.GONE);
            activity.addImageButton.setText("Add an image");
            activity.statusText.setText("The current image will be removed when you save.");
            return;
        }
        // Unchecked by a new pick: the picker result shows its own preview.
        if (activity.imageUri != null) {
            return;
        }
        activity.statusText.setText(
                "A current image is attached. Choose another image to replace it, or remove it below."
        );
        if (!activity.mediaId.isEmpty()) {
            activity.imageView.setVisibility(View.VISIBLE);
            activity.mediaExecutor.execute(new MediaLoadTask(
                    27,
                    activity,
                    ViewFactory.buildUrl("znews/media/content.php", "media_id", activity.mediaId)
            ));
        } else if (!activity.imageUrl.isEmpty()) {
            activity.imageView.setVisibility(View.VISIBLE);
            ViewFactory.loadImage(activity.mediaExecutor, activity.imageView, activity.imageUrl, 800);
        }
    }
}
