package text;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The text helpers the screens share: a field's text and the small string joins they build labels
 * with.
 */
public final class TextHelper {

    /**
     * The field's text exactly as typed, untrimmed; an empty or missing field gives "".
     */
    public static String readText(EditText field) {
        return field == null ? "" : String.valueOf(field.getText());
    }

    public static String text(EditText field) {
        return readText(field);
    }

    public static String textOf(EditText field) {
        return readText(field);
    }

    public static String joinParts(String first, String second, String third) {
        return first + second + third;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static StringBuilder startLabel(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static StringBuilder builderOf(String first, String second) {
        return startLabel(first, second);
    }

    public static LinearLayout createColumn(Context context, int orientation) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(orientation);
        return column;
    }

    /**
     * Adds the text below what the column already holds, the given dp apart.
     */
    public static void appendText(Context context, int marginDp, LinearLayout parent, TextView child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Math.round(marginDp * context.getResources().getDisplayMetrics().density);
        parent.addView(child, params);
    }
}
