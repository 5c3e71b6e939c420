/*
 * Routes taps on the main screen's navigation controls by mode. Some modes reload home or open
 * other screens, mode 6 scrolls to the top, and modes 1 and 3 queue tasks through runWhenReady.
 * Mode 2 opens the side drawer. It hides the keyboard, refreshes the header from secure session
 * values, may start a background profile fetch, and slides the panel in. The drawerOpening flag
 * blocks a second open while the slide is running.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.HistoryActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.QrTransferActivity;

import app.session.SessionManager;

public final class MainNavClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainNavClickListener(MainActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity a = activity;
        switch (mode) {
            case 0:
                a.loadHome(false);
                return;
            case 1:
                a.runWhenReady(new MainUiTask(a, 20));
                return;
            case 2:
                // A tap while navigation is busy or the drawer is still sliding in does nothing.
                if (!a.navBusy && !a.drawerOpening) {
                    // The drawer views are created on first use if either one is missing.
                    if (a.scrim == null || a.drawerPanel == null) a.ensureDrawerViews();
                    View focused = a.getCurrentFocus();
                    if (focused != null) {
                        // The soft keyboard is hidden first, so it does not cover the drawer.
                        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                    SessionManager sm = a.session;
                    // A missing session gives empty strings, which the blank checks below skip.
                    String dn = sm == null ? "" : sm.getSecure("user_name");
                    SessionManager sm2 = a.session;
                    String dp = sm2 == null ? "" : sm2.getSecure("user_phone");
                    // Only non-blank stored values replace the profile fields, so blank storage
                    // never erases a known name or phone.
                    if (!MainActivity.isBlank(dn)) a.profileName  = dn;
                    if (!MainActivity.isBlank(dp)) a.profilePhone = dp;
                    a.updateHeader();
                    // A fetch starts only if none is running or already requested, a session
                    // exists, and the name or phone is still blank after the refresh above.
                    if (!a.profileRequested && !a.profileLoading && a.session != null) {
                        SessionManager sm3 = a.session;
                        if (sm3 != null && sm3.hasSession() && (MainActivity.isBlank(a.profileName) || MainActivity.isBlank(a.profilePhone))) {
                            // Both flags are set before the task is queued, so a repeated tap
                            // before the fetch ends does not queue a second one.
                            a.profileLoading  = true;
                            a.profileRequested = true;
                            a.executor.execute(new MainUiTask(a, 19));
                        }
                    }
                    // Slide the drawer panel in from the left while fading in the scrim.
                    int dw = a.drawerPanel.getLayoutParams().width;
                    // Set until the slide ends (MainUiTask 12), which blocks re-entry at the check above.
                    a.drawerOpening = true;
                    a.scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    a.scrim.setVisibility(View.VISIBLE);
                    a.scrim.setAlpha(0f);
                    // The panel starts one full panel width off-screen. For a 300px width it goes
                    // from -300 to 0 over 220ms while the scrim fades from 0 to 1 over 180ms.
                    a.drawerPanel.setTranslationX(-dw);
                    a.scrim.animate().alpha(1f).setDuration(180).start();
                    a.drawerPanel.animate().translationX(0f).setDuration(220).withEndAction(new MainUiTask(a, 12)).start();
                }
                return;
            case 3:
                a.runWhenReady(new MainUiTask(a, 18));
                return;
            case 4:
                a.loadHome(true);
                return;
            case 5:
                a.openScreen(AddMoneyActivity.class);
                return;
            case 6:
                // Scrolls the main content back to the top.
                a.scrollView.smoothScrollTo(0, 0);
                return;
            case 7:
                a.openScreen(AddMoneyActivity.class);
                return;
            case 8:
                a.openScreen(QrTransferActivity.class);
                return;
            case 9:
                a.openScreen(HistoryActivity.class);
                return;
            default:
                // Any mode above 9 goes to this handler.
                a.onExtraNavClick();
        }
    }
}
