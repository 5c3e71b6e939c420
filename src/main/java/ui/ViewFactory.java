package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executor;

import app.api.ApiClient;
import app.core.BitmapDecoder;

/**
 * The view builders and colours of the ZNews post editor, which builds its whole UI in code.
 */
public final class ViewFactory {
    /** The screen's dark navy page colour. */
    public static final int backgroundColor = android.graphics.Color.parseColor("#041A33");
    /** Fill of cards, inputs and toolbar buttons: one step lighter than the page. */
    public static final int accentColor = android.graphics.Color.parseColor("#0B2D52");
    /** The primary (publish) button: the app's green, also used for the specification frame. */
    public static final int buttonColor = android.graphics.Color.parseColor("#2FE88B");
    /** Muted text: hints, notes and the status line. */
    public static final int textColor = android.graphics.Color.parseColor("#A9B8CC");

    /** Largest image downloaded for a preview; the server caps post images well below this. */
    private static final int MAX_IMAGE_BYTES = 10 * 1024 * 1024;

    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createText(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * A rounded rectangle. A stroke width of 0 draws no border, which is how the screen asks for a
     * plain fill (strokeColor 0 as well).
     */
    public static GradientDrawable createBackground(Context context, int fillColor, int radiusDp,
                                                    int strokeColor, int strokeDp) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(fillColor);
        background.setCornerRadius(dp(context, radiusDp));
        if (strokeDp > 0) {
            background.setStroke(dp(context, strokeDp), strokeColor);
        }
        return background;
    }

    /**
     * A secondary button: white bold label on the card colour with a faint outline. The publish
     * button restyles this with the primary colours.
     */
    public static TextView createButton(Context context, String label) {
        TextView button = createText(context, label, 16, android.graphics.Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 52));
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        button.setBackground(createBackground(
                context,
                accentColor,
                16,
                android.graphics.Color.argb(65, 255, 255, 255),
                1
        ));
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    /** Full width, wrapped height, with the given gap above the view. */
    public static LinearLayout.LayoutParams marginParams(Context context, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(context, topDp);
        return params;
    }

    /**
     * The preview keeps the image's aspect ratio inside the width, but never shrinks below minDp
     * (so an empty or loading preview still shows) nor grows past maxDp (so a tall image does not
     * push the publish button far down).
     */
    public static void sizeImageView(Context context, ImageView imageView, int minDp, int maxDp) {
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setMinimumHeight(dp(context, minDp));
        imageView.setMaxHeight(dp(context, maxDp));
    }

    /** An API URL with one query parameter, the value encoded. */
    public static String buildUrl(String path, String param, String value) {
        return ApiClient.resolveUrl(path + "?" + param + "=" + Uri.encode(value == null ? "" : value));
    }

    /**
     * Downloads and shows an image from a plain URL on the given executor. ApiClient sends the
     * session only to the app's own API, so a URL on another host gets no credentials. A failed
     * load leaves the view as it is.
     */
    public static void loadImage(Executor executor, ImageView imageView, String url, int maxPx) {
        Context context = imageView.getContext().getApplicationContext();
        executor.execute(() -> {
            Bitmap bitmap;
            try {
                byte[] bytes = new ApiClient(context).downloadBytes(30000, MAX_IMAGE_BYTES, url);
                bitmap = BitmapDecoder.decode(MAX_IMAGE_BYTES, maxPx, maxPx, bytes);
            } catch (Exception e) {
                bitmap = null;
            }
            if (bitmap == null || Thread.currentThread().isInterrupted()) {
                return;
            }
            final Bitmap loaded = bitmap;
            imageView.post(() -> imageView.setImageBitmap(loaded));
        });
    }
}
