/*
 * Opens a full-screen, zoomable viewer for the contact screen's attached screenshots, starting at
 * the tapped one. Two ContactPageStepper instances share the image view, the page counter and the
 * selected index, while the pinch and double-tap listeners and ScreenshotTouchListener share the
 * scale, translation and last-touch values. Those values live in one-element arrays that act as
 * shared mutable cells: every listener holds the same array, so a change made by one is seen by
 * the others. The first image is drawn through showScreenshotAt once the dialog is showing.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.R;

import java.util.ArrayList;


public final class ScreenshotPreviewListener implements View.OnClickListener {

    public final ContactUsActivity activity;
    public final ArrayList photos;
    public final int startIndex;

    public ScreenshotPreviewListener(
            ContactUsActivity activity,
            ArrayList photos,
            int startIndex) {
        this.activity = activity;
        this.photos = photos;
        this.startIndex = startIndex;
    }

    @Override
    public final void onClick(View view) {
        final ArrayList photos = this.photos;
        // The index is clamped twice, here against the upper bound and below against 0 after the
        // empty check, so a start index of 5 with 3 photos opens the third photo and a negative
        // index opens the first.
        int initialSelectedIndex = Math.min(startIndex, photos.size() - 1);
        if (photos.isEmpty()) {
            activity.showMessage("Screenshot is unavailable.");
            return;
        }
        final int[] selectedIndex = new int[]{Math.max(0, Math.min(initialSelectedIndex, photos.size() - 1))};
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout content = new FrameLayout(activity);
        // The same color string is applied to the window background after the dialog is shown.
        content.setBackgroundColor(Color.parseColor("#F2061B33"));
        final ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(false);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams imageLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The 72dp top margin keeps the image below the 68dp top bar that is added later.
        imageLp.setMargins(
                activity.dp(10),
                activity.dp(72),
                activity.dp(10),
                activity.dp(18));
        content.addView(imageView, imageLp);

        LinearLayout topBar = new LinearLayout(activity);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setPadding(
                activity.dp(12),
                activity.dp(10),
                activity.dp(12),
                activity.dp(8));
        View close = activity.makeIconButton(R.drawable.ic_add_money_back, "Close preview");
        close.setOnClickListener(new DismissClickListener(dialog, 4));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                activity.dp(48),
                activity.dp(48));
        topBar.addView(close, closeLp);
        // The muted color is replaced with white straight away so the counter stands out on the
        // dark background.
        final TextView counter = activity.centeredText(13, activity.getColor(R.color.zpay_text_muted), "", false);
        counter.setTextColor(Color.WHITE);
        topBar.addView(counter, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        // An empty 48dp view mirrors the close button, so the weighted counter sits centered in
        // the bar.
        topBar.addView(new View(activity), new LinearLayout.LayoutParams(
                activity.dp(48),
                activity.dp(48)));
        content.addView(topBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                activity.dp(68),
                Gravity.TOP));

        // Both steppers share selectedIndex and the same image and counter views, so a step in
        // either direction changes one position and one display.
        ContactPageStepper step1Next = new ContactPageStepper(
                    activity, selectedIndex, photos, imageView, counter, 0);
        ContactPageStepper step1Back = new ContactPageStepper(
                    activity, selectedIndex, photos, imageView, counter, 1);
        final float[] scale = new float[]{1f};
        final float[] tx = new float[]{0f};
        final float[] ty = new float[]{0f};
        final float[] lastX = new float[]{0f};
        final float[] lastY = new float[]{0f};
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(
                activity,
                new PinchZoomListener(0, imageView, scale));
        final GestureDetector tapDetector = new GestureDetector(
                activity,
                new DoubleTapZoomListener(0, imageView, scale));
        // The touch listener receives both detectors and both steppers, so zoom, pan and paging
        // all act on this one image view.
        imageView.setOnTouchListener(new ScreenshotTouchListener(activity, scaleDetector, tapDetector, lastX, lastY, tx, ty, scale, imageView, step1Next, step1Back));

        dialog.setContentView(content);
        dialog.show();
        // getWindow can return null; the window is sized to fill the screen only after show().
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F2061B33")));
            WindowManager.LayoutParams windowLp = new WindowManager.LayoutParams();
            windowLp.copyFrom(window.getAttributes());
            windowLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            windowLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(windowLp);
        }
        // The initial screenshot and counter text come from the clamped index.
        activity.showScreenshotAt(photos, selectedIndex[0], imageView, counter);
    }
}
