/*
 * Builds the Refer & Earn screen in code as one scrolling column inside a pull-to-refresh wrapper,
 * and runs its network work on a single-thread executor. onCreate creates the API client and
 * session store, builds every view, fills the claim field from an intent extra and starts the
 * first load with device verification. loadReferralData and loadMore set their busy flags before
 * queuing tasks that receive this activity, so the public flags, cursor fields and views are state
 * shared with those tasks. updateClaimState reflects a claim's progress and reloads the overview
 * once a code is accepted. Static helpers normalise codes, format amounts and screen server
 * messages before display.
 */
package com.solriro.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ApiClient;
import app.callbacks.CallbackDispatcher;
import app.callbacks.MultiActionClickListener;
import app.callbacks.ReferralClickListener;
import app.callbacks.ReferralHistoryTask;
import app.callbacks.ReferralLoader;
import app.core.DialogUi;
import app.session.SessionManager;
import com.solriro.app.base.ActivityHost;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Refer & Earn. It shows the user's own referral code (copy and share), the programme for the
 * account's country (a one-time BDT reward in BD, commission tiers in MY), totals, a status line,
 * a panel to claim someone else's code, the rules and a paged reward history. The overview is
 * rendered by TaskRunnable 2 and each history page by ActivityTask; this class builds the page
 * and holds what they fill.
 */
public class ReferralActivity extends ActivityHost {

    /** One thread: overview, history pages and claims run in the order they were queued. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate before any load is queued, so a task started from onCreate already finds
     * it set.
     */
    public ApiClient rewardStore;
    public SessionManager sessionPrefs;

    /** The user's own normalised code, and the share link that goes with it. */
    public String pendingCode = "";
    public String pendingNote = "";
    /**
     * Set at the start of loadReferralData and not cleared in this class; while it is true,
     * further calls return without queuing anything.
     */
    public boolean isFetching;
    /** A claim is in flight. */
    public boolean isDisabled;
    /**
     * Guards loadMore the same way; hasMore only gates appends, so loadMore(true) returns at once
     * when it is false, while a first-page load is still allowed.
     */
    public boolean isLoadingMore;
    public boolean hasMore;
    /** Open state of the rules panel. */
    public boolean historyLoaded;
    /** Double-tap guard of the notifications button; UiTask 12 clears it. */
    public boolean isReady;
    /** History cursor: the next_before time and id of the last page. */
    public long nextPage;
    /**
     * Sent with nextPage only on an append; a first-page request sends 0 and "" in their place.
     */
    public String nextCursor = "";
    public final ArrayList<JSONObject> historyList = new ArrayList<>();

