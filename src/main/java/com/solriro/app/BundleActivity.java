/*
 * Runs the bundle purchase screen in code: onCreate builds a fixed header and a rootContainer, and
 * each step method rebuilds the body inside it through newBody, sets screenState and nulls the
 * inputs that belong to other steps. Taps, text changes and request results go to small callback
 * objects that receive this activity and call back into its public fields and methods, while
 * network work is queued on the single background executor. The offer load carries requestCounter
 * and the automatic fingerprint prompt carries sessionId, so a late result can be matched against
 * the current value. Favorite numbers are cached in SharedPreferences under a per-user key,
 * replaced by the server list when it arrives and capped at MAX_FAVORITES; the hold to confirm is
 * timed by two runnables on the main handler.
 */
package com.solriro.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.ScreenBackCallback;

import androidx.biometric.BiometricManager;
import app.activity.compat.DispatchTask;
import app.api.ApiClient;
import app.api.ApiResponse;
import app.callbacks.ActionClickListener2;
import app.callbacks.BiometricTxnHelper;
import app.callbacks.BundleClickListener;
import app.callbacks.BundleEditorActionListener;
import app.callbacks.BundleFingerprintCallback;
import app.callbacks.BundleOffer;
import app.callbacks.BundleProgressRunnable;
import app.callbacks.BundleTask;
import app.callbacks.BundleTextWatcher;
import app.callbacks.CallbackDispatcher;
import app.callbacks.FavoriteLongClickListener;
import app.callbacks.FocusChangeHandler;
import app.callbacks.HoldToConfirmView;
import app.callbacks.MultiActionClickListener;
import app.callbacks.PendingFinancialRecovery;
import app.callbacks.RecipientDetails;
import app.callbacks.RequestTimeoutRunnable;
import app.callbacks.WindowInsetsListener;
import app.core.DialogUi;
import app.scheduling.ActionRunnable;
import app.session.SessionManager;

import com.solriro.app.base.ActivityHost;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buys a data or minute bundle for a Bangladeshi number. The flow runs through screenState 1
 * (operator), 2 (bundle list), 3 (number), 4 (PIN or fingerprint), 5 (preview with hold to confirm)
 * and 6 (submit in flight); back steps through them in ScreenBackCallback kind 1.
 */
public class BundleActivity extends ActivityHost {

    // Operator codes offered on the picker, in display order.
    public static final String[] OPERATORS = {"GP", "ROBI", "AIRTEL", "BL", "TT"};
    /**
     * Caps the favorites list both when the cache is read and when the server list is imported;
     * both loops stop once ten unique valid entries are kept, so later entries are dropped.
     */
    public static final int MAX_FAVORITES = 10;

    /**
     * One thread runs the requests in submission order; onDestroy interrupts whatever is left.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that runs the hold tick and completion; cancelHoldCallbacks, startHold
     * and onDestroy remove those tasks by instance.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Rendered in order by showBundleList; an empty list shows the empty state with a retry
     * button, and selectedBundle is compared against its entries by reference.
     */
    public final ArrayList<BundleOffer> bundleOffers = new ArrayList<>();
    /**
     * Kept free of duplicate numbers when read from the cache or the server, and written back
     * through saveFavorites after every change.
     */
    public final ArrayList<RecipientDetails> favorites = new ArrayList<>();
    /**
     * The hold tick and the hold completion are posted and removed by instance, so they stay
     * single final fields.
     */
    public final BundleProgressRunnable holdTickTask = new BundleProgressRunnable(this, 1);
    /**
     * Kind 0 is posted by startHold to run after 1200 ms, when the bar has filled.
     */
    public final BundleProgressRunnable holdCompleteTask = new BundleProgressRunnable(this, 0);

    /**
     * Created in onCreate and handed to BiometricTxnHelper for the fingerprint flow.
     */
    public ApiClient apiClient;
    /**
     * Supplies the biometric setting checked by isFingerprintAvailable and the user_phone that
     * keys the favorites cache.
     */
    public SessionManager userSession;
    /**
     * Private preferences file; each user's list lives under the key built by favoritesKey.
     */
    public SharedPreferences favoritesPrefs;
    /**
     * Registered in onCreate; its results go to CallbackDispatcher kind 1 with this activity.
     */
    public ActivityResultLauncher<Intent> contactPickerLauncher;
    /**
     * At most one dialog is held here: showProgress replaces it, and dismissProgress and onDestroy
     * close it.
     */
    public Dialog progressDialog;

    // rootContainer holds only the body; the header above it is never rebuilt.
    public LinearLayout rootContainer;
    /**
     * Replaced by every newBody; updateBottomPadding adds bottomInset to its bottom padding.
     */
    public ScrollView bodyScroll;
    /**
     * The current step's content column, inside bodyScroll; animateBodySwap slides it in.
     */
    public LinearLayout bodyContainer;
    /**
     * Exists only while the number step is shown; newBody resets it to null so renderFavorites
     * does nothing on other steps.
     */
    public LinearLayout favoritesContainer;
    /**
     * The step inputs below are nulled by the step methods that do not show them, so listeners and
     * focus calls see null rather than a detached view.
     */
    public EditText numberInput;
    public EditText pinInput;
    public Button continueButton;
    /**
     * Set only while the preview step is up; the step methods that leave it call
     * cancelHoldCallbacks before nulling it, so timers are removed first.
     */
    public HoldToConfirmView holdButton;

    /**
     * Starts at 1, the operator picker that onCreate shows first.
     */
    public int screenState = 1;
    /**
     * Incremented for every offer load and when the picker is reopened during a load; the value at
     * queue time travels with the DispatchTask.
     */
    public int requestCounter;
    /**
     * Added in pixels to the scroll's bottom padding by updateBottomPadding.
     */
    public int bottomInset;
    /**
     * Incremented by resetSelectionState; showPinVerification passes the current value to the
     * delayed RequestTimeoutRunnable.
     */
    public long sessionId;
    /**
     * Set by startHold to the wall-clock start of the hold and reset to 0 by cancelHoldCallbacks.
     */
    public long holdStartTime;

