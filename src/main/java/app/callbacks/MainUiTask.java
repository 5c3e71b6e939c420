/*
 * Runs one of many small MainActivity jobs selected by kind. Kinds 2, 4 and 5 open another screen
 * once and schedule a reset of their opening flag 700 ms later (kinds 17, 15 and 9). Kinds 8, 19
 * and 23 make blocking API calls and return results through runOnUiThread. Kind 0 sizes and
 * animates the scrolling ticker, and kind 18 builds the logout confirmation dialog. The default
 * branch, reached by kind 26 after logout, clears cached profile data and returns to login; most
 * other kinds just reset MainActivity flags.
 */
package app.callbacks;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.ProfileActivity;

import app.api.ApiResponse;
import app.core.DialogUi;
import app.core.SupportPush;

import org.json.JSONObject;

public final class MainUiTask implements Runnable {
    /**
     * Values outside 0-25 all take the default branch, which ends the session.
     */
    public final int kind;
    public final MainActivity activity;

    public MainUiTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Runnable tickerRunnable = activity.tickerRunnable;
                View tickerContainer = activity.tickerContainer;
                // Runs only when the ticker is visible and has text; otherwise it returns without
                // rescheduling itself.
                if (tickerContainer != null && activity.tickerText != null && tickerContainer.getVisibility() == View.VISIBLE && activity.tickerText.getText().length() != 0) {
                    int viewWidth = activity.tickerContainer.getWidth();
                    // Text width plus horizontal padding, rounded up; this is the width the
                    // TextView is given below.
                    int paint = (int) Math.ceil(activity.tickerText.getPaint().measureText(activity.tickerText.getText().toString()));
                    int paddingLeft = activity.tickerText.getPaddingLeft();
                    int paddingRight = activity.tickerText.getPaddingRight();
                    paint += paddingLeft + paddingRight;
                    // A zero width means layout has not happened yet, so the same runnable retries
                    // in 100 ms.
                    if (viewWidth <= 0 || paint <= 0) {
                        activity.tickerContainer.postDelayed(tickerRunnable, 100);
                    } else {
                        ViewGroup.LayoutParams layoutParams = activity.tickerText.getLayoutParams();
                        // After a resize the runnable is re-posted so it measures again once the
                        // new width is laid out. The animation starts only on a pass where the
                        // width already matches.
                        if (layoutParams.width != paint) {
                            layoutParams.width = paint;
                            activity.tickerText.setLayoutParams(layoutParams);
                            activity.tickerContainer.post(tickerRunnable);
                        } else {
                            // The text starts with its right edge at the container's right edge
                            // (or at 0 if it is wider than the container) and scrolls until it is
                            // fully off the left side, at -width.
                            float max = Math.max(0.0f, (float) (viewWidth - paint));
                            paint = -paint;
                            // Scroll at roughly 34 dp per second, never faster than one pass per 4 seconds.
                            long duration = Math.max(4000L, Math.round(((max - ((float) paint)) / activity.getResources().getDisplayMetrics().density / 34.0f) * 1000.0f));
                            // Example: container 1080 px, text 600 px, density 3. Start 480, end
                            // -600, distance 1080 px = 360 dp; 360 / 34 × 1000 rounds to 10588 ms,
                            // above the 4000 ms floor.
                            activity.tickerText.setTranslationX(max);
                            activity.tickerAnimator = ObjectAnimator.ofFloat(activity.tickerText, View.TRANSLATION_X, new float[]{max, (float) paint});
                            activity.tickerAnimator.setDuration(duration);
                            activity.tickerAnimator.setInterpolator(new LinearInterpolator());
                            activity.tickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
                            activity.tickerAnimator.setRepeatMode(ValueAnimator.RESTART);
                            activity.tickerAnimator.start();
                        }
                    }
                }
                return;
            }
            case 1: {
                activity.refreshUnreadBadge();
                return;
            }
            case 2:
                // profileOpening stops repeat taps from starting ProfileActivity twice; kind 17
                // clears it 700 ms later.
                if (!activity.profileOpening) {
                    activity.profileOpening = true;
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("com.solriro.app.extra.OPEN_SECURITY", true);
                    activity.startActivity(intent);
                    activity.handler.postDelayed(new MainUiTask(activity, 17), 700L);
                }
                return;
            case 3: {
                activity.refreshSessionStatus();
                return;
            }
            case 4:
                // Same one-shot guard for the contact screen, released by kind 15.
                if (!activity.contactOpening) {
                    activity.contactOpening = true;
                    activity.startActivity(new Intent(activity, ContactUsActivity.class));
                    activity.handler.postDelayed(new MainUiTask(activity, 15), 700L);
                }
                return;
            case 5:
                // Same guard for opening support requests, released by kind 9.
                if (!activity.supportOpening) {
                    activity.supportOpening = true;
                    Intent intent2 = new Intent(activity, ContactUsActivity.class);
                    intent2.putExtra("com.solriro.app.extra.OPEN_SUPPORT_REQUESTS", true);
                    activity.startActivity(intent2);
                    activity.handler.postDelayed(new MainUiTask(activity, 9), 700L);
                }
                return;
            case 6: {
                activity.loadHome(true);
                return;
            }
            case 7: {
                activity.loadHome(false);
                return;
            }
            case 8: {
                ApiResponse response;
                try {
                    // Blocking GET, so this kind has to run off the UI thread; on failure kind 10
                    // clears notificationsLoading on the UI thread.
                    response = activity.apiClient.get("notifications/unread_count.php");
                    activity.runOnUiThread(new MainActivityUpdater(activity, response, 0));
                } catch (Exception unused) {
                    activity.runOnUiThread(new MainUiTask(activity, 10));
                }
                return;
            }
            case 9:
                activity.supportOpening = false;
                return;
            case 10:
                activity.notificationsLoading = false;
                return;
            case 11:
                activity.profileLoading = false;
                return;
            case 12:
                activity.drawerOpening = false;
                activity.drawerOpen = true;
                return;
            case 13:
                // Hides the scrim and removes it and its children from accessibility before
                // recording the drawer as closed.
                activity.scrim.setVisibility(View.GONE);
                activity.scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                activity.drawerOpen = false;
                activity.drawerOpening = false;
                return;
            case 14:
                activity.notificationsLoading = false;
                return;
            case 15:
                activity.contactOpening = false;
                return;
            case 16:
                activity.navBusy = false;
                return;
            case 17:
                activity.profileOpening = false;
                return;
            case 18: {
                MainActivity mainActivity = activity;
                // Ignored while a logout is already running. Any earlier dialog is dismissed
                // first, so logoutDialog only ever holds the newest one.
                if (!mainActivity.loggingOut) {
                    DialogUi.dismissDialog(mainActivity.logoutDialog);
                    Dialog dialog = new Dialog(mainActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    LinearLayout shell = new LinearLayout(mainActivity);
                    shell.setOrientation(LinearLayout.VERTICAL);
                    shell.setGravity(Gravity.CENTER_HORIZONTAL);
                    shell.setPadding(mainActivity.dp(22), mainActivity.dp(22), mainActivity.dp(22), mainActivity.dp(22));
                    shell.setBackground(mainActivity.roundedBackground(Color.parseColor("#10284F"), mainActivity.dp(24), Color.parseColor("#334E7FA8"), 1));
                    TextView title = mainActivity.createText(21, -1, "Logout?", true);
                    title.setGravity(Gravity.CENTER);
                    shell.addView(title, MainActivity.marginParams(mainActivity.dp(12)));
                    TextView message = mainActivity.createText(14, mainActivity.secondaryTextColor, "You will need to sign in again to access your account.", false);
                    message.setGravity(Gravity.CENTER);
                    message.setLineSpacing((float) mainActivity.dp(2), 1.0f);
                    shell.addView(message, MainActivity.marginParams(mainActivity.dp(18)));
                    LinearLayout actions = new LinearLayout(mainActivity);
                    actions.setOrientation(LinearLayout.HORIZONTAL);
                    View cancel = mainActivity.createButton("Cancel");
                    Button confirm = mainActivity.createButton("Logout");
                    confirm.setTextColor(Color.parseColor("#FF8B8B"));
                    confirm.setBackground(mainActivity.roundedBackground(Color.parseColor("#241A2A35"), mainActivity.dp(18), Color.parseColor("#FF8B8B"), 1));
                    cancel.setOnClickListener(new DismissClickListener(dialog, 8));
                    confirm.setOnClickListener(new ClickDispatcher(mainActivity, dialog, cancel, confirm, 1));
                    // Both buttons have width 0 and weight 1, so they split the row equally, with
                    // 7 dp inner margins giving a 14 dp gap.
                    ViewGroup.MarginLayoutParams cancelParams = new LinearLayout.LayoutParams(0, mainActivity.dp(54), 1.0f);
                    cancelParams.setMargins(0, 0, mainActivity.dp(7), 0);
                    actions.addView(cancel, cancelParams);
                    ViewGroup.MarginLayoutParams confirmParams = new LinearLayout.LayoutParams(0, mainActivity.dp(54), 1.0f);
                    confirmParams.setMargins(mainActivity.dp(7), 0, 0, 0);
                    actions.addView(confirm, confirmParams);
                    shell.addView(actions, MainActivity.marginParams(0));
                    dialog.setContentView(shell);
                    mainActivity.logoutDialog = dialog;
                    // Window attributes are adjusted after show(), on the shown dialog's window.
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // A transparent window background (colour 0) leaves only the shell's
                        // rounded background visible, and the 0.82 dim darkens the screen behind.
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(window.getAttributes());
                        // Width is 88% of the screen capped at dp(420); a 1080-px-wide screen
                        // gives 950 px unless dp(420) is smaller.
                        params.width = Math.min((int) (((float) mainActivity.getResources().getDisplayMetrics().widthPixels) * 0.88f), mainActivity.dp(420));
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.dimAmount = 0.82f;
                        window.setAttributes(params);
                    }
                }
                return;
            }
            case 19: {
                try {
                    // Blocking session check. On failure kind 22 clears profileLoading.
                    ApiResponse response2 = activity.apiClient.get("auth/session.php");
                    activity.runOnUiThread(new MainActivityUpdater(activity, response2, 1));
                } catch (Exception unused2) {
                    activity.runOnUiThread(new MainUiTask(activity, 22));
                }
                return;
            }
            case 20: {
                activity.refreshUnreadBadge();
                return;
            }
            case 21: {
                Intent intent4 = new Intent(activity, LoginActivity.class);
                intent4.putExtra("com.solriro.app.EXTRA_MESSAGE", "This account type is not allowed in this app.");
                // Reuses an existing LoginActivity by clearing activities above it and carries the
                // message extra; this activity finishes so it cannot be returned to.
                intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent4);
                activity.finish();
                return;
            }
            case 22:
                activity.profileLoading = false;
                return;
            case 23: {
                try {
                    SupportPush.syncSupportToken(activity);
                    // Failures in token sync or the logout call are swallowed, so kind 26 always
                    // runs and local logout happens even without a network.
                    activity.apiClient.post("auth/logout.php", new JSONObject(), 15000);
                } catch (Exception unused3) {
                }
                activity.runOnUiThread(new MainUiTask(activity, 26));
                return;
            }
            case 24:
                activity.infoOpening = false;
                return;
            case 25:
                activity.referralOpening = false;
                return;
            default: {
                // Clears ProfileActivity's static profile and photo cache so no cached profile
                // survives the logout, then locks the session.
                ProfileActivity.cachedProfile = null;
                ProfileActivity.cachedProfileAt = 0L;
                ProfileActivity.cachedProfileKey = "";
                ProfileActivity.cachedPhotoBitmap = null;
                activity.session.lockSession();
                Intent intent3 = new Intent(activity, LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the whole task, so back navigation
                // cannot reach any screen of the old session.
                intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent3);
                activity.finish();
                return;
            }
        }
    }
}
