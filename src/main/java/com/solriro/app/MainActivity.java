/*
 * Hosts the logged-in home screen, built wholly in code: a header with menu, refresh and an
 * unread-count bell, a pull-to-refresh scroll holding a notice ticker, the balance card, a service
 * grid and a banner area, a bottom navigation bar, and a side drawer created on demand. onCreate
 * leaves for the login screen when no session is stored; otherwise it builds the views, fills the
 * name from the session and posts MainUiTask kinds 7 and 1, while later resumes post kinds 6, 1
 * and 3. Core dashboard loads go through a single-thread executor tagged with an increasing
 * dashboardRequestId, other background work shares a cached pool, and onDestroy shuts both down.
 * The public methods that write results into views, such as renderServices, bindDashboard,
 * applyTheme and showNotice, must run on the main thread.
 */
package com.solriro.app;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.ScreenBackCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiClient;
import app.callbacks.DashboardLoadTask2;
import app.callbacks.DismissClickListener;
import app.callbacks.FourStrings;
import app.callbacks.ImageLoadTask;
import app.callbacks.MainNavClickListener;
import app.callbacks.MainRefreshListener;
import app.callbacks.MainUiTask;
import app.callbacks.MultiActionClickListener;
import app.core.DialogUi;
import app.session.SessionManager;

import com.solriro.app.base.ActivityHost;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home dashboard after login: name, wallet balance, hold balance, an info tile, an optional notice
 * ticker, the service tiles from the dashboard response, a bottom navigation bar and a side
 * drawer. The loading, parsing and navigation logic lives in the app.callbacks classes named
 * Main* and Dashboard*; this class builds the views in code and wires those tasks.
 */
public class MainActivity extends ActivityHost {

    /**
     * Dashboard loads run one at a time in order, so an older core load never lands after a newer
     * one; everything else (profile, unread count, logout, referral key) shares the second pool.
     */
    public final ExecutorService dashboardExecutor = Executors.newSingleThreadExecutor();
    /**
     * A cached pool creates threads on demand, so the profile, unread-count and photo loads
     * submitted here can run side by side instead of waiting on each other.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so work posted here runs on the UI thread; onDestroy removes every
     * pending post.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // One instance, because MainUiTask 0 re-posts exactly this runnable and hideNotice removes it.
    public final Runnable tickerRunnable = new MainUiTask(this, 0);

    public ApiClient apiClient;
    public SessionManager session;

    // Views the callbacks read or write.
    public View rootView;
    public ScrollView scrollView;
    public TextView nameText;
    public TextView balanceText;
    public TextView holdBalanceText;
    public TextView infoLabelText;
    public TextView infoValueText;
    public ImageView avatarView;
    /**
     * Hidden until showNotice receives non-empty text, and hidden again by hideNotice.
     */
    public View tickerContainer;
    public TextView tickerText;
    /**
     * Null whenever no marquee is running; stopTicker cancels it and clears the field, and
     * onDestroy cancels it too.
     */
    public ObjectAnimator tickerAnimator;
    /**
     * Both stay null until ensureDrawerViews builds the drawer; closeOverlay returns early while
     * they are null.
     */
    public View scrim;
    public View drawerPanel;
    /**
     * Dismissed in onDestroy alongside the load-error dialog.
     */
    public Dialog logoutDialog;
    public int holdTextColor;
    public int secondaryTextColor;

    /**
     * Only the response of the latest core load may touch the screen. The same id travels
     * DashboardLoadTask2, DashboardLoadTask, DashboardRefreshTask and the deferred response.
     */
    public int dashboardRequestId;
    /**
     * Once true, loadHome no longer shows the inline spinner, even for a non-silent load.
     */
    public boolean dashboardLoaded;

    // Profile, filled first from the core dashboard and then from auth/session.php.
    public String profileName = "";
    public String profilePhone = "";
    public String profileAccountType = "";
    public String profileStatus = "";
    public String profileCountry = "";
    public String profileCurrency = "";
    /**
     * Compared after trimming with loadedPhotoUrl, so the photo is fetched again only when this
     * value changes.
     */
    public String profilePhotoUrl = "";

    // Request-in-flight and double-launch guards; each is cleared by a MainUiTask kind.
    public boolean profileRequested;
    public boolean profileLoading;
    public boolean notificationsLoading;
    public boolean referralDeviceSent;
    public boolean referralOpened;
    /**
     * Set by openScreen; while it stays set, further openScreen calls return without opening
     * anything.
     */
    public boolean navBusy;
    public boolean drawerOpening;
    /**
     * runWhenReady waits for the drawer when either this or drawerOpening is set; closeOverlay
     * sets drawerOpening during its closing slide as well.
     */
    public boolean drawerOpen;
    public boolean profileOpening;
    public boolean contactOpening;
    public boolean supportOpening;
    public boolean infoOpening;
    public boolean referralOpening;
    public boolean loggingOut;