    /**
     * Empty until an operator is picked; the picker highlights the tile whose code equals it, and
     * the number checks match against it.
     */
    public String selectedOperator = "";
    /**
     * Null sends startNumberValidation back to the operator picker instead of checking the number.
     */
    public BundleOffer selectedBundle;
    /**
     * Prefilled into the number field when that step is drawn; startNumberValidation stores the
     * normalized text here before checking it.
     */
    public String mobileNumber = "";
    // Display name of the picked contact or favorite; it prefills the favorite name.
    public String previewNumber = "";
    /**
     * Taken trimmed from pinInput by submitPin and cleared once the fingerprint has verified
     * instead.
     */
    public String pinText = "";
    // preview_token of the current preview.
    public String pendingRequestId = "";
    // pin_proof from the PIN check or the fingerprint verification.
    public String previewReference = "";
    // idempotency_key of the submit, kept across retries of one purchase.
    public String pendingNumberLabel = "";
    // PendingFinancialRecovery id of the submit that is registered for recovery.
    public String pendingToast = "";
    /**
     * Read through optStringField and optDoubleField, which fall back to their defaults while it
     * is null.
     */
    public JSONObject previewJson;

    /**
     * True while an offer request is in flight; showOperatorPicker bumps requestCounter when it
     * leaves that state.
     */
    public boolean loading;
    /**
     * Chooses "Loading favorites..." over the empty text in renderFavorites; loadFavorites sets it
     * and importFavorites clears it.
     */
    public boolean loadingFavorites;
    /**
     * Set by startNumberValidation and startPreview while their request runs; both return early
     * while it is set, and submitPin and startFingerprintVerify refuse too.
     */
    public boolean validating;
    // A bundle submit is in flight; operator change, close and back are refused meanwhile.
    public boolean pendingPinPrompt;
    // A favorite save, rename or removal is in flight.
    public boolean submitting;
    /**
     * Flags which check produced the current proof; onFingerprintVerified sets fingerprintVerified
     * and clears pinVerified.
     */
    public boolean pinVerified;
    public boolean fingerprintVerified;
    /**
     * Set when the fingerprint prompt is launched and cleared by resetSelectionState.
     */
    public boolean fingerprintLaunched;
    /**
     * True from a fingerprint launch until the verified, fallback or cancelled callback, or until
     * a selection reset.
     */
    public boolean verificationActive;
    /**
     * Cleared when a hold starts and when the hold timers are cancelled.
     */
    public boolean holdCompleted;
    /**
     * One-shot flag: animateBodySwap reads it for the next body and resets it to false.
     */
    public boolean slideBackward;

    // Strips non-digits and turns an 880-prefixed number into the local 0-prefixed form.
    public static String normalizeNumber(String value) {
        return MfsActivity.normalizeNumber(value);
    }

    /**
     * Expects an already normalized number: 11 digits, "01", then 3 to 9, then eight digits;
     * "01712345678" passes, "01212345678" fails, and null is false.
     */
    public static boolean isBangladeshMobile(String number) {
        return number != null && number.matches("^01[3-9]\\d{8}$");
    }

    /**
     * The prefix decides the operator: GP 017/013, Robi 018, Airtel 016, Banglalink 019/014 and
     * Teletalk 015. An unknown operator code matches nothing.
     */
    public static boolean matchesOperator(String operator, String number) {
        // The number is normalized before the check, so the caller may pass raw input.
        String n = normalizeNumber(number);
        if (!isBangladeshMobile(n)) return false;
        // The first three digits pick the operator, for example "01812345678" gives "018".
        String prefix = n.substring(0, 3);
        // Trimmed and upper-cased, so "robi " selects the ROBI case; null becomes "" and falls to
        // default.
        switch (operator == null ? "" : operator.trim().toUpperCase(Locale.US)) {
            case "GP":
                return prefix.equals("017") || prefix.equals("013");
            case "ROBI":
                return prefix.equals("018");
            case "AIRTEL":
                return prefix.equals("016");
            case "BL":
                return prefix.equals("019") || prefix.equals("014");
            case "TT":
                return prefix.equals("015");
            default:
                return false;
        }
    }

    // Keeps the first three and last four digits: 01712345678 becomes 017****5678.
    public static String maskNumber(String number) {
        // A null number becomes "", and anything shorter than eight characters is returned
        // unmasked, such as "0171234".
        String n = number == null ? "" : number.trim();
        if (n.length() < 8) return n;
        return n.substring(0, 3) + "****" + n.substring(n.length() - 4);
    }

    public static String formatMoney(double value) {
        // Up to two decimals, no grouping and a dot separator whatever the device locale: 100.0
        // gives "100", 12.5 gives "12.5" and 49.999 rounds to "50".
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String formatAmount(double value, String currency) {
        // A null currency is passed on as "".
        return MfsActivity.formatAmount(value, currency == null ? "" : currency);
    }

    // Null-safe, because continueButton does not exist on every screen.
    public static void setButtonEnabled(Button button, boolean enabled) {
        // A null button is ignored; a disabled one is also dimmed to 55 % opacity.
        if (button == null) return;
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.55f);
    }

    public static LinearLayout.LayoutParams bottomMarginParams(int bottomPx) {
        // Full width, content height; bottomPx is taken as pixels, so callers pass dp(...) values.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = bottomPx;
        return params;
    }

    public static String bundleErrorMessage(ApiResponse response) {
        // A null response means no reply came back, reported as a network problem.
        if (response == null) return "Network error. Please check your internet connection.";
        String message = response.message == null ? "" : response.message.trim();
        // Codes are trimmed and upper-cased before matching; both offer codes share one message.
        String code = response.code == null ? "" : response.code.trim().toUpperCase(Locale.US);
        switch (code) {
            case "INSUFFICIENT_BALANCE":
                return "Insufficient balance for this bundle.";
            case "BUNDLE_ALREADY_SUBMITTED":
                return "This bundle request has already been submitted. Please check History.";
            case "OFFER_NOT_FOUND":
            case "BUNDLE_OFFER_UNAVAILABLE":
                return "This bundle is no longer available. Please choose another one.";
            case "OPERATOR_MISMATCH":
                return "This number does not match the selected operator.";
            default:
                // Unknown codes show the server's message, or a generic retry text when it is
                // blank.
                return message.isEmpty() ? "Bundle request could not be completed. Please try again." : message;
        }
    }

    public static String favoriteErrorMessage(ApiResponse response) {
        // Null response or message both lead to the generic save text.
        String message = response == null || response.message == null ? "" : response.message.trim();
        return message.isEmpty() ? "Favorite number could not be saved. Please try again." : message;
    }

