/*
 * Builds and shows the app's modal dialogs in code, without layout XML. Each show method takes the
 * same path. createDialog makes a titleless dialog and createContentLayout supplies a padded
 * vertical card, which createTextView and a styled Button fill. setContentView attaches the card,
 * and showDialog displays the dialog, then sizes and dims its window. Titles and messages pass
 * through normalizeTitle and normalizeMessage, and every size goes through dpToPx so spacing
 * scales with screen density.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.callbacks.DismissClickListener;
import app.callbacks.DismissThenRunListener;
import app.callbacks.MultiActionClickListener;
import com.solriro.app.R;
import com.solriro.app.base.ActivityHost;

public abstract class DialogUi {

    /**
     * Shows a non-cancelable success card, so back presses and outside taps do nothing. The only
     * control is the OK button, which gets a MultiActionClickListener built with the dialog and
     * onOk. title must be non-null because normalizeTitle trims it before any check.
     */
    public static void showSuccessDialog(
            Context context,
            String title,
            String message,
            Runnable onOk
    ) {

        Dialog dialog =
                createDialog(context, false);

        ViewGroup container =
                createContentLayout(context);

        // ================= TITLE =================

        TextView titleView =
                createTextView(
                        context,
                        normalizeTitle(title),
                        19,
                        true,
                        Color.parseColor("#32E686")
                );

        // Full width, height of the text.
        container.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        // ================= MESSAGE =================

        TextView messageView =
                createTextView(
                        context,
                        normalizeMessage(message),
                        15,
                        false,
                        Color.WHITE
                );

        // Stacked views are separated by top margins: 12dp above the message and 18dp above the
        // button.
        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        messageParams.topMargin =
                dpToPx(context, 12);

        container.addView(
                messageView,
                messageParams
        );

        // ================= OK BUTTON =================

        Button ok = new Button(context);

        // Keeps the label as written instead of letting the theme's button style upper-case it.
        ok.setAllCaps(false);

        ok.setText("OK");

        ok.setTextColor(
                Color.parseColor("#08203F")
        );

        ok.setTextSize(15);

        ok.setTypeface(
                ok.getTypeface(),
                android.graphics.Typeface.BOLD
        );

        ok.setBackgroundResource(
                R.drawable.bg_primary_button
        );

        ok.setOnClickListener(
                new MultiActionClickListener(0, dialog, onOk)
        );

        // The button is a fixed 52dp tall, for example 137px at density 2.625 (52 × 2.625 + 0.5 =
        // 137.0, truncated to 137).
        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(context, 52)
                );

        buttonParams.topMargin =
                dpToPx(context, 18);

        container.addView(
                ok,
                buttonParams
        );

        // ================= SHOW =================

        dialog.setContentView(container);

        // The content must be set before this call, because showDialog calls show() and then
        // adjusts only the window, not its views.
        showDialog(dialog, context);
    }

    /**
     * Returns the shown dialog because nothing in it closes it: it is non-cancelable and has no
     * button. The caller must keep the reference and close it, for example with dismissDialog.
     */
    public static Dialog showProgressDialog(
            Context context,
            String message
    ) {

        Dialog dialog =
                createDialog(context, false);

        LinearLayout container =
                createContentLayout(context);

        ProgressBar progressBar =
                new ProgressBar(context);

        // Tints the indeterminate spinner with the same green used for success titles.
        progressBar.setIndeterminateTintList(
                ColorStateList.valueOf(
                        Color.parseColor("#32E686")
                )
        );

        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(
                        dpToPx(context, 42),
                        dpToPx(context, 42)
                );

        // The 42dp square spinner is centred by gravity, since it does not span the width the way
        // the text views do.
        progressParams.gravity =
                Gravity.CENTER_HORIZONTAL;

        container.addView(
                progressBar,
                progressParams
        );

        // ================= MESSAGE =================

        TextView messageView =
                createTextView(
                        context,
                        normalizeMessage(message),
                        16,
                        true,
                        Color.WHITE
                );

        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        messageParams.topMargin =
                dpToPx(context, 16);

        container.addView(
                messageView,
                messageParams
        );

        dialog.setContentView(container);

        showDialog(dialog, context);

        return dialog;
    }

    /**
     * Unlike the other builders, this dialog is cancelable, so a back press or a tap outside
     * closes it. The OK button gets a DismissClickListener for the dialog.
     */
    public static void showErrorDialog(
            Context context,
            String message
    ) {

        Dialog dialog =
                createDialog(context, true);

        ViewGroup container =
                createContentLayout(context);

        // The title is fixed to "Error" and is not normalized; only the message falls back to the
        // generic text when blank.
        TextView titleView =
                createTextView(
                        context,
                        "Error",
                        19,
                        true,
                        Color.parseColor("#FF8B8B")
                );

        container.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        TextView messageView =
                createTextView(
                        context,
                        normalizeMessage(message),
                        15,
                        false,
                        Color.WHITE
                );

        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        messageParams.topMargin =
                dpToPx(context, 12);

        container.addView(
                messageView,
                messageParams
        );

        Button ok = new Button(context);

        ok.setAllCaps(false);

        ok.setText("OK");

        ok.setTextColor(
                Color.parseColor("#08203F")
        );

        ok.setTextSize(15);

        ok.setTypeface(
                ok.getTypeface(),
                android.graphics.Typeface.BOLD
        );

        ok.setBackgroundResource(
                R.drawable.bg_primary_button
        );

        ok.setOnClickListener(
                new DismissClickListener(dialog, 0)
        );

        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(context, 52)
                );

        buttonParams.topMargin =
                dpToPx(context, 18);

        container.addView(
                ok,
                buttonParams
        );

        dialog.setContentView(container);

        showDialog(dialog, context);
    }

    /**
     * Window changes come after show(). If the dialog has no window, the method returns right
     * after showing it, leaving the platform's default size and background.
     */
    public static void showDialog(
            Dialog dialog,
            Context context
    ) {

        dialog.show();

        if (dialog.getWindow() == null) {
            return;
        }

        // Clearing the window and decor backgrounds and zeroing the decor padding leaves the
        // container's bg_auth_modal_card drawable as the only visible frame.
        dialog.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(
                                Color.TRANSPARENT
                        )
                );

        dialog.getWindow()
                .getDecorView()
                .setPadding(0, 0, 0, 0);

        dialog.getWindow()
                .getDecorView()
                .setBackgroundColor(
                        Color.TRANSPARENT
                );

        dialog.getWindow().addFlags(
                WindowManager
                        .LayoutParams
                        .FLAG_DIM_BEHIND
        );

        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams();

        // Starts from the window's current attributes so that only width, height and dim amount
        // change.
        params.copyFrom(
                dialog.getWindow().getAttributes()
        );

        int screenWidth =
                context.getResources()
                        .getDisplayMetrics()
                        .widthPixels;

        // Width is 88% of the screen, capped at 420dp. On a 1080px screen at density 2.625, 0.88 ×
        // 1080 gives 950 and 420dp is 1103px, so the width is 950px. At 2560px and density 2.0 the
        // values are 2252 and 840, so the width is 840px.
        params.width =
                Math.min(
                        (int) (screenWidth * 0.88f),
                        dpToPx(context, 420)
                );

        params.height =
                WindowManager
                        .LayoutParams
                        .WRAP_CONTENT;

        // dimAmount sets how dark the FLAG_DIM_BEHIND shade is, from 0 (none) to 1 (opaque black).
        params.dimAmount = 0.82f;

        dialog.getWindow()
                .setAttributes(params);
    }

    /**
     * requestWindowFeature must precede setContentView, which is why callers set content only
     * after this returns. Back presses and outside touches both follow the single cancelable flag.
     */
    public static Dialog createDialog(
            Context context,
            boolean cancelable
    ) {

        Dialog dialog =
                new Dialog(context);

        dialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE
        );

        dialog.setCancelable(cancelable);

        dialog.setCanceledOnTouchOutside(
                cancelable
        );

        return dialog;
    }

    /**
     * Every dialog card uses this container: vertical, children centred horizontally, 22dp padding
     * on all sides, drawn with bg_auth_modal_card.
     */
    public static LinearLayout createContentLayout(
            Context context
    ) {

        LinearLayout container =
                new LinearLayout(context);

        container.setOrientation(
                LinearLayout.VERTICAL
        );

        container.setGravity(
                Gravity.CENTER_HORIZONTAL
        );

        container.setPadding(
                dpToPx(context, 22),
                dpToPx(context, 22),
                dpToPx(context, 22),
                dpToPx(context, 22)
        );

        container.setBackgroundResource(
                R.drawable.bg_auth_modal_card
        );

        return container;
    }

    /**
     * setTextSize with a bare number uses sp, so the text follows the user's font scale. When bold
     * is true, the bold style is applied to the view's existing typeface.
     */
    public static TextView createTextView(
            Context context,
            String text,
            int textSizeSp,
            boolean bold,
            int textColor
    ) {

        TextView textView =
                new TextView(context);

        textView.setText(text);

        textView.setTextColor(textColor);

        textView.setTextSize(textSizeSp);

        textView.setGravity(
                Gravity.CENTER
        );

        if (bold) {

            textView.setTypeface(
                    textView.getTypeface(),
                    android.graphics.Typeface.BOLD
            );
        }

        return textView;
    }

    /**
     * Trims before testing, so a whitespace-only title becomes "Success" and "  Paid  " becomes
     * "Paid". A null title throws NullPointerException from trim().
     */
    public static String normalizeTitle(
            String title
    ) {

        return title.trim().isEmpty()
                ? "Success"
                : title.trim();
    }

    /**
     * Unlike normalizeTitle, this handles null: null, empty and whitespace-only messages all
     * become the generic retry text, and any other message is trimmed.
     */
    public static String normalizeMessage(
            String message
    ) {

        return message == null || message.trim().isEmpty()
                ? "Something went wrong. Please try again."
                : message.trim();
    }

    /**
     * Does nothing for null or for a dialog that is not showing, so callers need not track whether
     * it is still open.
     */
    public static void dismissDialog(
            Dialog dialog
    ) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Adds 0.5 before the int cast so positive values round to nearest: 12dp at density 2.75 gives
     * 33.0 + 0.5, truncated to 33; 18dp at 1.75 gives 31.5 + 0.5 = 32.
     */
    public static int dpToPx(
            Context context,
            int dp
    ) {

        return (int) (
                dp *
                        context.getResources()
                                .getDisplayMetrics()
                                .density +
                        0.5f
        );
    }

    /**
     * Builds a non-cancelable card with an amber title and one button labelled with buttonText
     * trimmed, or "OK" when it is blank. The cancelable argument does not reach createDialog; it
     * goes, with the dialog and onClick, only to the DismissThenRunListener. title and buttonText
     * must be non-null, since both are trimmed unchecked. Returns the shown dialog.
     */
    public static Dialog createActionDialog(
            ActivityHost activity,
            String title,
            String message,
            String buttonText,
            boolean cancelable,
            Runnable onClick
    ) {

        Dialog dialog =
                createDialog(activity, false);

        ViewGroup container =
                createContentLayout(activity);

        // ================= TITLE =================

        TextView titleView =
                createTextView(
                        activity,
                        normalizeTitle(title),
                        19,
                        true,
                        Color.parseColor("#FFCF70")
                );

        container.addView(
                titleView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        // ================= MESSAGE =================

        TextView messageView =
                createTextView(
                        activity,
                        normalizeMessage(message),
                        15,
                        false,
                        Color.WHITE
                );

        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

        messageParams.topMargin =
                dpToPx(activity, 12);

        container.addView(
                messageView,
                messageParams
        );

        // ================= OK BUTTON =================

        Button ok = new Button(activity);

        ok.setAllCaps(false);

        ok.setText(
                buttonText.trim().isEmpty()
                        ? "OK"
                        : buttonText.trim()
        );

        ok.setTextColor(
                Color.parseColor("#08203F")
        );

        ok.setTextSize(15);

        ok.setTypeface(
                ok.getTypeface(),
                android.graphics.Typeface.BOLD
        );

        ok.setBackgroundResource(
                R.drawable.bg_primary_button
        );

        ok.setOnClickListener(
                new DismissThenRunListener(cancelable, dialog, onClick)
        );

        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(activity, 52)
                );

        buttonParams.topMargin =
                dpToPx(activity, 18);

        container.addView(
                ok,
                buttonParams
        );

        // ================= SHOW =================

        dialog.setContentView(container);

        showDialog(dialog, activity);

        return dialog;
    }
}
