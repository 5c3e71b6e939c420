package callbacks;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import java.io.InputStream;

import app.core.BitmapDecoder;

import com.solriro.app.znews.ZNewsCreatePostActivity;

/**
 * Results of the content picker by kind. Kind 11: the ZNews post image. A picked image replaces
 * any current one, so "remove current image" is unchecked; the file itself is read only when the
 * post is published.
 */
public final class ResultCallback implements ActivityResultCallback<Uri> {
    public final int kind;
    public final Object target;

    public ResultCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Uri uri) {
        if (kind != 11) {
            return;
        }
        ZNewsCreatePostActivity activity = (ZNewsCreatePostActivity) target;
        // A cancelled picker returns null and leaves the current choice as it is.
        if (uri == null || activity.imageView == null) {
            return;
        }
        activity.imageUri = uri;
        activity.removeImageCheckBox.setChecked(false);
        activity.imageView.setImageDrawable(null);
        activity.imageView.setVisibility(View.VISIBLE);
        activity.addImageButton.setText("Choose another image");
        activity.statusText.setText("The selected image is uploaded when you publish.");
        // Decoded on the media executor, after any load of the old image queued before it, so the
        // old image can never end up over the new preview.
        activity.mediaExecutor.execute(() -> {
            Bitmap preview;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                preview = input == null ? null : BitmapDecoder.decode(input, 1600, 1600);
            } catch (Exception e) {
                preview = null;
            }
            final Bitmap loaded = preview;
            activity.runOnUiThread(() -> {
                // A later pick or a removal has made this preview stale.
                if (activity.isFinishing() || activity.isDestroyed() || !uri.equals(activity.imageUri)) {
                    return;
                }
                if (loaded != null) {
                    activity.imageView.setImageBitmap(loaded);
                } else {
                    activity.statusText.setText("The selected image can't be previewed, but it will still be uploaded.");
                }
            });
        });
    }
}