    // Body of favorites/save.php.
    public static JSONObject buildFavoriteJson(String name, String number, String operator, String operatorLabel) throws org.json.JSONException {
        JSONObject body = new JSONObject();
        // The name is trimmed and the number normalized, so "+880..." input is sent in the local
        // form.
        body.put("name", name == null ? "" : name.trim());
        body.put("number", normalizeNumber(number));
        body.put("operator", operator == null ? "" : operator);
        body.put("operator_name", operatorLabel == null ? "" : operatorLabel);
        // Country, dial code and account type are fixed to Bangladeshi prepaid.
        body.put("country_code", "BD");
        body.put("dial_code", "+880");
        body.put("account_type", "PREPAID");
        return body;
    }

    /**
     * Reads one favorite of favorites/list.php (or data.favorite of a save). The favorite's server
     * id goes to RecipientDetails.name, its nickname to label, the operator name to phone and the
     * operator code to currency. Blank keys take the fallback's value; without a valid number the
     * fallback itself is returned.
     */
    public static RecipientDetails favoriteFromJson(JSONObject item, RecipientDetails fallback) {
        // With no item there is nothing to read, and the fallback is returned even if it is null.
        if (item == null) return fallback;
        // The number may come under any of three keys; the first non-blank one is normalized and
        // checked.
        String number = normalizeNumber(BundleOffer.firstNonBlank(item.optString("number", ""),
                item.optString("account_number", ""), item.optString("mobile", "")));
        // An invalid number returns the fallback, which is null from the cache and import loops,
        // so they skip that entry.
        if (!isBangladeshMobile(number)) return fallback;
        String id = BundleOffer.firstNonBlank(item.optString("id", ""), item.optString("favorite_id", ""),
                fallback == null ? "" : fallback.name);
        String label = BundleOffer.firstNonBlank(item.optString("nickname", ""), item.optString("name", ""),
                fallback == null ? "" : fallback.label);
        String operatorCode = BundleOffer.firstNonBlank(item.optString("operator", ""),
                item.optString("operator_code", ""), fallback == null ? "" : fallback.currency);
        String operatorName = BundleOffer.firstNonBlank(item.optString("operator_name", ""),
                fallback == null ? "" : fallback.phone);
        // Constructor order is id, label, number, country code, dial code, operator name, operator
        // code, account type, the same order saveFavorites reads back.
        return new RecipientDetails(id, label, number,
                BundleOffer.firstNonBlank(item.optString("country_code", ""), "BD"),
                BundleOffer.firstNonBlank(item.optString("dial_code", ""), "+880"),
                operatorName, operatorCode,
                BundleOffer.firstNonBlank(item.optString("account_type", ""), "PREPAID"));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // onCreate order matters: helpers and the result launcher first, then the views, then the
        // back callback and the data loads that draw into them.
        super.onCreate(savedInstanceState);
        this.apiClient = new ApiClient(this);
        this.userSession = new SessionManager(this);
        // Activity result callers must be registered during creation, before the activity starts.
        this.contactPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(1, this));
        // Private to the app; the per-user key is added on each read and write.
        this.favoritesPrefs = getSharedPreferences("zpay_bundle_favorites", MODE_PRIVATE);

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.parseColor("#0B1F3A"));
        // Insets are handled by WindowInsetsListener kind 0 with this activity.
        screen.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, 0));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(12), dp(12), dp(8));
        TextView closeButton = createTextView(22, Color.WHITE, "\u2190", true);
        closeButton.setPadding(dp(10), dp(6), dp(10), dp(6));
        closeButton.setContentDescription("Close");
        // Kind 6 of BundleClickListener handles the close arrow.
        closeButton.setOnClickListener(new BundleClickListener(this, 6));
        header.addView(closeButton);
        TextView title = createTextView(19, Color.WHITE, "Internet Bundle", true);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 makes the title take the space between the two buttons, which
        // keeps it centered.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView notificationButton = createTextView(20, Color.WHITE, "\uD83D\uDD14", false);
        notificationButton.setPadding(dp(10), dp(6), dp(10), dp(6));
        notificationButton.setContentDescription("Notifications");
        // Kind 7 handles the notification bell.
        notificationButton.setOnClickListener(new BundleClickListener(this, 7));
        header.addView(notificationButton);
        screen.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.rootContainer = new LinearLayout(this);
        this.rootContainer.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the body fill everything below the header.
        screen.addView(this.rootContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(screen);

        // The callback is tied to this activity's lifecycle; kind 1 steps back through the flow.
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, 1));
        // The cache is read first so the number step can list favorites before the server answers;
        // loadFavorites then sets loadingFavorites and queues the refresh.
        readCachedFavorites();
        showOperatorPicker();
        loadFavorites();
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed first so its window is not left attached to a destroyed
        // activity.
        dismissProgress();
        // Pending hold ticks or the completion would otherwise run after destruction.
        this.mainHandler.removeCallbacks(this.holdTickTask);
        this.mainHandler.removeCallbacks(this.holdCompleteTask);
        // shutdownNow interrupts the running request and drops queued ones; later execute calls
        // are rejected.
        this.backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    // ---- Steps ----

    /**
     * Every step starts from a fresh scroll view and body, the same way the preview builds its
     * own in BundleResultTask.
     */
    public final void newBody() {
        // The keyboard is hidden before the old inputs are removed with the old body.
        hideKeyboard();
        this.rootContainer.removeAllViews();
        this.bodyScroll = new ScrollView(this);
        this.bodyScroll.setClipToPadding(false);
        this.bodyScroll.setFillViewport(true);
        this.bodyContainer = new LinearLayout(this);
        this.bodyContainer.setOrientation(LinearLayout.VERTICAL);
        this.bodyScroll.addView(this.bodyContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.rootContainer.addView(this.bodyScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The favorites list belongs to the number step only; that step creates a new container
        // after calling newBody.
        this.favoritesContainer = null;
        // The new scroll view gets the current inset padding before it is animated in.
        updateBottomPadding();
        animateBodySwap();
    }

    public final void showOperatorPicker() {
        // Leaving while offers load drops that response, so it cannot replace this step.
        if (this.loading) {
            // Bumping the counter only while loading keeps the counter stable when no load is
            // pending.
            this.requestCounter++;
        }
        this.screenState = 1;
        this.loading = false;
        this.continueButton = null;
        this.numberInput = null;
        this.pinInput = null;
        // Timers are removed and the old hold button reset before the reference is dropped.
        cancelHoldCallbacks();
        this.holdButton = null;
        newBody();
        LinearLayout card = createTileLayout();
        addTitle(card, "Choose Operator");
        card.addView(createTextView(13, getColor(R.color.zpay_text_muted),
                "Pick the operator of the number you want to recharge.", false), bottomMarginParams(dp(14)));
        for (String code : OPERATORS) {
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.HORIZONTAL);
            tile.setGravity(Gravity.CENTER_VERTICAL);
            tile.setPadding(dp(16), dp(14), dp(16), dp(14));
            // The tile of the current operator gets the thicker green outline.
            tile.setBackground(createCardBackground(code.equals(this.selectedOperator)));
            tile.addView(createTextView(16, Color.WHITE, operatorDisplayName(code), true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tile.addView(createTextView(18, getColor(R.color.zpay_green), "\u203A", true));
            // Kind 3 receives the operator code of this tile.
            tile.setOnClickListener(new MultiActionClickListener(3, this, code));
            card.addView(tile, bottomMarginParams(dp(10)));
        }
        this.bodyContainer.addView(card, bottomMarginParams(0));
    }

    public final void showLoadingPlaceholders(String operator) {
        // loading and screenState are set before the body swap, so back and the picker see a load
        // in progress.
        this.loading = true;
        this.screenState = 2;
        newBody();
        LinearLayout card = createTileLayout();
        addTitle(card, operatorDisplayName(operator) + " Bundles");
        for (int i = 0; i < 4; i++) {
            View placeholder = new View(this);
            // Four fixed-height blocks stand in for offers while they load.
            placeholder.setBackground(createRoundedFill(Color.parseColor("#223D5F"), 16));
            card.addView(placeholder, bottomMarginParams(dp(10)));
            // The layout params exist only after addView, so the height is set afterwards.
            placeholder.getLayoutParams().height = dp(72);
        }
        TextView status = createTextView(13, getColor(R.color.zpay_text_muted), "Loading bundle offers...", false);
        status.setGravity(Gravity.CENTER);
        card.addView(status, bottomMarginParams(0));
        this.bodyContainer.addView(card, bottomMarginParams(0));
        // The counter lets the result drop itself when a newer request was started meanwhile.
        this.requestCounter++;
        // The operator and the new counter value go to DispatchTask kind 6 on the background
        // thread.
        this.backgroundExecutor.execute(new DispatchTask(this, this.requestCounter, operator, 6));
    }

    public final void showBundleList() {
        this.screenState = 2;
        // Reaching the list ends the load state that showLoadingPlaceholders set.
        this.loading = false;
        this.continueButton = null;
        this.numberInput = null;
        this.pinInput = null;
        newBody();
        LinearLayout card = createTileLayout();
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(createTextView(20, Color.WHITE, operatorDisplayName(this.selectedOperator) + " Bundles", true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView change = createTextView(13, getColor(R.color.zpay_green), "Change", true);
        change.setPadding(dp(8), dp(6), dp(8), dp(6));
        // Kind 1 handles "Change", leading back to the operator choice.
        change.setOnClickListener(new BundleClickListener(this, 1));
        titleRow.addView(change);
        card.addView(titleRow, bottomMarginParams(dp(14)));
        if (this.bundleOffers.isEmpty()) {
            // The empty state's retry button uses BundleClickListener kind 0.
            card.addView(createEmptyState("No bundles available",
                    "There are no offers for this operator right now.", true), bottomMarginParams(0));
        }
        for (BundleOffer offer : this.bundleOffers) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            // The offer that is the same object as selectedBundle gets the highlighted border.
            row.setBackground(createCardBackground(offer == this.selectedBundle));
            LinearLayout top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.addView(createTextView(16, Color.WHITE, offer.getDisplayData(), true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(createTextView(16, getColor(R.color.zpay_green), "BDT " + formatMoney(offer.price), true));
            row.addView(top);
            String validity = offer.getValidityLabel();
            // Validity is appended after a bullet only when the label is not empty.
            String detail = offer.getTitle() + (validity.isEmpty() ? "" : " \u2022 " + validity);
            row.addView(createTextView(13, getColor(R.color.zpay_text_muted), detail, false));
            // Commission is shown only when positive.
            if (offer.commission > 0) {
                row.addView(createTextView(12, getColor(R.color.zpay_amber),
                        "Commission BDT " + formatMoney(offer.commission), false));
            }
            // Kind 1 receives the tapped offer.
            row.setOnClickListener(new MultiActionClickListener(1, this, offer));
            card.addView(row, bottomMarginParams(dp(10)));
        }
        this.bodyContainer.addView(card, bottomMarginParams(0));
    }

    public final void showNumberEntry() {
        this.screenState = 3;
        this.pinInput = null;
        cancelHoldCallbacks();
        this.holdButton = null;
        newBody();
        LinearLayout card = createTileLayout();
        addTitle(card, "Mobile Number");
        // With no bundle the value is "", which createInfoTile shows as "Bundle: Unavailable";
        // otherwise title and price such as "... • BDT 49.5".
        card.addView(createInfoTile("Bundle", this.selectedBundle == null ? "" : this.selectedBundle.getTitle()
                + " \u2022 BDT " + formatMoney(this.selectedBundle.price)), bottomMarginParams(dp(12)));

        LinearLayout numberRow = new LinearLayout(this);
        numberRow.setOrientation(LinearLayout.HORIZONTAL);
        numberRow.setGravity(Gravity.CENTER_VERTICAL);
        numberRow.setPadding(dp(12), 0, dp(12), 0);
        numberRow.setBackground(createCardBackground(false));
        TextView contactButton = createTextView(18, getColor(R.color.zpay_green), "\u260E", true);
        contactButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        contactButton.setContentDescription("Pick contact");
        // Kind 2 handles the contact icon.
        contactButton.setOnClickListener(new BundleClickListener(this, 2));
        numberRow.addView(contactButton, new LinearLayout.LayoutParams(dp(46), dp(54)));
        this.numberInput = createEditText(InputType.TYPE_CLASS_PHONE, operatorDisplayName(this.selectedOperator) + " number");
        this.numberInput.setBackgroundColor(Color.TRANSPARENT);
        // Fourteen characters let a pasted "+8801712345678" fit before it is normalized.
        this.numberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        // The stored number is filled in before the watcher is attached, so redrawing this step
        // does not discard the state that typing would discard.
        this.numberInput.setText(this.mobileNumber);
        // The cursor is placed after the prefilled digits.
        this.numberInput.setSelection(this.numberInput.getText().length());
        // Watcher kind 0 follows typing in the number field.
        this.numberInput.addTextChangedListener(new BundleTextWatcher(this, 0));
        this.numberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Kind 0 handles the keyboard's Done action on this field.
        this.numberInput.setOnEditorActionListener(new BundleEditorActionListener(this, 0));
        // The focus handler also receives numberRow, the container drawn around the field.
        this.numberInput.setOnFocusChangeListener(new FocusChangeHandler(this, numberRow, 0));
        numberRow.addView(this.numberInput, new LinearLayout.LayoutParams(0, dp(58), 1f));
        card.addView(numberRow, bottomMarginParams(dp(14)));

        this.continueButton = createPrimaryButton("Continue");
        this.continueButton.setOnClickListener(new BundleClickListener(this, 3));
        // Continue starts enabled only if the stored number fits the operator; with GP selected,
        // "01812345678" leaves it disabled.
        setButtonEnabled(this.continueButton, isValidNumber(this.mobileNumber));
        card.addView(this.continueButton, bottomMarginParams(dp(10)));

        TextView favoriteStatus = createTextView(12, Color.parseColor("#C8D6EC"), "", false);
        favoriteStatus.setGravity(Gravity.CENTER);
        favoriteStatus.setVisibility(View.GONE);
        Button addFavorite = createSecondaryButton("Add Favorite Number");
        // The favorite handler gets no dialog, the button itself and the status line under it.
        addFavorite.setOnClickListener(new ActionClickListener2(this, (Dialog) null, addFavorite, favoriteStatus));
        card.addView(addFavorite, bottomMarginParams(dp(6)));
        card.addView(favoriteStatus, bottomMarginParams(0));
        this.bodyContainer.addView(card, bottomMarginParams(dp(14)));

        LinearLayout favoritesCard = createTileLayout();
        addTitle(favoritesCard, "Favorite Numbers");
        this.favoritesContainer = new LinearLayout(this);
        this.favoritesContainer.setOrientation(LinearLayout.VERTICAL);
        favoritesCard.addView(this.favoritesContainer, bottomMarginParams(0));
        this.bodyContainer.addView(favoritesCard, bottomMarginParams(0));
        // The container exists now, so the cached or loaded favorites are drawn into it.
        renderFavorites();
        focusWithDelay(this.numberInput);
    }

    // Fills favoritesContainer; tap picks the number, long press opens edit and remove.
    public final void renderFavorites() {
        // Off the number step there is no container, so calls from favorite updates do nothing.
        if (this.favoritesContainer == null) return;
        this.favoritesContainer.removeAllViews();
        if (this.favorites.isEmpty()) {
            TextView empty = createTextView(13, getColor(R.color.zpay_text_muted),
                    this.loadingFavorites ? "Loading favorites..." : "No favorite numbers yet.", false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(12), dp(10), dp(12), dp(10));
            empty.setBackgroundResource(R.drawable.bg_dashboard_tile);
            this.favoritesContainer.addView(empty, bottomMarginParams(0));
            return;
        }
        for (RecipientDetails favorite : this.favorites) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setPadding(dp(14), dp(11), dp(14), dp(11));
            item.setBackgroundResource(R.drawable.bg_dashboard_tile);
            item.addView(createTextView(15, Color.WHITE, favorite.label, true));
            // phone holds the operator name; when blank the name is derived from the operator
            // code, so "BL" shows "Banglalink".
            String operator = favorite.phone.isEmpty() ? operatorDisplayName(favorite.currency) : favorite.phone;
            item.addView(createTextView(13, getColor(R.color.zpay_text_muted),
                    favorite.accountNumber + " \u2022 " + operator, false));
            // Kind 2 receives the tapped favorite; the long-press listener gets it with kind 0.
            item.setOnClickListener(new MultiActionClickListener(2, this, favorite));
            item.setOnLongClickListener(new FavoriteLongClickListener(this, favorite, 0));
            this.favoritesContainer.addView(item, bottomMarginParams(dp(8)));
        }
    }

    public final void showPinVerification(boolean autoFingerprint) {
        this.screenState = 4;
        this.numberInput = null;
        cancelHoldCallbacks();
        this.holdButton = null;
        newBody();
        LinearLayout card = createTileLayout();
        addTitle(card, "Verify to continue");
        // Summary reads operator, number and, when a bundle is selected, its price.
        String summary = operatorDisplayName(this.selectedOperator) + " \u2022 " + this.mobileNumber
                + (this.selectedBundle == null ? "" : " \u2022 BDT " + formatMoney(this.selectedBundle.price));
        card.addView(createInfoTile("Bundle", summary), bottomMarginParams(dp(12)));
        // The fingerprint button and the "or" line appear only when fingerprint can be used.
        boolean fingerprint = isFingerprintAvailable();
        if (fingerprint) {
            Button fingerprintButton = createSecondaryButton("Use Fingerprint");
            fingerprintButton.setCompoundDrawablePadding(dp(8));
            fingerprintButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forgot_fingerprint, 0, 0, 0);
            // Kind 4 handles the fingerprint button.
            fingerprintButton.setOnClickListener(new BundleClickListener(this, 4));
            card.addView(fingerprintButton, bottomMarginParams(dp(8)));
            TextView or = createTextView(13, getColor(R.color.zpay_text_muted), "or", false);
            or.setGravity(Gravity.CENTER);
            card.addView(or, bottomMarginParams(dp(8)));
        }
        // Digits only, masked as a password.
        this.pinInput = createEditText(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "PIN");
        // Six characters at most; submitPin requires at least four, so valid PINs have four to six
        // digits.
        this.pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        this.pinInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Watcher kind 1 follows the PIN field; the Verify button starts disabled.
        this.pinInput.addTextChangedListener(new BundleTextWatcher(this, 1));
        this.pinInput.setOnEditorActionListener(new BundleEditorActionListener(this, 1));
        card.addView(this.pinInput, bottomMarginParams(dp(12)));
        this.continueButton = createPrimaryButton("Verify PIN");
        // Kind 5 handles "Verify PIN".
        this.continueButton.setOnClickListener(new BundleClickListener(this, 5));
        setButtonEnabled(this.continueButton, false);
        card.addView(this.continueButton, bottomMarginParams(0));
        this.bodyContainer.addView(card, bottomMarginParams(0));
        // The automatic prompt is bound to this sessionId, so it is dropped when the number
        // changes before it runs.
        if (autoFingerprint && fingerprint) {
            // The prompt runs 350 ms later, after the new body has been laid out.
            this.bodyContainer.postDelayed(new RequestTimeoutRunnable(this, this.sessionId), 350L);
        } else {
            // Without the automatic prompt the PIN field takes focus.
            focusWithDelay(this.pinInput);
        }
    }

    /**
     * BundleTask 1: the submit got no answer, so its outcome is unknown. The request has ended on
     * this side, but its recovery record stays, which blocks a second hold until it is resolved.
     */
    public final void showStatusStep() {
        // Clearing the flag ends the submit-in-flight state that refuses close, back and operator
        // change.
        this.pendingPinPrompt = false;
        this.screenState = 5;
        // cancelHoldCallbacks re-enables the hold button, so it must run before the button is
        // disabled here.
        cancelHoldCallbacks();
        if (this.holdButton != null) {
            this.holdButton.setEnabled(false);
            this.holdButton.setMessage("Status is being confirmed");
        }
    }

    // ---- Requests ----

    public final void loadFavorites() {
        // Set before the task is queued, so an empty list drawn meanwhile shows the loading text.
        this.loadingFavorites = true;
        this.backgroundExecutor.execute(new BundleTask(this, 8));
    }

    public final void startNumberValidation() {
        // A second Continue while a check is running is ignored.
        if (this.validating) return;
        hideKeyboard();
        if (this.numberInput != null) {
            // When the number step is not shown the stored number is checked as it is.
            this.mobileNumber = normalizeNumber(this.numberInput.getText().toString());
        }
        if (this.selectedBundle == null) {
            showOperatorPicker();
            return;
        }
        // The format is checked before the operator, so a malformed number gets the general
        // message.
        if (!isBangladeshMobile(this.mobileNumber)) {
            DialogUi.showErrorDialog(this, "Please enter a valid Bangladesh mobile number.");
            return;
        }
        if (!matchesOperator(this.selectedOperator, this.mobileNumber)) {
            DialogUi.showErrorDialog(this, "This number does not match the selected operator.");
            return;
        }
        this.validating = true;
        // The button is disabled and a progress dialog shown until BundleTask kind 2 reports back.
        setButtonEnabled(this.continueButton, false);
        showProgress("Checking number...");
        this.backgroundExecutor.execute(new BundleTask(this, 2));
    }

    public final void submitPin() {
        // Ignored while a check or a submit is in flight.
        if (this.validating || this.pendingPinPrompt) return;
        hideKeyboard();
        this.pinText = this.pinInput == null ? "" : this.pinInput.getText().toString().trim();
        // Fewer than four characters or any non-digit is rejected: "123" and "12a4" both fail.
        if (this.pinText.length() < 4 || !TextUtils.isDigitsOnly(this.pinText)) {
            DialogUi.showErrorDialog(this, "Please enter a valid PIN.");
            return;
        }
        setButtonEnabled(this.continueButton, false);
        showProgress("Verifying PIN...");
        // ActionRunnable kind 19 verifies the PIN on the background thread.
        this.backgroundExecutor.execute(new ActionRunnable(19, this, this.pinText));
    }

    public final void startPreview() {
        // The flag also stops a second preview request while one is queued.
        if (this.validating) return;
        this.validating = true;
        showProgress("Preparing preview...");
        this.backgroundExecutor.execute(new BundleTask(this, 5));
    }

    public final boolean isFingerprintAvailable() {
        // Both the app setting and a strong biometric usable on the device are required.
        return this.userSession.isBiometricEnabled() && BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public final void startFingerprintVerify(boolean userInitiated) {
        // Availability is checked before the busy guard, so verificationActive is cleared even
        // while a request runs.
        if (!isFingerprintAvailable()) {
            this.verificationActive = false;
            // Only a tap reports this; the automatic attempt fails silently.
            if (userInitiated) {
                DialogUi.showErrorDialog(this, "Fingerprint is not available on this phone.");
            }
            return;
        }
        if (this.validating || this.pendingPinPrompt) return;
        this.fingerprintLaunched = true;
        this.verificationActive = true;
        hideKeyboard();
        // The result comes back through BundleFingerprintCallback, which calls the onFingerprint
        // methods below.
        BiometricTxnHelper.enableBiometricPayment(this, this.apiClient, this.userSession, "BUNDLE",
                "Verify bundle purchase", new BundleFingerprintCallback(this));
    }

    // The fingerprint gave a pin_proof: the preview is loaded with verified_by FINGERPRINT.
    public final void onFingerprintVerified(String pinProof) {
        this.verificationActive = false;
        // A result that arrives after the user left the verification step is ignored.
        if (this.screenState != 4) return;
        this.fingerprintVerified = true;
        this.pinVerified = false;
        // The proof is trimmed and replaces any earlier one; the typed PIN is discarded.
        this.previewReference = pinProof == null ? "" : pinProof.trim();
        this.pinText = "";
        startPreview();
    }

    // The fingerprint could not be used; the PIN field takes over, with the reason if any.
    public final void onFingerprintFallback(String message) {
        this.verificationActive = false;
        this.fingerprintVerified = false;
        if (message != null && !message.trim().isEmpty()) {
            DialogUi.showErrorDialog(this, message.trim());
        }
        // focusWithDelay ignores null, so a fallback after leaving the step does nothing there.
        focusWithDelay(this.pinInput);
    }

    public final void onFingerprintCancelled() {
        this.verificationActive = false;
    }

    // Called when a hold starts on the preview's hold button (ActionTouchListener kind 1).
    public final void startHold() {
        // A hold is ignored while a submit is in flight, off the preview step, or while the button
        // is disabled.
        if (this.pendingPinPrompt || this.holdButton == null || !this.holdButton.isEnabled()) return;
        this.holdCompleted = false;
        this.holdStartTime = System.currentTimeMillis();
        this.holdButton.progress = 0;
        this.holdButton.setMessage("Keep holding...");
        // Removing both tasks first keeps a restarted hold from running two timers at once.
        this.mainHandler.removeCallbacks(this.holdTickTask);
        this.mainHandler.removeCallbacks(this.holdCompleteTask);
        this.mainHandler.post(this.holdTickTask);
        // BundleProgressRunnable fills the bar over 1200 ms; the confirmation follows it.
        this.mainHandler.postDelayed(this.holdCompleteTask, 1200L);
    }

    // Stops the hold timers and puts the hold control back to its initial state.
    public final void cancelHoldCallbacks() {
        // Any pending tick or completion is dropped, then the button is re-enabled and emptied.
        this.mainHandler.removeCallbacks(this.holdTickTask);
        this.mainHandler.removeCallbacks(this.holdCompleteTask);
        this.holdStartTime = 0L;
        this.holdCompleted = false;
        if (this.holdButton != null) {
            this.holdButton.setEnabled(true);
            this.holdButton.progress = 0;
            this.holdButton.setMessage("");
        }
    }

    // Called on every definitive submit result: the recovery record of that submit is dropped.
    public final void showPendingToast() {
        // The recovery record is removed only when an id was registered for this submit.
        if (!this.pendingToast.isEmpty()) {
            PendingFinancialRecovery.removeOperation(this, this.pendingToast);
        }
        // Clearing both values makes the next purchase start with a new id and key.
        this.pendingToast = "";
        this.pendingNumberLabel = "";
    }

    // A changed number or offer invalidates an automatic fingerprint prompt still queued for it.
    public final void resetSelectionState() {
        // A new sessionId no longer matches the value the queued fingerprint prompt carries.
        this.sessionId++;
        this.verificationActive = false;
        this.fingerprintLaunched = false;
        cancelHoldCallbacks();
    }

    public final boolean isValidNumber(String value) {
        // The value is normalized first; GP with "01712345678" passes, with "01812345678" fails.
        String number = normalizeNumber(value);
        return isBangladeshMobile(number) && matchesOperator(this.selectedOperator, number);
    }

    public final String operatorDisplayName(String code) {
        // Trimmed and upper-cased, and full names are accepted as well as the short codes for
        // Banglalink and Teletalk.
        switch (code == null ? "" : code.trim().toUpperCase(Locale.US)) {
            case "GP":
                return "Grameenphone";
            case "ROBI":
                return "Robi";
            case "AIRTEL":
                return "Airtel";
            case "BL":
            case "BANGLALINK":
                return "Banglalink";
            case "TT":
            case "TELETALK":
                return "Teletalk";
            default:
                // Unknown codes are shown as given, trimmed, so "Foo " becomes "Foo".
                return code == null ? "" : code.trim();
        }
    }

    public final String optStringField(String key, String fallback) {
        // Missing or blank preview values give the fallback, as does a null previewJson.
        String value = this.previewJson == null ? "" : this.previewJson.optString(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }

    public final double optDoubleField(double fallback, String key) {
        // Note the argument order, fallback then key; missing or JSON null values give the
        // fallback, and optDouble also returns it for text that is not a number.
        if (this.previewJson == null || !this.previewJson.has(key) || this.previewJson.isNull(key)) return fallback;
        return this.previewJson.optDouble(key, fallback);
    }

    // ---- Favorites ----

    public final String favoritesKey() {
        // Only the digits of the stored phone are kept: "+880 1712-345678" gives
        // "bundle_favorites_8801712345678", and no phone gives "bundle_favorites_guest".
        String phone = this.userSession.getSecure("user_phone");
        phone = phone == null ? "" : phone.replaceAll("\\D+", "");
        return "bundle_favorites_" + (phone.isEmpty() ? "guest" : phone);
    }

    public final void readCachedFavorites() {
        // The list is emptied first, so a missing key ("[]") leaves no favorites.
        this.favorites.clear();
        try {
            JSONArray array = new JSONArray(this.favoritesPrefs.getString(favoritesKey(), "[]"));
            // Reading stops once MAX_FAVORITES entries are kept.
            for (int i = 0; i < array.length() && this.favorites.size() < MAX_FAVORITES; i++) {
                RecipientDetails favorite = favoriteFromJson(array.optJSONObject(i), null);
                // Entries without a valid number are skipped, and the first entry for a number
                // wins over later duplicates.
                if (favorite != null && !isFavoriteNumber(favorite.accountNumber)) {
                    this.favorites.add(favorite);
                }
            }
        } catch (Exception exception) {
            // An unreadable cache is dropped whole; the server list replaces it anyway.
            this.favorites.clear();
        }
    }

    public final void saveFavorites() {
        JSONArray array = new JSONArray();
        try {
            for (RecipientDetails favorite : this.favorites) {
                JSONObject item = new JSONObject();
                // Keys match those favoriteFromJson reads, so a saved list reads back the same;
                // the label goes under "name", which it reads after "nickname".
                item.put("id", favorite.name);
                item.put("name", favorite.label);
                item.put("number", favorite.accountNumber);
                item.put("operator", favorite.currency);
                item.put("operator_name", favorite.phone);
                item.put("country_code", favorite.countryCode);
                item.put("dial_code", favorite.dialCode);
                item.put("account_type", favorite.accountType);
                array.put(item);
            }
        } catch (Exception ignored) {
        }
        // apply writes in the background; the in-memory list is already current.
        this.favoritesPrefs.edit().putString(favoritesKey(), array.toString()).apply();
        // Every change of the list is saved through here, so the shown rows follow it.
        renderFavorites();
    }

    /**
     * Replaces the list with data.favorites. Returns false when there is no such array, so the
     * caller merges its own change instead.
     */
    public final boolean importFavorites(JSONObject data) {
        // The loading state ends whether or not the reply held a list.
        this.loadingFavorites = false;
        JSONArray array = data == null ? null : data.optJSONArray("favorites");
        if (array == null) {
            renderFavorites();
            return false;
        }
        // The list is replaced only when the array exists; an empty array clears every favorite.
        this.favorites.clear();
        for (int i = 0; i < array.length() && this.favorites.size() < MAX_FAVORITES; i++) {
            RecipientDetails favorite = favoriteFromJson(array.optJSONObject(i), null);
            if (favorite != null && !isFavoriteNumber(favorite.accountNumber)) {
                this.favorites.add(favorite);
            }
        }
        // The imported list is cached and redrawn through saveFavorites.
        saveFavorites();
        return true;
    }

    public final boolean isFavoriteNumber(String number) {
        // Stored numbers are normalized by favoriteFromJson, so the input is normalized to match.
        String normalized = normalizeNumber(number);
        for (RecipientDetails favorite : this.favorites) {
            if (favorite.accountNumber.equals(normalized)) return true;
        }
        return false;
    }

    public final void renameFavorite(RecipientDetails favorite, String newName) {
        // A favorite that is no longer in the list is left alone.
        int index = this.favorites.indexOf(favorite);
        if (index < 0) return;
        // A new entry keeps every field but the label, which is stored as given.
        this.favorites.set(index, new RecipientDetails(favorite.name, newName, favorite.accountNumber,
                favorite.countryCode, favorite.dialCode, favorite.phone, favorite.currency, favorite.accountType));
        saveFavorites();
    }

    // A removed favorite that was picked for this purchase no longer names it.
    public final void clearSelectionIfMatches(RecipientDetails favorite) {
        // Only the picked name is cleared; the number itself stays selected.
        if (favorite != null && favorite.accountNumber.equals(normalizeNumber(this.mobileNumber))) {
            this.previewNumber = "";
        }
    }

    // A failed favorite save or rename; the request is over, so the dialog can be used again.
    public final void showValidationError(String message, Button saveButton, Button cancelButton, TextView status, TextView outerStatus) {
        // status must not be null; outerStatus may be.
        this.submitting = false;
        setButtonEnabled(saveButton, true);
        setButtonEnabled(cancelButton, true);
        status.setText(message);
        status.setVisibility(View.VISIBLE);
        // The status under the Add Favorite button said "Saving favorite..."; the error is shown
        // in the dialog instead.
        if (outerStatus != null) {
            outerStatus.setVisibility(View.GONE);
        }
    }

    public final void showRemoveError(String message, Button cancelButton, Button removeButton, TextView status) {
        // Ends the in-flight state of a failed removal and restores both buttons and the "Remove"
        // label.
        this.submitting = false;
        setButtonEnabled(cancelButton, true);
        setButtonEnabled(removeButton, true);
        removeButton.setText("Remove");
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    // ---- Views ----

    public final void updateBottomPadding() {
        // Does nothing before the first body exists; the bottom padding is dp(24) plus the inset
        // in pixels.
        if (this.bodyScroll == null) return;
        this.bodyScroll.setPadding(dp(16), dp(8), dp(16), dp(24) + this.bottomInset);
    }

    // Slides the new body in from the right, or from the left when going back.
    public final void animateBodySwap() {
        if (this.bodyContainer == null) return;
        // The sign of the offset picks the side the body enters from.
        float offset = dp(36) * (this.slideBackward ? -1 : 1);
        // Reset right away so only the next swap slides backward.
        this.slideBackward = false;
        this.bodyContainer.setAlpha(0f);
        this.bodyContainer.setTranslationX(offset);
        // The body fades in and slides to its place over 220 ms.
        this.bodyContainer.animate().alpha(1f).translationX(0f).setDuration(220L).start();
    }

    public final void addTitle(LinearLayout card, String text) {
        TextView title = createTextView(20, Color.WHITE, text, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, bottomMarginParams(dp(14)));
    }

    public final LinearLayout createTileLayout() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(20), dp(18), dp(20));
        card.setBackgroundResource(R.drawable.bg_glass_card);
        return card;
    }

    public final View createEmptyState(String title, String message, boolean retry) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(16), dp(20), dp(16), dp(16));
        box.setBackgroundResource(R.drawable.bg_dashboard_tile);
        TextView titleView = createTextView(16, Color.WHITE, title, true);
        titleView.setGravity(Gravity.CENTER);
        box.addView(titleView, bottomMarginParams(dp(6)));
        TextView messageView = createTextView(13, getColor(R.color.zpay_text_muted), message, false);
        messageView.setGravity(Gravity.CENTER);
        // The message keeps a bottom margin only when a retry button follows it.
        box.addView(messageView, bottomMarginParams(retry ? dp(12) : 0));
        if (retry) {
            Button retryButton = createSecondaryButton("Try Again");
            // Kind 0 of BundleClickListener handles "Try Again".
            retryButton.setOnClickListener(new BundleClickListener(this, 0));
            box.addView(retryButton, bottomMarginParams(0));
        }
        return box;
    }

    public final TextView createTextView(int sp, int color, String text, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text == null ? "" : text);
        view.setTextColor(color);
        // setTextSize without a unit takes the value as sp.
        view.setTextSize(sp);
        if (bold) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }
        return view;
    }

    public final View createInfoTile(String label, String value) {
        TextView row = createTextView(14, Color.WHITE, label + ": "
                + (value == null || value.trim().isEmpty() ? "Unavailable" : value.trim()), false);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackgroundResource(R.drawable.bg_dashboard_tile);
        return row;
    }

    public final EditText createEditText(int inputType, String hint) {
        EditText input = new EditText(this);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(getColor(R.color.zpay_text_muted));
        input.setHint(hint);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setMinHeight(dp(58));
        input.setBackgroundResource(R.drawable.bg_input);
        applyCursorStyle(input);
        return input;
    }

    public final void applyCursorStyle(EditText input) {
        if (input == null) return;
        input.setHighlightColor(Color.parseColor("#5535E681"));
        // The drawable setters exist from API 29; on failure or on older systems the handle is
        // patched through MfsActivity instead.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                input.setTextCursorDrawable(getDrawable(R.drawable.bg_auth_cursor));
                input.setTextSelectHandle(getDrawable(R.drawable.bg_auth_text_handle));
                return;
            } catch (Exception ignored) {
            }
        }
        // The field name is passed as it stands for MfsActivity to patch the selection handle.
        MfsActivity.patchSelectHandle(input, "mTextSelectHandleRes");
    }

    public final Drawable createCardBackground(boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(20));
        background.setColor(Color.parseColor("#15345A"));
        // The focused variant gets a thicker green stroke, the normal one a thin blue-grey stroke.
        background.setStroke(dp(focused ? 2 : 1), focused ? getColor(R.color.zpay_green) : Color.parseColor("#4B668A"));
        return background;
    }

    public final Drawable createRoundedFill(int color, int radiusDp) {
        GradientDrawable background = new GradientDrawable();
        // The radius is given to dp(...) before it is set.
        background.setCornerRadius(dp(radiusDp));
        background.setColor(color);
        return background;
    }

    public final Button createPrimaryButton(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.parseColor("#07172F"));
        button.setTextSize(15);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.bg_primary_button);
        button.setMinHeight(dp(52));
        return button;
    }

    public final Button createSecondaryButton(String text) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.bg_secondary_button);
        button.setMinHeight(dp(52));
        return button;
    }

    // Shows the dialog on a transparent window, 90 % of the screen wide and at most 430dp.
    public final void showStyledDialog(Dialog dialog) {
        // The window size is applied after show(), once the dialog's window is set up.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 90 % of the screen width and dp(430).
            int width = Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.9f), dp(430));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void focusWithDelay(EditText input) {
        if (input == null) return;
        // ActionRunnable kind 20 runs 120 ms later with the field, after the new body has been
        // laid out.
        input.postDelayed(new ActionRunnable(20, this, input), 120L);
    }

    public final void showProgress(String message) {
        // Only one progress dialog is shown at a time.
        DialogUi.dismissDialog(this.progressDialog);
        // The old dialog is closed before the new one is shown and stored.
        this.progressDialog = DialogUi.showProgressDialog(this, message);
    }

    public final void dismissProgress() {
        DialogUi.dismissDialog(this.progressDialog);
        // The reference is dropped so a later dismiss does not touch the closed dialog.
        this.progressDialog = null;
    }
}
