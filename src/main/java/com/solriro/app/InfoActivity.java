/*
 * Builds a help screen entirely in code: a header with back and bell icons, collapsible help cards
 * from the fixed SECTIONS table, two support buttons, two policy link buttons with a status line,
 * and the app version. onCreate seeds the instance URLs from the static copies, renders the
 * content, sets loading and submits InfoActivityTask kind 2 to a single-thread executor that
 * onDestroy shuts down. The policy buttons stay disabled and dimmed while their URL is empty, and
 * refreshPolicyButtons recomputes that state and the status text from privacyUrl, termsUrl and
 * loading. A link is handed to another app only after sanitizeUrl accepts it.
 */
package com.solriro.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.ApiClient;
import app.callbacks.ClickDispatcher;
import app.callbacks.InfoActivityTask;
import app.callbacks.InfoClickListener;
import app.callbacks.PermissionOrInfoClickListener;
import app.core.DialogUi;
import app.session.SessionManager;

import com.solriro.app.base.ActivityHost;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * "Help & info": expandable help sections, shortcuts to notifications and support, and the
 * privacy policy and terms links, whose URLs come from support/config.php (InfoActivityTask 2,
 * applied by ActionRunnable 28).
 */
public class InfoActivity extends ActivityHost {

    /**
     * The last policy URLs the server sent, kept for the process so a second visit has working
     * links before the config reload finishes.
     */
    public static String initialPrivacyUrl = "";
    /**
     * Both static copies start empty, so on the first visit in a process the buttons begin
     * disabled until the instance URLs are assigned.
     */
    public static String initialTermsUrl = "";

    // Help sections: title, then body.
    private static final String[][] SECTIONS = {
            {"About Brightwave", "Brightwave is a mobile wallet for sending money, mobile top-ups, data bundles and bKash or Nagad transfers from one balance."},
            {"Adding money", "Open Add Money, choose one of the listed payment accounts, pay into it and submit the transaction details or receipt. Your balance is updated after the payment is checked."},
            {"Hold balance", "Money from requests that are still being processed is shown as hold balance. It returns to your wallet balance if a request fails or is cancelled."},
            {"Keeping your account safe", "Never share your PIN, password or one-time codes. Brightwave staff will never ask for them. Log out on shared devices."},
            {"Getting help", "Use Contact Us to open a support request. You can follow the replies under Support Requests."},
    };

    /**
     * One worker thread, so tasks submitted here run strictly one after another; onDestroy calls
     * shutdownNow, which interrupts a task still running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ApiClient apiClient;
    public SessionManager sessionClient;
    public LinearLayout contentContainer;

    /**
     * Empty means not yet known; refreshPolicyButtons calls isEmpty on both, so neither may be
     * null.
     */
    public String privacyUrl = "";
    public String termsUrl = "";
    // True while support/config.php is in flight.
    public boolean loading;
    // Double-launch guards of the Notifications, Contact Us and Support Requests buttons.
    public boolean policyChecked;
    public boolean policyLoaded;
    public boolean policyRequested;

    /**
     * Created by renderContent and replaced on every re-render; refreshPolicyButtons returns early
     * while privacyButton is still null.
     */
    private Button privacyButton;
    private Button termsButton;
    private TextView statusText;