    // Views only this class uses.
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar loadingView;
    private LinearLayout servicesGrid;
    private LinearLayout deferredContainer;
    private LinearLayout headerBar;
    private LinearLayout balanceCard;
    private TextView unreadBadge;
    private TextView drawerNameText;
    private TextView drawerPhoneText;
    private TextView drawerRoleText;
    private Dialog loadErrorDialog;
    /**
     * The last photo URL handed to a fetch, set before the fetch starts, so a repeat call for the
     * same URL starts no second fetch and a late result for an older URL is dropped.
     */
    private String loadedPhotoUrl = "";
    /**
     * False until the first onResume, which is the one that directly follows onCreate.
     */
    private boolean resumedOnce;

    public static String countryForCurrency(String currency) {
        // Trims and upper-cases first, so ' myr ' and 'Rm' both give MY, while null becomes '' and
        // so BD.
        String code = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
        // Ringgit wallets price in Malaysia; every other wallet, including an unknown one, is
        // treated as Bangladesh.
        return "MYR".equals(code) || "RM".equals(code) ? "MY" : "BD";
    }

    public static String firstNonEmpty(String... values) {
        return MfsActivity.firstNonEmpty(values);
    }

    /**
     * Keys are tried in order: with {"title":"null","name":" Top up "} and keys title, name, the
     * literal null is passed over and 'Top up' is returned trimmed; a null object or no match
     * gives ''.
     */
    public static String firstString(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            // JSON null, blank text and the literal "null" are all skipped.
            if (!object.has(key) || object.isNull(key)) continue;
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    public static String formatAmount(double value, String currency) {
        // A null currency is passed on as '', so the shared formatter never receives null.
        return MfsActivity.formatAmount(value, currency == null ? "" : currency);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmptyValue(String value) {
        // isBlank runs first, so value.trim() is only reached for non-null text; 'NULL' and ' null
        // ' also count as empty.
        return isBlank(value) || "null".equalsIgnoreCase(value.trim());
    }

    /**
     * Matching is by substring and case-sensitive, so the key must already be upper-case and
     * non-null; 'EXCHANGE_RATE' and 'BANK_STATEMENT' match, 'rate' does not.
     */
    public static boolean isToolsKey(String key) {
        // Calculators, rate converters and statements all live on the tools screen.
        return key.contains("TOOL") || key.contains("CONVERT") || key.contains("CALCULAT")
                || key.contains("STATEMENT") || key.contains("RATE");
    }

    public static LinearLayout.LayoutParams marginParams(int bottomPx) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pixels, not dp: callers convert with dp() first.
        params.bottomMargin = bottomPx;
        return params;
    }

    /**
     * For example preferValue(' X ', 'Y') gives 'X', preferValue('  ', 'Y') gives 'Y' and
     * preferValue(null, null) gives ''.
     */
    public static String preferValue(String value, String fallback) {
        // A blank new value never overwrites what is already known.
        if (!isBlank(value)) return value.trim();
        return fallback == null ? "" : fallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both clients are created before the session check, since hasSession is read from
        // session.
        this.apiClient = new ApiClient(this);
        this.session = new SessionManager(this);
        // Without a stored session there is nothing to show: go back to login.
        if (!this.session.hasSession()) {
            // CLEAR_TOP drops any activities above an existing login screen in the task; finish
            // and return stop the rest of onCreate, so no view of this screen is ever built.
            startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        // Set before buildContent, because the balance card and the bottom bar read these colours
        // while their views are created.
        this.holdTextColor = Color.parseColor("#FFC870");
        this.secondaryTextColor = Color.parseColor("#A9BCD6");
        setContentView(buildContent());
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, 5));

        // Read from the session store first so the card shows a name before any network result; a
        // blank name shows the placeholder.
        this.profileName = this.session.getSecure("user_name");
        this.profilePhone = this.session.getSecure("user_phone");
        this.nameText.setText(isBlank(this.profileName) ? "Brightwave User" : this.profileName);

        // Posted rather than called, so they run after onCreate has returned; the main-thread
        // queue keeps their order, kind 7 before kind 1.
        this.handler.post(new MainUiTask(this, 7));
        this.handler.post(new MainUiTask(this, 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate, which already loads everything. Later resumes
        // (back from another screen) refresh balance, badge and profile quietly.
        if (this.resumedOnce) {
            this.handler.post(new MainUiTask(this, 6));
            this.handler.post(new MainUiTask(this, 1));
            this.handler.post(new MainUiTask(this, 3));
        }
        // Set after the check, so the first resume skips the refresh and every later resume runs
        // it.
        this.resumedOnce = true;
    }

    @Override
    public void onDestroy() {
        // Clearing pending posts first stops delayed work, such as the task posted by openScreen
        // or a drawer action delayed by runWhenReady, from running against a destroyed screen.
        this.handler.removeCallbacksAndMessages(null);
        if (this.tickerAnimator != null) this.tickerAnimator.cancel();
        DialogUi.dismissDialog(this.logoutDialog);
        DialogUi.dismissDialog(this.loadErrorDialog);
        // shutdownNow rejects new work on both executors and interrupts tasks still running.
        this.dashboardExecutor.shutdownNow();
        this.executor.shutdownNow();
        super.onDestroy();
    }

    private View buildContent() {
        // A FrameLayout root lets ensureDrawerViews later stack the scrim and drawer over the main
        // column.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#071530"));
        this.rootView = root;

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header: menu, title, refresh and the notification bell with its unread badge.
        this.headerBar = new LinearLayout(this);
        this.headerBar.setOrientation(LinearLayout.HORIZONTAL);
        this.headerBar.setGravity(Gravity.CENTER_VERTICAL);
        this.headerBar.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView menu = headerIcon("\u2630", "Open menu");
        // One mode can serve several views: the menu icon, the avatar and the bottom bar's More
        // cell all pass 2.
        menu.setOnClickListener(new MainNavClickListener(this, 2));
        this.headerBar.addView(menu, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = createText(19, Color.WHITE, "Brightwave", true);
        title.setPadding(dp(8), 0, 0, 0);
        this.headerBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView refresh = headerIcon("\u21BB", "Refresh");
        refresh.setOnClickListener(new MainNavClickListener(this, 0));
        this.headerBar.addView(refresh, new LinearLayout.LayoutParams(dp(44), dp(44)));
        FrameLayout bell = new FrameLayout(this);
        TextView bellIcon = headerIcon("\uD83D\uDD14", "Notifications");
        bell.addView(bellIcon, new FrameLayout.LayoutParams(dp(44), dp(44)));
        this.unreadBadge = createText(10, Color.WHITE, "", true);
        this.unreadBadge.setGravity(Gravity.CENTER);
        this.unreadBadge.setPadding(dp(4), 0, dp(4), 0);
        this.unreadBadge.setMinWidth(dp(18));
        this.unreadBadge.setBackground(roundedBackground(Color.parseColor("#FF5A5F"), dp(9), Color.TRANSPARENT, 0));
        this.unreadBadge.setVisibility(View.GONE);
        // TOP|END pins the badge to the upper end corner of the bell frame, over the icon.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(18), Gravity.TOP | Gravity.END);
        bell.addView(this.unreadBadge, badgeParams);
        // The listener sits on the frame, and neither the icon nor the badge has its own, so taps
        // on either reach it.
        bell.setOnClickListener(new MainNavClickListener(this, 10));
        this.headerBar.addView(bell, new LinearLayout.LayoutParams(dp(48), dp(48)));
        column.addView(this.headerBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.swipeRefresh = new SwipeRefreshLayout(this);
        this.swipeRefresh.setOnRefreshListener(new MainRefreshListener(this));
        this.scrollView = new ScrollView(this);
        // setFillViewport(true) stretches the content to at least the visible height, so short
        // content still fills the pull-to-refresh area.
        this.scrollView.setFillViewport(true);
        this.swipeRefresh.addView(this.scrollView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the scroll area everything between the header and the
        // bottom bar.
        column.addView(this.swipeRefresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(4), dp(16), dp(20));
        this.scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The ticker text is measured and animated by MainUiTask 0, so it must stay on one line
        // and be free to grow wider than its clipping container.
        FrameLayout ticker = new FrameLayout(this);
        ticker.setClipChildren(true);
        ticker.setPadding(0, dp(8), 0, dp(8));
        ticker.setBackground(roundedBackground(Color.parseColor("#12305C"), dp(12), Color.parseColor("#334E7FA8"), 1));
        this.tickerText = createText(13, Color.parseColor("#FFE29A"), "", false);
        this.tickerText.setSingleLine(true);
        this.tickerText.setPadding(dp(12), 0, dp(12), 0);
        ticker.addView(this.tickerText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        // Starts hidden; showNotice makes it visible only when a notice has text.
        ticker.setVisibility(View.GONE);
        this.tickerContainer = ticker;
        content.addView(ticker, marginParams(dp(12)));

        content.addView(buildBalanceCard(), marginParams(dp(16)));

        this.loadingView = new ProgressBar(this);
        this.loadingView.setIndeterminate(true);
        // Hidden at first; loadHome shows it and hideLoading hides it.
        this.loadingView.setVisibility(View.GONE);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingParams.bottomMargin = dp(12);
        content.addView(this.loadingView, loadingParams);

        content.addView(createText(16, Color.WHITE, "Services", true), marginParams(dp(10)));
        this.servicesGrid = new LinearLayout(this);
        this.servicesGrid.setOrientation(LinearLayout.VERTICAL);
        content.addView(this.servicesGrid, marginParams(dp(16)));

        this.deferredContainer = new LinearLayout(this);
        this.deferredContainer.setOrientation(LinearLayout.VERTICAL);
        // Hidden until setContentReady(true) runs with at least one banner card inside.
        this.deferredContainer.setVisibility(View.GONE);
        content.addView(this.deferredContainer, marginParams(0));

        column.addView(buildBottomNav(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        return root;
    }

    private View buildBalanceCard() {
        this.balanceCard = new LinearLayout(this);
        this.balanceCard.setOrientation(LinearLayout.VERTICAL);
        this.balanceCard.setPadding(dp(18), dp(18), dp(18), dp(18));
        this.balanceCard.setBackground(roundedBackground(Color.parseColor("#10284F"), dp(22), Color.parseColor("#334E7FA8"), 1));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        this.avatarView = new ImageView(this);
        this.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.avatarView.setBackground(roundedBackground(Color.parseColor("#1E3D6B"), dp(22), Color.TRANSPARENT, 0));
        // setClipToOutline clips the photo to the rounded background's outline, so a square bitmap
        // shows with rounded corners.
        this.avatarView.setClipToOutline(true);
        this.avatarView.setOnClickListener(new MainNavClickListener(this, 2));
        top.addView(this.avatarView, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout names = new LinearLayout(this);
        names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(12), 0, 0, 0);
        names.addView(createText(12, this.secondaryTextColor, "Welcome back", false));
        this.nameText = createText(17, Color.WHITE, "", true);
        this.nameText.setSingleLine(true);
        // One line with an end ellipsis keeps a long name from pushing the card taller.
        this.nameText.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(this.nameText);
        top.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        this.balanceCard.addView(top, marginParams(dp(16)));

        this.balanceCard.addView(createText(12, this.secondaryTextColor, "Wallet Balance", false));
        // The '--' placeholders stay until a dashboard result is written into these views.
        this.balanceText = createText(28, Color.WHITE, "--", true);
        // Tapping the balance re-reads it quietly.
        this.balanceText.setOnClickListener(new MainNavClickListener(this, 4));
        this.balanceCard.addView(this.balanceText, marginParams(dp(4)));
        this.holdBalanceText = createText(13, this.holdTextColor, "Hold Balance: --", false);
        this.balanceCard.addView(this.holdBalanceText, marginParams(dp(14)));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        this.infoLabelText = createText(12, this.secondaryTextColor, "Account Type", false);
        this.infoValueText = createText(14, Color.WHITE, "--", true);
        info.addView(this.infoLabelText);
        info.addView(this.infoValueText);
        bottom.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button addMoney = createButton("Add Money");
        addMoney.setOnClickListener(new MainNavClickListener(this, 7));
        // Wraps its width so the weighted info column on the left takes the remaining space.
        bottom.addView(addMoney, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)));
        this.balanceCard.addView(bottom, marginParams(0));
        return this.balanceCard;
    }

    private View buildBottomNav() {
        LinearLayout nav = new LinearLayout(this);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setBackgroundColor(Color.parseColor("#0C1F3F"));
        // Each row is glyph, label and MainNavClickListener mode as text; the mode goes through
        // Integer.parseInt, so the third column must stay a valid integer or building the bar
        // throws NumberFormatException.
        String[][] items = {
                {"\u2302", "Home", "6"},
                {"\uFF0B", "Add Money", "5"},
                {"\u25A3", "Scan QR", "8"},
                {"\u2630", "History", "9"},
                {"\u2026", "More", "2"},
        };
        for (String[] item : items) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            TextView icon = createText(18, Color.WHITE, item[0], false);
            icon.setGravity(Gravity.CENTER);
            TextView label = createText(11, this.secondaryTextColor, item[1], false);
            label.setGravity(Gravity.CENTER);
            cell.addView(icon);
            cell.addView(label);
            cell.setContentDescription(item[1]);
            cell.setOnClickListener(new MainNavClickListener(this, Integer.parseInt(item[2])));
            // Equal weights split the bar into five cells of the same width.
            nav.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        return nav;
    }

    private TextView headerIcon(String glyph, String description) {
        TextView icon = createText(20, Color.WHITE, glyph, false);
        icon.setGravity(Gravity.CENTER);
        icon.setContentDescription(description);
        return icon;
    }

    /**
     * setTextSize with a single argument takes scaled pixels, so sizes here follow the user's
     * font-size setting.
     */
    public final TextView createText(int sp, int color, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setText(text);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public final Button createButton(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setBackground(roundedBackground(Color.parseColor("#1F6FEB"), dp(18), Color.TRANSPARENT, 0));
        return button;
    }

    /**
     * The radius is used as given in pixels, while the stroke width is passed through dp(...)
     * here; a stroke width of 0 adds no border, as for the badge and plain buttons.
     */
    public final GradientDrawable roundedBackground(int fill, int radiusPx, int strokeColor, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radiusPx);
        if (strokeWidthDp > 0) drawable.setStroke(dp(strokeWidthDp), strokeColor);
        return drawable;
    }

    /**
     * Starts a core dashboard load. A silent load (quiet refresh on resume or a balance tap)
     * shows no spinner and no error, and does not fetch the deferred sections.
     */
    public final void loadHome(boolean silent) {
        // Pre-increment gives this load a fresh id, so a load still queued carries an older one:
        // two quick refreshes take ids 4 and 5, and afterwards only 5 equals dashboardRequestId.
        int requestId = ++this.dashboardRequestId;
        // The inline spinner appears only for a non-silent load before the first successful one;
        // later loads show no inline spinner.
        if (!silent && !this.dashboardLoaded && this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
        this.dashboardExecutor.execute(new DashboardLoadTask2(this, requestId, silent, 0));
    }

    public final void hideLoading() {
        if (this.loadingView != null) this.loadingView.setVisibility(View.GONE);
        setRefreshing(false);
    }

    public final void setRefreshing(boolean refreshing) {
        if (this.swipeRefresh != null) this.swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * The deferred sections (banners) are shown only when they loaded; a failed deferred load
     * leaves the core dashboard as it is.
     */
    public final void setContentReady(boolean ready) {
        if (this.deferredContainer == null) return;
        // Visible only when ready is true and at least one card exists; bindDashboard adds none
        // when every banner lacks both title and text.
        this.deferredContainer.setVisibility(ready && this.deferredContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Binds the deferred sections: the unread count and the banners. */
    public final void bindDashboard(JSONObject data) {
        // Only a response that includes the key changes the badge; without it the current count
        // stays.
        if (data.has("notification_count")) {
            updateUnreadCount(data.optInt("notification_count", 0));
        }
        // The old banners are removed before the null check, so a response without a banners array
        // also clears them.
        this.deferredContainer.removeAllViews();
        JSONArray banners = data.optJSONArray("banners");
        if (banners == null) return;
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.optJSONObject(i);
            if (banner == null) continue;
            String title = firstString(banner, "title", "headline");
            String text = firstString(banner, "subtitle", "text", "message", "description");
            // Entries that are not objects, or have neither a title nor a text, are skipped
            // without a card.
            if (title.isEmpty() && text.isEmpty()) continue;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.setBackground(roundedBackground(Color.parseColor("#12305C"), dp(18), Color.parseColor("#334E7FA8"), 1));
            if (!title.isEmpty()) card.addView(createText(15, Color.WHITE, title, true));
            if (!text.isEmpty()) card.addView(createText(13, this.secondaryTextColor, text, false));
            // A banner with a service key opens that service like its tile does.
            String key = firstString(banner, "action_key", "key", "action");
            if (!key.isEmpty()) {
                // The key is passed twice, in the two places where renderServices passes key and
                // type; the title falls back to the text when absent, and the last value is empty.
                card.setOnClickListener(new MultiActionClickListener(8, this, new FourStrings(key, key, title.isEmpty() ? text : title, "")));
            }
            this.deferredContainer.addView(card, marginParams(dp(12)));
        }
    }

    /** Optional colours from data.theme; anything missing or unparsable keeps the defaults. */
    public final void applyTheme(JSONObject theme) {
        if (theme == null) return;
        // Each colour is independent: a theme holding only 'accent' recolours the header and
        // leaves the background and card as they are.
        Integer background = parseColor(firstString(theme, "background_color", "background"));
        Integer card = parseColor(firstString(theme, "card_color", "primary_color", "primary"));
        Integer header = parseColor(firstString(theme, "header_color", "accent_color", "accent"));
        if (background != null) this.rootView.setBackgroundColor(background);
        // The card's drawable is replaced whole, so its radius and border are rebuilt with the
        // same values buildBalanceCard uses.
        if (card != null) this.balanceCard.setBackground(roundedBackground(card, dp(22), Color.parseColor("#334E7FA8"), 1));
        if (header != null) this.headerBar.setBackgroundColor(header);
    }

    private static Integer parseColor(String value) {
        // firstString never returns null, so only '' needs the early exit; Color.parseColor throws
        // IllegalArgumentException for unknown names or malformed hex, and null tells applyTheme
        // to keep the current colour.
        if (value.isEmpty()) return null;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Shows a load error with Retry; a previous error dialog is replaced, not stacked. */
    public final void showLoadError(String message) {
        // hideLoading runs before the finishing check, so the spinner and pull indicator stop even
        // when no dialog can be shown.
        hideLoading();
        if (isFinishing() || isDestroyed()) return;
        // Dismissing the old dialog first keeps a single error dialog on screen when several loads
        // fail in a row.
        DialogUi.dismissDialog(this.loadErrorDialog);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(dp(22), dp(22), dp(22), dp(22));
        shell.setBackground(roundedBackground(Color.parseColor("#10284F"), dp(24), Color.parseColor("#334E7FA8"), 1));
        TextView title = createText(19, Color.WHITE, "Unable to load", true);
        title.setGravity(Gravity.CENTER);
        shell.addView(title, marginParams(dp(10)));
        TextView text = createText(14, this.secondaryTextColor, message, false);
        text.setGravity(Gravity.CENTER);
        shell.addView(text, marginParams(dp(18)));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        Button close = createButton("Close");
        close.setBackground(roundedBackground(Color.parseColor("#241A2A35"), dp(18), Color.parseColor("#4E7FA8"), 1));
        close.setOnClickListener(new DismissClickListener(dialog, 7));
        Button retry = createButton("Retry");
        retry.setOnClickListener(new MultiActionClickListener(this, dialog, 7));
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, dp(50), 1f);
        closeParams.setMargins(0, 0, dp(7), 0);
        actions.addView(close, closeParams);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(0, dp(50), 1f);
        retryParams.setMargins(dp(7), 0, 0, 0);
        actions.addView(retry, retryParams);
        shell.addView(actions, marginParams(0));
        dialog.setContentView(shell);
        // Stored before show so a later call or onDestroy can dismiss this instance.
        this.loadErrorDialog = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            // The dialog takes 88 percent of the screen width or dp(420), whichever is smaller;
            // the transparent window background lets the rounded shell's corners show.
            params.width = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.88f), dp(420));
            window.setAttributes(params);
        }
    }

    public final void showNotice(JSONObject notice) {
        // An empty result from text, message, title and body hides any ticker already showing
        // instead of leaving old text.
        String text = firstString(notice, "text", "message", "title", "body");
        if (text.isEmpty()) {
            hideNotice();
            return;
        }
        // The old marquee is stopped and the text reset to its start position before the new
        // measurement is posted.
        stopTicker();
        this.tickerText.setText(text);
        this.tickerText.setTranslationX(0f);
        this.tickerContainer.setVisibility(View.VISIBLE);
        // MainUiTask 0 measures after layout and starts the marquee.
        this.tickerContainer.post(this.tickerRunnable);
    }

    public final void hideNotice() {
        stopTicker();
        this.tickerText.setText("");
        this.tickerContainer.setVisibility(View.GONE);
    }

    private void stopTicker() {
        // Removing the queued runnable first stops a pending measurement from starting a new
        // animator after the stop.
        this.tickerContainer.removeCallbacks(this.tickerRunnable);
        if (this.tickerAnimator != null) {
            this.tickerAnimator.cancel();
            this.tickerAnimator = null;
        }
    }

    /**
     * One tile per service, three to a row. The tile's key decides the screen it opens
     * (MultiActionClickListener kind 8): FourStrings holds actionKey, type name, title and icon.
     */
    public final void renderServices(JSONArray services, String accountType) {
        this.servicesGrid.removeAllViews();
        // Null or empty input shows the message; an array whose entries are all skipped leaves the
        // grid empty without it.
        if (services == null || services.length() == 0) {
            this.servicesGrid.addView(createText(13, this.secondaryTextColor, "No services are available for this account yet.", false));
            return;
        }
        LinearLayout row = null;
        int column = 0;
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.optJSONObject(i);
            if (service == null) continue;
            String title = firstString(service, "title", "name", "label");
            // Upper-casing makes 'topup' and 'TopUp' the same key.
            String key = firstString(service, "action_key", "key", "action").toUpperCase(Locale.US);
            String type = firstString(service, "type", "service_type");
            // A tile needs a title plus a key or a type; anything else is skipped without taking a
            // grid column.
            if (title.isEmpty() || (key.isEmpty() && type.isEmpty())) continue;
            // A new row starts with the first kept tile and after every third: seven valid
            // services give rows of 3, 3 and 1, and the last row is padded with two fillers.
            if (row == null || column == 3) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                this.servicesGrid.addView(row, marginParams(dp(10)));
                column = 0;
            }
            View tile = createServiceTile(title);
            tile.setOnClickListener(new MultiActionClickListener(8, this, new FourStrings(key, type, title, firstString(service, "icon"))));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(96), 1f);
            // Outer edges get no margin and inner edges get dp(5), so every gap between neighbours
            // is the same and the outer tiles line up with the content edges.
            params.setMargins(column == 0 ? 0 : dp(5), 0, column == 2 ? 0 : dp(5), 0);
            row.addView(tile, params);
            column++;
        }
        // Pads the last row so its tiles keep the same width as the others.
        while (row != null && column > 0 && column < 3) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(96), 1f);
            // Fillers copy the margins of the column they stand in for, so the last row's real
            // tiles match the widths above them.
            params.setMargins(dp(5), 0, column == 2 ? 0 : dp(5), 0);
            row.addView(new View(this), params);
            column++;
        }
    }

    /**
     * title must be non-empty because its first character becomes the badge; renderServices
     * guarantees that by skipping untitled entries.
     */
    private View createServiceTile(String title) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6), dp(8), dp(6), dp(8));
        tile.setBackground(roundedBackground(Color.parseColor("#10284F"), dp(18), Color.parseColor("#334E7FA8"), 1));
        // No per-service artwork: the initial in a coloured circle marks the tile.
        TextView badge = createText(16, Color.WHITE, title.substring(0, 1).toUpperCase(Locale.US), true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(roundedBackground(Color.parseColor("#1F6FEB"), dp(20), Color.TRANSPARENT, 0));
        tile.addView(badge, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView label = createText(12, Color.WHITE, title, false);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(0, dp(6), 0, 0);
        tile.addView(label);
        tile.setContentDescription(title);
        return tile;
    }

    /** Dashboard name, drawer header and profile photo from the profile fields. */
    public final void updateProfileViews() {
        // A blank profile name leaves whatever the card already shows.
        if (!isBlank(this.profileName)) this.nameText.setText(this.profileName);
        updateHeader();
        String url = this.profilePhotoUrl == null ? "" : this.profilePhotoUrl.trim();
        // The photo is fetched once per URL; ImageLoadTask 1 hands it to showProfilePhoto.
        if (!url.isEmpty() && !url.equals(this.loadedPhotoUrl)) {
            // Recorded before the fetch, so another call with the same URL while the fetch is in
            // flight does not start a second one.
            this.loadedPhotoUrl = url;
            this.executor.execute(new ImageLoadTask(this, url, 1));
        }
    }

    /** Applies a fetched profile photo unless the profile has moved on to another URL. */
    public final void showProfilePhoto(android.graphics.Bitmap bitmap, String url) {
        // A result is dropped if the bitmap is null, the activity is destroyed, or loadedPhotoUrl
        // has since moved to a newer URL.
        if (bitmap == null || isDestroyed() || !url.equals(this.loadedPhotoUrl)) return;
        this.avatarView.setImageBitmap(bitmap);
    }

    public final void updateHeader() {
        // The drawer text views exist only after ensureDrawerViews, so this does nothing before
        // the drawer is first built.
        if (this.drawerNameText == null) return;
        this.drawerNameText.setText(isBlank(this.profileName) ? "Brightwave User" : this.profileName);
        this.drawerPhoneText.setText(isBlank(this.profilePhone) ? "" : this.profilePhone);
        String role = isBlank(this.profileAccountType) ? "" : this.profileAccountType.trim().toUpperCase(Locale.US);
        String status = isBlank(this.profileStatus) ? "" : this.profileStatus.trim().toUpperCase(Locale.US);
        // Role and status are joined with a middle dot: 'personal' and 'active' give 'PERSONAL ·
        // ACTIVE'; if only one is present it stands alone, and neither gives an empty line.
        this.drawerRoleText.setText(role.isEmpty() ? status : (status.isEmpty() ? role : role + " \u00B7 " + status));
    }

    public final void updateUnreadCount(int count) {
        if (this.unreadBadge == null) return;
        // Zero and negative counts both hide the badge rather than showing 0.
        if (count <= 0) {
            this.unreadBadge.setVisibility(View.GONE);
            return;
        }
        // Counts above 99 are capped in text: 150 shows as '99+'.
        this.unreadBadge.setText(count > 99 ? "99+" : String.valueOf(count));
        this.unreadBadge.setVisibility(View.VISIBLE);
    }

    public final void refreshUnreadBadge() {
        // The guard stops overlapping requests and skips the call entirely once no session is
        // stored.
        if (this.notificationsLoading || this.session == null || !this.session.hasSession()) return;
        // Cleared by MainActivityUpdater 0 on a result, or MainUiTask 10 on a failure.
        this.notificationsLoading = true;
        this.executor.execute(new MainUiTask(this, 8));
    }

    public final void refreshSessionStatus() {
        if (this.profileLoading || this.session == null || !this.session.hasSession()) return;
        // Cleared by MainActivityUpdater 1 on a result, or MainUiTask 22 on a failure.
        this.profileLoading = true;
        this.executor.execute(new MainUiTask(this, 19));
    }

    /** Opens a screen once per tap burst; MainUiTask 16 re-enables navigation 700 ms later. */
    public final void openScreen(Class<?> screen) {
        if (this.navBusy) return;
        this.navBusy = true;
        startActivity(new Intent(this, screen));
        // The delayed task goes through the handler, so onDestroy's removal of pending posts
        // cancels it too.
        this.handler.postDelayed(new MainUiTask(this, 16), 700L);
    }

    public final void openProfile() {
        openScreen(ProfileActivity.class);
    }

    /** The header bell (nav mode 10). */
    public final void onExtraNavClick() {
        openScreen(NotificationCenterActivity.class);
    }

    /** Runs the action at once, or after the drawer has slid shut when it is open. */
    public final void runWhenReady(Runnable action) {
        // Both flags count, so a tap during a slide also waits; the 230 ms delay outlasts the 200
        // ms closing slide, so the action runs once the panel is off screen.
        if (this.drawerOpen || this.drawerOpening) {
            closeOverlay();
            this.handler.postDelayed(action, 230L);
        } else {
            action.run();
        }
    }

    /** Slides the drawer out and fades the scrim; MainUiTask 13 hides the scrim at the end. */
    public final void closeOverlay() {
        // Does nothing when the drawer was never built or the scrim is already hidden.
        if (this.scrim == null || this.drawerPanel == null || this.scrim.getVisibility() != View.VISIBLE) return;
        this.drawerOpening = true;
        // Running animations are cancelled first so a close can interrupt an opening slide without
        // the two fighting over alpha and translation.
        this.drawerPanel.animate().cancel();
        this.scrim.animate().cancel();
        this.scrim.animate().alpha(0f).setDuration(180).start();
        // Slides left by the panel's own width, back to the off-screen position set in
        // ensureDrawerViews.
        this.drawerPanel.animate().translationX(-this.drawerPanel.getLayoutParams().width).setDuration(200)
                .withEndAction(new MainUiTask(this, 13)).start();
    }

    /** Builds the scrim and drawer panel the first time the drawer opens. */
    public final void ensureDrawerViews() {
        // Must run only once: every call adds another scrim and panel to the root and replaces the
        // drawer fields.
        FrameLayout root = (FrameLayout) this.rootView;
        View scrimView = new View(this);
        scrimView.setBackgroundColor(Color.parseColor("#99000000"));
        scrimView.setVisibility(View.GONE);
        scrimView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        scrimView.setContentDescription("Close menu");
        // A tap outside the drawer closes it and re-reads the unread count.
        scrimView.setOnClickListener(new MainNavClickListener(this, 1));
        // FrameLayout draws later children on top, so the scrim covers the column and the panel,
        // added after it, covers the scrim.
        root.addView(scrimView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.scrim = scrimView;

        // The panel is dp(300) wide or 82 percent of the screen width, whichever is smaller.
        int width = Math.min(dp(300), (int) (getResources().getDisplayMetrics().widthPixels * 0.82f));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#0C1F3F"));
        panel.setPadding(dp(20), dp(28), dp(20), dp(20));
        // A clickable panel consumes taps inside it, so they do not fall through to the scrim and
        // close the drawer.
        panel.setClickable(true);
        panel.setTranslationX(-width);

        this.drawerNameText = createText(18, Color.WHITE, "", true);
        this.drawerPhoneText = createText(13, this.secondaryTextColor, "", false);
        this.drawerRoleText = createText(12, this.holdTextColor, "", false);
        panel.addView(this.drawerNameText, marginParams(dp(4)));
        panel.addView(this.drawerPhoneText, marginParams(dp(4)));
        panel.addView(this.drawerRoleText, marginParams(dp(22)));

        addDrawerItem(panel, "Profile & Security", new MainUiTask(this, 2));
        // The Notifications row runs onExtraNavClick as a method reference, while the other rows
        // run MainUiTask kinds.
        addDrawerItem(panel, "Notifications", this::onExtraNavClick);
        addDrawerItem(panel, "Contact Us", new MainUiTask(this, 4));
        addDrawerItem(panel, "Support Requests", new MainUiTask(this, 5));
        TextView logout = drawerRow("Logout");
        logout.setTextColor(Color.parseColor("#FF8B8B"));
        // Logout uses the navigation listener directly instead of the drawer-row listener the
        // other items get.
        logout.setOnClickListener(new MainNavClickListener(this, 3));
        panel.addView(logout, marginParams(0));

        root.addView(panel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        this.drawerPanel = panel;
        // Fills the new header at once with the profile already known.
        updateHeader();
    }

    private void addDrawerItem(LinearLayout panel, String title, Runnable action) {
        TextView row = drawerRow(title);
        // The drawer closes first, then the action runs (MultiActionClickListener kind 6).
        row.setOnClickListener(new MultiActionClickListener(6, this, action));
        panel.addView(row, marginParams(0));
    }

    private TextView drawerRow(String title) {
        TextView row = createText(15, Color.WHITE, title, false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The minimum height keeps each row a comfortable touch target however short its text.
        row.setMinHeight(dp(50));
        row.setPadding(0, dp(4), 0, dp(4));
        return row;
    }
}
