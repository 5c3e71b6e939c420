/*
 * Builds and shows, inside its constructor, a non-cancelable card dialog with a title, a message,
 * a horizontal progress bar, a percent label and a hidden action button, so creating an instance
 * displays it at once. The failure, finished and permission methods each replace the title and
 * message and hide the progress bar and percent label. Each then calls showAction, which reveals
 * the button and stores the Runnable it runs. createTextView and dpToPx are shared helpers for
 * building the views.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solriro.app.R;

public final class UpdateProgressDialog {
    /**
     * COLOR_SUCCESS tints the progress bar, the percent text and the finished title; COLOR_AMBER
     * is for the downloading and permission titles, COLOR_RED for the failure title and COLOR_NAVY
     * for the button text.
     */
    public static final int COLOR_SUCCESS = Color.rgb(50, 230, 134);
    public static final int COLOR_NAVY = Color.rgb(8, 32, 63);
    public static final int COLOR_AMBER = Color.rgb(255, 207, 112);
    public static final int COLOR_RED = Color.rgb(255, 139, 139);

    /**
     * Null until a state method calls showAction; the button ignores clicks while it is null.
     */
    public Runnable retryAction;
    public final Context context;
    public final Dialog dialog;
    public final TextView titleView;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final TextView percentView;
    public final Button actionButton;

    public UpdateProgressDialog(Context context) {
        this.context = context;
        Dialog dialog = new Dialog(context);
        this.dialog = dialog;
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = UpdateProgressDialog.dpToPx(context, 22);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundResource(R.drawable.bg_auth_modal_card);

        titleView = UpdateProgressDialog.createTextView(
                context,
                context.getString(R.string.app_update_downloading_title),
                19,
                true,
                COLOR_AMBER
        );
        content.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        messageView = UpdateProgressDialog.createTextView(
                context,
                context.getString(R.string.app_update_preparing),
                15,
                false,
                Color.WHITE
        );
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.topMargin = UpdateProgressDialog.dpToPx(context, 12);
        content.addView(messageView, messageParams);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, progress values are whole percentages matching the percent label.
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        progressBar.setProgressTintList(ColorStateList.valueOf(COLOR_SUCCESS));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(COLOR_SUCCESS));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(39, 70, 104)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UpdateProgressDialog.dpToPx(context, 8)
        );
        progressParams.topMargin = UpdateProgressDialog.dpToPx(context, 18);
        content.addView(progressBar, progressParams);

        TextView textView = UpdateProgressDialog.createTextView(
                context,
                context.getString(R.string.app_update_percent, 0),
                14,
                true,
                COLOR_SUCCESS
        );
        this.percentView = textView;
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        percentParams.topMargin = UpdateProgressDialog.dpToPx(context, 8);
        content.addView(textView, percentParams);

        Button button = new Button(context);
        this.actionButton = button;
        button.setAllCaps(false);
        button.setTextColor(COLOR_NAVY);
        button.setTextSize(15);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.bg_primary_button);
        // Hidden until a state method calls showAction.
        button.setVisibility(View.GONE);
        // Reads the field at click time, so the action stored by the latest showAction is the one
        // that runs.
        button.setOnClickListener(view -> {
            if (retryAction != null) {
                retryAction.run();
            }
        });
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UpdateProgressDialog.dpToPx(context, 52)
        );
        actionParams.topMargin = UpdateProgressDialog.dpToPx(context, 18);
        content.addView(button, actionParams);

        dialog.setContentView(content);
        dialog.show();

        Window window = dialog.getWindow();
        // Without a window the dialog is still shown; only the sizing and dimming are skipped.
        if (window == null) {
            return;
        }

        // The transparent background and zero decor padding leave the card drawable as the only
        // visible background.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // On a 1000-pixel-wide screen at density 2, 88% is 880 and dpToPx(420) is 840, so the
        // width is 840; on a 720-pixel-wide screen, 633 wins.
        layoutParams.width = Math.min((int) (screenWidth * 0.88f), UpdateProgressDialog.dpToPx(context, 420));
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Takes effect together with FLAG_DIM_BEHIND added above.
        layoutParams.dimAmount = 0.82f;
        window.setAttributes(layoutParams);
    }

    /**
     * Returns centered text; setTextSize with a plain number uses scaled pixels, so textSizeSp
     * follows the user's font scale.
     */
    public static TextView createTextView(
            Context context,
            String text,
            int textSizeSp,
            boolean bold,
            int color
    ) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(textSizeSp);
        textView.setGravity(Gravity.CENTER);
        if (bold) {
            // Bold keeps the current typeface family and only adds the style.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 22 dp at density 2.625 is
        // 57.75, plus 0.5 is 58.25, which gives 58.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Replaces any earlier action and restores the enabled state and full alpha, so the button is
     * usable whatever its previous look.
     */
    public final void showAction(int actionTextRes, Runnable action) {
        this.retryAction = action;
        Button button = this.actionButton;
        button.setText(actionTextRes);
        button.setEnabled(true);
        button.setAlpha(1.0f);
        button.setVisibility(View.VISIBLE);
    }

    public final void showFailure(String errorDetail, Runnable retryAction) {
        TextView titleView = this.titleView;
        titleView.setText(R.string.app_update_failed_title);
        titleView.setTextColor(COLOR_RED);

        String failureMessage;
        // A null or blank detail falls back to the default failure text; any other detail is shown
        // trimmed.
        if (errorDetail == null || errorDetail.trim().isEmpty()) {
            failureMessage = this.context.getString(R.string.app_update_failed_message);
        } else {
            failureMessage = errorDetail.trim();
        }

        this.messageView.setText(failureMessage);
        this.progressBar.setVisibility(View.GONE);
        this.percentView.setVisibility(View.GONE);
        // Clicking retry runs the given Runnable; this dialog does not reset itself to the
        // progress state.
        showAction(R.string.app_update_retry_action, retryAction);
    }

    /**
     * The callback is handed to showAction as the install button's action, so it runs only on a
     * click.
     */
    public final void showFinished(ActivityCallback activityCallback) {
        TextView titleView = this.titleView;
        titleView.setText(R.string.app_update_finish_title);
        titleView.setTextColor(COLOR_SUCCESS);
        this.messageView.setText(R.string.app_update_finish_message);
        this.progressBar.setVisibility(View.GONE);
        this.percentView.setVisibility(View.GONE);
        showAction(R.string.app_update_install_action, activityCallback);
    }

    /**
     * The permission state uses the same title color as downloading and hides progress until a
     * later state changes it.
     */
    public final void showPermissionRequest(Runnable primaryAction) {
        TextView titleView = this.titleView;
        titleView.setText(R.string.app_update_permission_title);
        titleView.setTextColor(COLOR_AMBER);
        this.messageView.setText(R.string.app_update_permission_message);
        this.progressBar.setVisibility(View.GONE);
        this.percentView.setVisibility(View.GONE);
        showAction(R.string.app_update_permission_action, primaryAction);
    }
}