    /**
     * Every view field below is assigned in buildContent, which runs inside onCreate before the
     * first task is queued, so callbacks that read them after setContentView find them set.
     */
    public SwipeRefreshLayout refreshLayout;
    public Dialog loadingDialog;
    public EditText codeInput;
    public Button claimButton;
    public Button seeMoreButton;
    public LinearLayout historyContainer;
    public LinearLayout rulesContainer;
    public View claimPanel;
    public View devicePanel;
    public View copyButton;
    public View shareButton;
    public TextView totalEarnedText;
    public TextView peopleCountText;
    public TextView rewardedCountText;
    public TextView codeText;
    public TextView historyCurrencyText;
    public TextView programTitleText;
    public TextView programSubtitleText;
    public TextView rulesHintText;
    public TextView rulesTitleText;
    public TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rewardStore = new ApiClient(this);
        sessionPrefs = new SessionManager(this);
        // buildContent assigns all view fields, so it must come before codeInput is filled and
        // before the first load, which touches refreshLayout or loadingDialog.
        setContentView(buildContent());
        // After sign-up, MainActivity passes the code the user arrived with, ready to claim.
        String referralCode = getIntent() == null ? null : getIntent().getStringExtra("com.solriro.app.extra.REFERRAL_CODE");
        // A blank or whitespace-only extra is ignored; any other value is normalised, so " ab-12 "
        // shows as "AB12", and the 24-character filter on codeInput also applies to text set this
        // way.
        if (referralCode != null && !referralCode.trim().isEmpty()) {
            codeInput.setText(normalizeCode(referralCode));
        }
        // The first load also verifies this phone for referral rewards.
        loadReferralData(false, true);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed and dropped first; shutdownNow then discards queued tasks and
        // interrupts the running one, so no queued history page or claim starts after the screen
        // is gone.
        DialogUi.dismissDialog(loadingDialog);
        loadingDialog = null;
        executor.shutdownNow();
        super.onDestroy();
    }

    private View buildContent() {
        refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setBackgroundColor(Color.parseColor("#07172F"));
        refreshLayout.setOnRefreshListener(new CallbackDispatcher(0, this));
        // The ScrollView is the refresh layout's single child, which lets the pull gesture start
        // only when the content is scrolled to the top.
        ScrollView scroll = new ScrollView(this);
        // Stretches the column to the full screen height when its content is shorter than the
        // screen.
        scroll.setFillViewport(true);
        refreshLayout.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding goes through dp(), so it scales with screen density; the larger bottom value
        // leaves space under the See more button.
        content.setPadding(dp(18), dp(16), dp(18), dp(28));
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = createIconButton(android.R.drawable.ic_menu_revert, "Back");
        back.setOnClickListener(new ReferralClickListener(this, 1));
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = createText(20, Color.WHITE, "Refer & Earn", true);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title all the space between the two 44dp buttons, so it
        // stays centred between them.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageButton notifications = createIconButton(android.R.drawable.ic_popup_reminder, "Notifications");
        notifications.setOnClickListener(new MultiActionClickListener(12, this, notifications));
        header.addView(notifications, new LinearLayout.LayoutParams(dp(44), dp(44)));
        content.addView(header, marginParams(dp(16)));

        // Programme and own code.
        LinearLayout hero = createCard();
        programTitleText = createText(19, Color.WHITE, "Invite friends and earn", true);
        hero.addView(programTitleText, marginParams(dp(4)));
        programSubtitleText = createText(13, getColor(R.color.zpay_text_muted), "", false);
        hero.addView(programSubtitleText, marginParams(dp(14)));
        hero.addView(createText(12, getColor(R.color.zpay_text_muted), "Your referral code", false), marginParams(dp(4)));
        codeText = createText(24, getColor(R.color.zpay_green), "...", true);
        codeText.setLetterSpacing(0.12f);
        hero.addView(codeText, marginParams(dp(12)));
        LinearLayout codeActions = new LinearLayout(this);
        codeActions.setOrientation(LinearLayout.HORIZONTAL);
        Button copy = createActionButton("Copy code", false);
        copy.setOnClickListener(new ReferralClickListener(this, 2));
        codeActions.addView(copy, new LinearLayout.LayoutParams(0, dp(46), 1f));
        Button share = createActionButton("Share", true);
        share.setOnClickListener(new ReferralClickListener(this, 3));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, dp(46), 1f);
        shareParams.setMarginStart(dp(10));
        codeActions.addView(share, shareParams);
        copyButton = copy;
        shareButton = share;
        // Both stay off until the overview supplies a code and a link.
        copy.setEnabled(false);
        share.setEnabled(false);
        hero.addView(codeActions, marginParams(0));
        content.addView(hero, marginParams(dp(12)));

        // Totals.
        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        // Each call adds one tile to the row and returns its value text, which starts as "-"; the
        // first tile has no start margin and the next two sit 8dp apart.
        totalEarnedText = addStat(stats, "Total earned", 0);
        peopleCountText = addStat(stats, "Referred", dp(8));
        rewardedCountText = addStat(stats, "Rewarded", dp(8));
        content.addView(stats, marginParams(dp(12)));

        // Starts hidden; showStatus makes it visible only for a non-empty message.
        statusText = createText(13, getColor(R.color.zpay_text_muted), "", true);
        statusText.setVisibility(View.GONE);
        content.addView(statusText, marginParams(dp(12)));

        // Claim someone else's code.
        LinearLayout claim = createCard();
        claim.addView(createText(16, Color.WHITE, "Have a referral code?", true), marginParams(dp(4)));
        claim.addView(createText(13, getColor(R.color.zpay_text_muted), "Enter the code of the friend who invited you.", false), marginParams(dp(10)));
        codeInput = new EditText(this);
        codeInput.setHint("Referral code");
        codeInput.setSingleLine(true);
        // The capitals flag only asks the keyboard for upper case and does not stop lower-case
        // typing or pasting; normalizeCode is what upper-cases a code.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The 24-character cap counts the spaces and dashes that normalizeCode later strips, so a
        // pasted "AB-12 CD" uses 8 of them.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        codeInput.setTextColor(Color.WHITE);
        codeInput.setHintTextColor(Color.parseColor("#7F93B2"));
        codeInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        codeInput.setBackground(rounded(Color.parseColor("#0A1930"), Color.parseColor("#33FFFFFF"), dp(14)));
        claim.addView(codeInput, marginParams(dp(10)));
        claimButton = createActionButton("Apply code", true);
        claimButton.setOnClickListener(new ReferralClickListener(this, 4));
        claim.addView(claimButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // Hidden when built; it has to be shown from outside this method, and updateClaimState
        // hides it again once a code is accepted.
        claim.setVisibility(View.GONE);
        claimPanel = claim;
        content.addView(claim, marginParams(dp(12)));

        LinearLayout device = createCard();
        device.addView(createText(15, getColor(R.color.zpay_amber), "Device verification pending", true), marginParams(dp(4)));
        device.addView(createText(13, getColor(R.color.zpay_text_muted),
                "Keep using Z-Pay on this phone. The referral is verified automatically the next time this screen loads.", false), marginParams(0));
        // Also hidden when built; nothing in buildContent shows it.
        device.setVisibility(View.GONE);
        devicePanel = device;
        content.addView(device, marginParams(dp(12)));

        // Rules, folded until the title is tapped.
        LinearLayout rules = createCard();
        rulesTitleText = createText(16, Color.WHITE, "How rewards work  \u25be", true);
        rulesTitleText.setOnClickListener(new ReferralClickListener(this, 0));
        rules.addView(rulesTitleText, marginParams(dp(4)));
        rulesHintText = createText(13, getColor(R.color.zpay_green), "", false);
        rules.addView(rulesHintText, marginParams(dp(6)));
        rulesContainer = new LinearLayout(this);
        rulesContainer.setOrientation(LinearLayout.VERTICAL);
        // addRow and addHistoryRow append to this container, so their rows stay folded away while
        // it is GONE.
        rulesContainer.setVisibility(View.GONE);
        rules.addView(rulesContainer, marginParams(0));
        content.addView(rules, marginParams(dp(12)));

        // Reward history.
        LinearLayout historyHeader = new LinearLayout(this);
        historyHeader.setOrientation(LinearLayout.HORIZONTAL);
        historyHeader.setGravity(Gravity.CENTER_VERTICAL);
        historyHeader.addView(createText(16, Color.WHITE, "Reward history", true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        historyCurrencyText = createText(12, getColor(R.color.zpay_text_muted), "", true);
        historyHeader.addView(historyCurrencyText);
        content.addView(historyHeader, marginParams(dp(8)));
        historyContainer = new LinearLayout(this);
        historyContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(historyContainer, marginParams(dp(6)));
        seeMoreButton = createActionButton("See more...", false);
        seeMoreButton.setOnClickListener(new ReferralClickListener(this, 5));
        seeMoreButton.setVisibility(View.GONE);
        content.addView(seeMoreButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        // Shown until the first page arrives; showHistoryPlaceholder clears the container first,
        // so later calls replace this line instead of stacking.
        showHistoryPlaceholder("Loading reward history...");
        return refreshLayout;
    }

    private TextView addStat(LinearLayout row, String label, int marginStart) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(8), dp(12), dp(8), dp(12));
        // The same translucent border colour as createCard, so tiles and cards share one outline.
        tile.setBackground(rounded(Color.parseColor("#0C1D36"), Color.argb(160, 95, 120, 152), dp(16)));
        TextView value = createText(16, Color.WHITE, "-", true);
        value.setGravity(Gravity.CENTER);
        tile.addView(value);
        TextView caption = createText(11, getColor(R.color.zpay_text_muted), label, false);
        caption.setGravity(Gravity.CENTER);
        tile.addView(caption);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMarginStart(marginStart);
        row.addView(tile, params);
        return value;
    }

    /**
     * A vertical card with 16dp padding, 20dp corners, a top-to-bottom gradient and a 1dp border;
     * every panel of the page is one of these.
     */
    private LinearLayout createCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#10284C"), Color.parseColor("#0C1D36")});
        background.setCornerRadius(dp(20));
        background.setStroke(dp(1), Color.argb(160, 95, 120, 152));
        card.setBackground(background);
        return card;
    }

    private ImageButton createIconButton(int icon, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setContentDescription(description);
        button.setBackground(rounded(Color.parseColor("#14FFFFFF"), Color.parseColor("#33FFFFFF"), dp(14)));
        return button;
    }

    private Button createActionButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        // Primary buttons get dark text on a green fill whose border is the same green; secondary
        // buttons get white text on a translucent fill with a lighter border.
        button.setTextColor(primary ? Color.parseColor("#06210F") : Color.WHITE);
        button.setBackground(primary
                ? rounded(getColor(R.color.zpay_green), getColor(R.color.zpay_green), dp(16))
                : rounded(Color.parseColor("#14FFFFFF"), Color.parseColor("#4DFFFFFF"), dp(16)));
        return button;
    }

    /**
     * The radius is in pixels, so callers pass dp() values; the stroke width is always 1dp.
     */
    private GradientDrawable rounded(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Full width, height wrapping the content, and a bottom margin in pixels, which callers also
     * pass through dp().
     */
    private static LinearLayout.LayoutParams marginParams(int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Loads the overview (ReferralLoader 1, then TaskRunnable 2, which also loads the first
     * history page). A pull-to-refresh keeps its spinner instead of a progress dialog;
     * verifyDevice first posts this phone's referral device key.
     */
    public final void loadReferralData(boolean userRefresh, boolean verifyDevice) {
        // A call made while busy is dropped whole, including its verifyDevice request, so
        // verification happens only if the running load asked for it.
        if (isFetching) {
            // The running load ends the spinner of this swipe too.
            return;
        }
        isFetching = true;
        // A pull-to-refresh uses the swipe spinner; other loads show a progress dialog, but only
        // when none is already open, so repeated loads never stack dialogs.
        if (userRefresh) {
            refreshLayout.setRefreshing(true);
        } else if (loadingDialog == null) {
            loadingDialog = DialogUi.showProgressDialog(ReferralActivity.this, "Loading referral details...");
        }
        // The loader is queued behind whatever is already on the single thread, for example a
        // pending history page or claim, and runs only after those finish.
        executor.execute(new ReferralLoader(ReferralActivity.this, verifyDevice, 1));
    }

    /** append asks for the page after the cursor ("See more"); otherwise the first page. */
    public final void loadMore(boolean append) {
        // Example: after the last page, hasMore is false, so "See more" does nothing; a first-page
        // load is still blocked while any page is loading.
        if (isLoadingMore || (append && !hasMore)) return;
        isLoadingMore = true;
        if (append) {
            // Only an append disables and relabels the button; a first-page load leaves it as it
            // is.
            seeMoreButton.setEnabled(false);
            seeMoreButton.setText("Loading...");
        }
        // A first-page request sends 0L and "", so cursor values left from earlier pages are never
        // reused for it.
        executor.execute(new ReferralHistoryTask(ReferralActivity.this, append ? nextPage : 0L, append ? nextCursor : "", append));
    }

    /** A label and value line of the rules panel. */
    public final void addRow(String label, String value) {
        // Two equal-weight halves: a muted label on the left and a bold, right-aligned value on
        // the right, with 7dp above and below.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(7), 0, dp(7));
        row.addView(createText(13, getColor(R.color.zpay_text_muted), label, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView valueView = createText(13, Color.WHITE, value, true);
        valueView.setGravity(Gravity.END);
        row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        rulesContainer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A three-column tier line (amount range, user, retailer) of the rules panel; each value may carry a smaller second line. */
    public final void addHistoryRow(String first, String second, String secondSub, String third, String thirdSub, boolean header) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(6), 0, dp(6));
        // Weights 1.2, 1 and 1 give the first column 1.2 / 3.2 = 37.5% of the row width and the
        // other two 31.25% each.
        row.addView(column(first, "", header, Gravity.START), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
        row.addView(column(second, secondSub, header, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(column(third, thirdSub, header, Gravity.END), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        rulesContainer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout column(String value, String sub, boolean header, int gravity) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(gravity);
        // A header row is muted 12sp and not bold; a data row is white 13sp and bold.
        TextView main = createText(header ? 12 : 13, header ? getColor(R.color.zpay_text_muted) : Color.WHITE, value, !header);
        main.setGravity(gravity);
        column.addView(main, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The smaller second line is added only when sub is non-null and non-empty, so a tier
        // without one takes a single line.
        if (sub != null && !sub.isEmpty()) {
            TextView subView = createText(11, getColor(R.color.zpay_text_muted), sub, false);
            subView.setGravity(gravity);
            column.addView(subView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return column;
    }

    /**
     * The colour is applied even to an empty message; a null or empty message hides the line
     * instead of leaving a blank gap.
     */
    public final void showStatus(int color, String message) {
        statusText.setTextColor(color);
        statusText.setText(message);
        statusText.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Replaces the history rows with one muted line. */
    public final void showHistoryPlaceholder(String message) {
        // Removes any history rows already shown as well, so the placeholder replaces them rather
        // than appending below them.
        historyContainer.removeAllViews();
        TextView text = createText(13, getColor(R.color.zpay_text_muted), message, false);
        text.setGravity(Gravity.CENTER);
        text.setPadding(dp(12), dp(18), dp(12), dp(18));
        historyContainer.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * After a claim: enabled false means the code was accepted, so the panel goes and the overview
     * is reloaded to show the new referral; true leaves the panel usable for another try.
     */
    public final void updateClaimState(boolean enabled, boolean busy) {
        // Worked cases: (true, false) is usable with "Apply code"; (true, true) is disabled with
        // "Applying..."; (false, false) is disabled, the panel is hidden and the overview reloads.
        boolean usable = enabled && !busy;
        codeInput.setEnabled(usable);
        claimButton.setEnabled(usable);
        // A disabled button is dimmed to 55% opacity on top of being disabled, so its state is
        // visible.
        claimButton.setAlpha(usable ? 1f : 0.55f);
        claimButton.setText(busy ? "Applying..." : "Apply code");
        if (!enabled) {
            claimPanel.setVisibility(View.GONE);
            // Reloads through the spinner path and verifies the device again; if a load is already
            // running, loadReferralData returns without starting another one.
            loadReferralData(true, true);
        }
    }

    public final TextView createText(int textSize, int color, String text, boolean bold) {
        // setTextSize with one argument reads the size as sp; bold keeps the view's current
        // typeface and only adds the bold style.
        TextView view = new TextView(ReferralActivity.this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(textSize);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    public final int dp(int value) {
        // Example: at density 2.75, dp(18) = Math.round(49.5) = 50 pixels; at density 1 the value
        // is unchanged.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** As MfsActivity.formatAmount: MYR/RM as "RM 1.50", anything else (even "") as "1.5 BDT". */
    public static String formatAmount(double value, String currency) {
        // A null currency becomes "" before delegating, so MfsActivity.formatAmount is never
        // handed null and a null currency formats like "".
        return MfsActivity.formatAmount(value, currency == null ? "" : currency);
    }

    /** Upper case with spaces and dashes removed, so "ab-12 cd" and "AB12CD" are the same code. */
    public static String normalizeCode(String value) {
        if (value == null) return "";
        // Each run of whitespace or hyphens is removed, and other punctuation such as underscores
        // is kept; Locale.US keeps upper-casing the same on every device locale, so " x-y z"
        // always becomes "XYZ".
        return value.replaceAll("[\\s-]+", "").toUpperCase(Locale.US);
    }

    /**
     * The server text when it is usable on screen (non-blank, printable ASCII, at most 240
     * characters), else the fallback.
     */
    public static String sanitizeMessage(String message, String fallback) {
        // Checks run on the trimmed text: "  Code applied  " returns "Code applied"; a
        // 241-character text, the word "null" in any case, a tab or newline, or any non-ASCII
        // letter returns the fallback.
        if (message == null) return fallback;
        String text = message.trim();
        if (text.isEmpty() || text.length() > 240 || "null".equalsIgnoreCase(text) || !text.matches("[\\x20-\\x7E]+")) {
            return fallback;
        }
        return text;
    }

    public static String messageOrDefault(String message, String fallback) {
        // Same result as sanitizeMessage for every input; both names apply one rule.
        return sanitizeMessage(message, fallback);
    }
}
