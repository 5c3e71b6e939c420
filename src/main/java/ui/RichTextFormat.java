package ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The body's rich text as the server keeps it: the plain text plus two lists of character ranges,
 * formatting_runs [{start, end, color}] and bold_ranges [{start, end}]. Offsets are UTF-16 indexes
 * into the text, end exclusive.
 */
public final class RichTextFormat {
    /** "default" means no colour span, so the text keeps the field's own colour. */
    public static final String[] colorKeys = {
            "default", "green", "sky_blue", "yellow", "orange", "red", "pink", "purple"
    };

    /** One saved range; color is "" for bold ranges. */
    public static final class Range {
        public final int start;
        public final int end;
        public final String color;

        public Range(int start, int end, String color) {
            this.start = start;
            this.end = end;
            this.color = color;
        }
    }

    public static int colorFor(String key) {
        String normalized = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "green":
                return Color.parseColor("#2FE88B");
            case "sky_blue":
                return Color.parseColor("#4FC3F7");
            case "yellow":
                return Color.parseColor("#FFD54F");
            case "orange":
                return Color.parseColor("#FFA726");
            case "red":
                return Color.parseColor("#FF6B6B");
            case "pink":
                return Color.parseColor("#F48FB1");
            case "purple":
                return Color.parseColor("#B39DDB");
            default:
                // The body field's text colour.
                return Color.WHITE;
        }
    }

    /**
     * Reads a saved range list. Items may be objects ({start, end[, color]}) or arrays
     * ([start, end[, color]]); anything else, empty ranges and text that is not JSON are skipped,
     * so a damaged list only loses formatting, never the post.
     */
    public static ArrayList<Range> parseRanges(String json) {
        ArrayList<Range> ranges = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return ranges;
        }
        try {
            JSONArray items = new JSONArray(json.trim());
            for (int index = 0; index < items.length(); index++) {
                JSONObject object = items.optJSONObject(index);
                JSONArray pair = items.optJSONArray(index);
                int start;
                int end;
                String color;
                if (object != null) {
                    start = object.optInt("start", -1);
                    end = object.optInt("end", -1);
                    color = object.optString("color", "");
                } else if (pair != null && pair.length() >= 2) {
                    start = pair.optInt(0, -1);
                    end = pair.optInt(1, -1);
                    color = pair.optString(2, "");
                } else {
                    continue;
                }
                if (start >= 0 && end > start) {
                    ranges.add(new Range(start, end, color.trim().toLowerCase(Locale.ROOT)));
                }
            }
        } catch (Exception ignored) {
            // Malformed formatting is dropped; the plain text still shows.
        }
        return ranges;
    }

    /**
     * The body as an editable styled text. Ranges are clipped to the text, because the saved text
     * may have been trimmed after the ranges were written. Colour runs with "default" or an unknown
     * key add nothing.
     */
    public static SpannableStringBuilder buildText(String text, ArrayList<Range> runs, ArrayList<Range> bold) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        int length = builder.length();
        for (Range run : runs) {
            int start = Math.min(run.start, length);
            int end = Math.min(run.end, length);
            if (end <= start || !isColorKey(run.color) || "default".equals(run.color)) {
                continue;
            }
            builder.setSpan(new ForegroundColorSpan(colorFor(run.color)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (Range range : bold) {
            int start = Math.min(range.start, length);
            int end = Math.min(range.end, length);
            if (end <= start) {
                continue;
            }
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private static boolean isColorKey(String key) {
        for (String colorKey : colorKeys) {
            if (colorKey.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
