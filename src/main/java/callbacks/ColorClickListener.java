package callbacks;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.solriro.app.znews.ZNewsCreatePostActivity;

import ui.RichTextFormat;

/**
 * Click listeners that carry a key, by kind. Kind 17: a colour swatch of the ZNews body toolbar,
 * which colours the selected text ("default" takes the colour off).
 */
public final class ColorClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final String key;

    public ColorClickListener(int kind, Object target, String key) {
        this.kind = kind;
        this.target = target;
        this.key = key;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 17) {
            return;
        }
        ZNewsCreatePostActivity activity = (ZNewsCreatePostActivity) target;
        Editable text = activity.bodyField.getText();
        int start = Math.max(0, Math.min(activity.bodyField.getSelectionStart(), activity.bodyField.getSelectionEnd()));
        int end = Math.min(text.length(), Math.max(activity.bodyField.getSelectionStart(), activity.bodyField.getSelectionEnd()));
        if (end <= start) {
            activity.statusText.setText("Select some text in the post first, then choose a colour.");
            return;
        }
        applyColor(text, start, end, key);
        activity.statusText.setText("");
    }

    /**
     * The colours are rebuilt from a per-character map, so overlapping or adjacent runs never
     * stack: each character ends in exactly one colour span (or none), and equal neighbours merge
     * into one run, which keeps the saved formatting_runs short.
     */
    private static void applyColor(Editable text, int start, int end, String key) {
        int length = text.length();
        String[] colors = new String[length];
        ForegroundColorSpan[] spans = text.getSpans(0, length, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spans) {
            String spanKey = keyFor(span.getForegroundColor());
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            for (int index = Math.max(0, spanStart); index < Math.min(length, spanEnd); index++) {
                colors[index] = spanKey;
            }
            text.removeSpan(span);
        }
        for (int index = start; index < end; index++) {
            colors[index] = "default".equals(key) ? null : key;
        }
        int runStart = 0;
        while (runStart < length) {
            String runKey = colors[runStart];
            int runEnd = runStart + 1;
            while (runEnd < length && equal(colors[runEnd], runKey)) {
                runEnd++;
            }
            if (runKey != null) {
                text.setSpan(new ForegroundColorSpan(RichTextFormat.colorFor(runKey)), runStart, runEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            runStart = runEnd;
        }
    }

    /** The palette key of a span's colour; colours outside the palette are dropped. */
    public static String keyFor(int color) {
        for (String colorKey : RichTextFormat.colorKeys) {
            if (!"default".equals(colorKey) && RichTextFormat.colorFor(colorKey) == color) {
                return colorKey;
            }
        }
        return null;
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }
}