    /** Keeps only plain http(s) links with a host; anything else becomes "". */
    public static String sanitizeUrl(String value) {
        // Null and whitespace are handled alike, so null, '' and '   ' all return '', and a kept
        // URL is returned trimmed.
        String url = value == null ? "" : value.trim();
        if (url.isEmpty()) return "";
        // Any control character, such as an embedded newline or tab, rejects the whole link
        // instead of being stripped out.
        for (int i = 0; i < url.length(); i++) {
            if (Character.isISOControl(url.charAt(i))) return "";
        }
        try {
            // java.net.URI throws URISyntaxException on malformed text, for example a space inside
            // the link, and the catch below turns that into ''.
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            // The scheme check ignores case, so 'HTTPS' passes; a link without a host, such as
            // 'http:/path', and one carrying user info before an '@' in the authority are both
            // refused.
            if ((scheme.equals("https") || scheme.equals("http")) && uri.getHost() != null && uri.getRawUserInfo() == null) {
                return url;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Tries the keys in order and returns the first trimmed value that is present, not JSON null,
     * not blank and not the text 'null' in any case; with {"a":" ","b":"NULL","c":"x"} and keys a,
     * b, c the result is 'x', while a null object or no match gives ''.
     */
    public static String firstNonEmptyValue(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            if (!object.has(key) || object.isNull(key)) continue;
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.apiClient = new ApiClient(this);
        this.sessionClient = new SessionManager(this);
        // Seeding from the static copies lets a repeat visit enable the links in the very first
        // refresh, before any reload finishes.
        this.privacyUrl = initialPrivacyUrl;
        this.termsUrl = initialTermsUrl;

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.parseColor("#071530"));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView back = createText(20, Color.WHITE, "\u2190", false);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Back");
        // The four InfoClickListener indices tell the actions apart: 0 on the back arrow, 1 on the
        // bell, 2 on Contact Us and 3 on My Support Requests.
        back.setOnClickListener(new InfoClickListener(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = createText(19, Color.WHITE, "Help & Info", true);
        title.setPadding(dp(8), 0, 0, 0);
        // Zero width with weight 1 gives the title all the room left between the two fixed-size
        // icons.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView bell = createText(20, Color.WHITE, "\uD83D\uDD14", false);
        bell.setGravity(Gravity.CENTER);
        bell.setContentDescription("Notifications");
        bell.setOnClickListener(new InfoClickListener(this, 1));
        header.addView(bell, new LinearLayout.LayoutParams(dp(44), dp(44)));
        page.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        this.contentContainer = new LinearLayout(this);
        this.contentContainer.setOrientation(LinearLayout.VERTICAL);
        this.contentContainer.setPadding(dp(16), dp(4), dp(16), dp(24));
        scroll.addView(this.contentContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(page);

        // Order matters: renderContent must create the buttons first, and loading is set before
        // refreshState so the status reads 'Loading links…' rather than the unavailable message
        // while a URL is still empty; the task is submitted last.
        renderContent();
        this.loading = true;
        refreshState();
        this.executor.execute(new InfoActivityTask(this, 2));
    }

    @Override
    public void onDestroy() {
        // Shut down before super.onDestroy; shutdownNow rejects new tasks and interrupts the
        // running one, but a task that ignores interruption may still finish afterwards.
        this.executor.shutdownNow();
        super.onDestroy();
    }

    /** Builds the sections, the support shortcuts and the policy links. */
    public final void renderContent() {
        LinearLayout body = this.contentContainer;
        // Clearing first makes the method repeatable: every call rebuilds all views, including new
        // button and status instances that replace the fields.
        body.removeAllViews();
        for (String[] section : SECTIONS) {
            body.addView(createSection(section[0], section[1]), marginParams(dp(10)));
        }

        body.addView(createText(15, Color.WHITE, "Need more help?", true), marginParams(dp(10)));
        Button contact = createButton("Contact Us");
        contact.setOnClickListener(new InfoClickListener(this, 2));
        body.addView(contact, buttonParams());
        Button requests = createButton("My Support Requests");
        requests.setOnClickListener(new InfoClickListener(this, 3));
        body.addView(requests, buttonParams());

        body.addView(createText(15, Color.WHITE, "Legal", true), marginParams(dp(10)));
        this.privacyButton = createButton("Privacy Policy");
        // The boolean selects the link: true on the privacy button, false on the terms button.
        this.privacyButton.setOnClickListener(new PermissionOrInfoClickListener(this, true, 0));
        body.addView(this.privacyButton, buttonParams());
        this.termsButton = createButton("Terms & Conditions");
        this.termsButton.setOnClickListener(new PermissionOrInfoClickListener(this, false, 0));
        body.addView(this.termsButton, buttonParams());
        this.statusText = createText(12, Color.parseColor("#A9BCD6"), "", false);
        this.statusText.setGravity(Gravity.CENTER);
        body.addView(this.statusText, marginParams(dp(16)));

        String version = "";
        // getPackageInfo can throw NameNotFoundException and versionName can be null; both leave
        // the label as the bare app name.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        TextView versionText = createText(12, Color.parseColor("#6F86A6"), version == null || version.isEmpty() ? "Brightwave" : "Brightwave " + version, false);
        versionText.setGravity(Gravity.CENTER);
        body.addView(versionText, marginParams(0));
        // New Button instances start enabled, so the link state must be re-applied after every
        // rebuild.
        refreshPolicyButtons();
    }

    /** Re-applies the link state after a load started, finished or failed. */
    public final void refreshState() {
        refreshPolicyButtons();
    }

    /**
     * A link button works only once its URL is known; the status line says why a link is off.
     * ActionRunnable 28 calls this directly after a successful config load.
     */
    public final void refreshPolicyButtons() {
        // statusText and termsButton are created in the same pass as privacyButton, so this one
        // null check covers all three.
        if (this.privacyButton == null) return;
        this.privacyButton.setEnabled(!this.privacyUrl.isEmpty());
        this.privacyButton.setAlpha(this.privacyUrl.isEmpty() ? 0.5f : 1f);
        this.termsButton.setEnabled(!this.termsUrl.isEmpty());
        this.termsButton.setAlpha(this.termsUrl.isEmpty() ? 0.5f : 1f);
        // Worked cases: loading with either URL missing shows the loading text; not loading with
        // both missing shows the unavailable text; otherwise, e.g. not loading with privacy known
        // and terms empty, the line is cleared and only the terms button stays dimmed.
        if (this.loading && (this.privacyUrl.isEmpty() || this.termsUrl.isEmpty())) {
            this.statusText.setText("Loading links\u2026");
        } else if (this.privacyUrl.isEmpty() && this.termsUrl.isEmpty()) {
            this.statusText.setText("Links are unavailable right now. Please try again later.");
        } else {
            this.statusText.setText("");
        }
    }

    /**
     * A caller may open this screen straight onto a policy with the extra OPEN_POLICY
     * ("PRIVACY" or "TERMS"). It is honoured once, after the config load has supplied the URLs.
     */
    public final void openPendingPolicy() {
        Intent intent = getIntent();
        String pending = intent == null ? null : intent.getStringExtra("com.solriro.app.extra.OPEN_POLICY");
        if (pending == null || pending.trim().isEmpty()) return;
        // The extra is removed before opening, so a later call on the same intent does not open
        // the page a second time, even if the URL turns out empty and an error dialog appears
        // instead.
        intent.removeExtra("com.solriro.app.extra.OPEN_POLICY");
        // Only TERMS, compared after trimming and ignoring case, picks the terms link; 'terms '
        // opens terms, while any other value opens privacy.
        openExternalLink("TERMS".equalsIgnoreCase(pending.trim()) ? this.termsUrl : this.privacyUrl);
    }

    public final void openExternalLink(String url) {
        String safe = sanitizeUrl(url);
        // Empty input and anything sanitizeUrl refuses both land here; the message depends on
        // whether a load is still running.
        if (safe.isEmpty()) {
            DialogUi.showErrorDialog(this, this.loading ? "The link is still loading. Please try again in a moment." : "This link is unavailable right now.");
            return;
        }
        try {
            // ACTION_VIEW throws ActivityNotFoundException when no installed app handles the link,
            // which the catch reports as a dialog.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(safe)));
        } catch (Exception error) {
            DialogUi.showErrorDialog(this, "No app is available to open this link.");
        }
    }

    /**
     * Builds one card whose header row toggles a details block; the details start GONE, so every
     * section opens collapsed.
     */
    private View createSection(String title, String text) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(Color.parseColor("#10284F"), dp(18)));
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(14), dp(16), dp(14));
        header.addView(createText(15, Color.WHITE, title, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView arrow = createText(16, Color.parseColor("#A9BCD6"), "\u25BE", false);
        header.addView(arrow);
        header.setContentDescription(title + ", tap to show details");
        card.addView(header);
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(16), 0, dp(16), dp(14));
        TextView body = createText(14, Color.parseColor("#A9BCD6"), text, false);
        body.setLineSpacing(dp(2), 1f);
        details.addView(body);
        details.setVisibility(View.GONE);
        card.addView(details);
        // ClickDispatcher mode 0 toggles the details and the arrow.
        header.setOnClickListener(new ClickDispatcher(details, arrow, header, title));
        return card;
    }

    private LinearLayout.LayoutParams buttonParams() {
        // Each call returns a new params object because a view keeps the instance it is added
        // with, so sharing one would tie the buttons' layouts together.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.bottomMargin = dp(10);
        return params;
    }

    private static LinearLayout.LayoutParams marginParams(int bottomPx) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottomPx;
        return params;
    }

    private Button createButton(String text) {
        Button button = new Button(this);
        // setAllCaps(false) keeps the labels in the casing written here instead of the upper-case
        // button default.
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(rounded(Color.parseColor("#1F4F8F"), dp(16)));
        return button;
    }

    private TextView createText(int sp, int color, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setText(text);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * The radius is applied as given, so callers pass the result of dp(...).
     */
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
