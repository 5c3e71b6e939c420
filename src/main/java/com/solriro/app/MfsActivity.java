/*
 * Drives a four-step send-money screen: receiver number, amount, verification by PIN or
 * fingerprint, then a preview with a hold-to-confirm control. Each step method first calls
 * clearContent, sets currentStep and builds its card in code inside contentContainer, while the
 * draft (receiver, amounts, reference, PIN, proof, preview and token) lives in fields shared by
 * all steps. Slow work is queued as numbered MfsActionTask jobs on a single-thread executor, so
 * jobs run one at a time in submission order, and flags such as loadingOptions and checkingBalance
 * stop repeat requests. Static helpers turn server JSON into fee, total and rate text, and
 * favorites and wallet currency are kept per signed-in account in shared preferences.
 */
package com.solriro.app;

import banner.BannerRotator;

import layout.LayoutChangeListener;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.emoji2.text.UiThreadTask;
import androidx.fragment.app.ScreenBackCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.biometric.BiometricManager;
import app.analysis.StringUtils;
import app.api.ApiClient;
import app.api.ApiResponse;
import app.callbacks.BiometricTxnHelper;
import app.callbacks.CallbackDispatcher;
import app.callbacks.FavoriteDraft;
import app.callbacks.FavoriteLongClickListener;
import app.callbacks.FocusChangeHandler;
import app.callbacks.HoldToConfirmTouchListener;
import app.callbacks.HoldToConfirmView2;
import app.callbacks.MfsActionTask;
import app.callbacks.MfsClickListener;
import app.callbacks.MfsEditorActionListener;
import app.callbacks.MfsTextWatcher;
import app.callbacks.MultiActionClickListener;
import app.callbacks.ParentTouchListener;
import app.callbacks.PendingFinancialRecovery;
import app.callbacks.ScrollTopTask;
import app.callbacks.UiTask;
import app.core.DialogUi;
import app.core.ScreenNavigator;
import app.core.ServiceHoursFormatter;
import app.messaging.FingerprintCallback;
import app.session.SessionManager;

import androidx.activity.result.ActivityResultLauncher;

import com.solriro.app.base.ActivityHost;

import text.TextHelper;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity holds the whole flow; steps pass data through the mutable public fields below
 * rather than through method arguments, so clearing or resetting a field in one step affects what
 * later steps show and send.
 */
public class MfsActivity extends ActivityHost {

    public static final int DEFAULT_MODE = 0;
    /**
     * A single worker thread, so queued jobs never overlap. onDestroy calls shutdownNow, which
     * interrupts the running job and drops the queued ones.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; refreshTask and delayedTask are removed from it in cancelHold,
     * clearContent and onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * In-memory favorites for the current provider and account. onCreate fills it with malformed
     * and duplicate entries dropped, and saveFavorites writes the whole list back as JSON.
     */
    public final ArrayList<FavoriteDraft> favorites = new ArrayList<>();
    /**
     * Kept as single instances so that mainHandler.removeCallbacks can cancel every pending post
     * of them by identity.
     */
    public final MfsActionTask refreshTask = new MfsActionTask(this, 9);
    public final BannerRotator delayedTask = new BannerRotator(25, this);

    public ScrollView bodyScroll;
    public LinearLayout contentContainer;
    public LinearLayout previewLayout;
    public TextView rateLabel;
    public EditText receiverInput;
    public EditText amountInput;
    public EditText pinInput;
    public EditText referenceInput;
    public HoldToConfirmView2 holdConfirmView;

    /**
     * At most one progress dialog is tracked; showProgress dismisses the old one before storing
     * the new one.
     */
    public Dialog progressDialog;
    public ApiClient apiClient;
    public SessionManager accountStore;
    public SharedPreferences favoritesPrefs;
    public SharedPreferences statePrefs;

    public ActivityResultLauncher activityLauncher;

    /**
     * Replaced in onCreate, which only ever sets one of two codes: NAGAD when the requested
     * provider contains that text, otherwise BKASH.
     */
    public String providerCode = "BKASH";
    public String providerName = "bKash";
    public String receiverNumber = "";
    public String pin = "";
    /**
     * Sent as pin_proof only when pinVerified or biometricAuth is set and this is non-empty.
     * Returning to step 1 or 2 clears it.
     */
    public String pinProof = "";
    /**
     * Upper-case wallet currency, restored per account in onCreate. setWalletCurrency accepts only
     * MYR or BDT. Empty means not yet known, and validateReceiver then loads amount options before
     * showing the amount step.
     */
    public String walletCurrency = "";
    public String amountText = "";
    public String amountMyrText = "";
    public String reference = "";
    public String pendingNote = "";
    /**
     * Sent with the final request. It is cleared whenever the flow returns to step 1 or 2 or the
     * receiver number changes, so an old token cannot go with new details.
     */
    public String previewToken = "";
    /**
     * BDT per 1 MYR. It only matters for MYR wallets, see hasUsableRate.
     */
    public double exchangeRate;

    public JSONObject preview;
    public JSONObject submitResult;
    /**
     * clearPendingReceipt cancels recovery for this id before emptying it.
     */
    public String pendingReceiptId = "";
    /**
     * 1 receiver, 2 amount, 3 verify, 4 preview. fitPreviewHeight, scrollToTop and scrollToInput
     * act only when this is 4.
     */
    public int currentStep = 1;
    public boolean loadingOptions;
    public boolean pending;
    public boolean pinVerified;
    public boolean biometricAuth;
    public boolean checkingBalance;
    public boolean rateAvailable;
    public boolean sending;
    public boolean retrying;
    public boolean inputLocked;
    public boolean resultReady;
    /**
     * Reset to 0 by cancelHold and clearContent.
     */
    public long holdStartTime;

    /**
     * Prefers text the server already formatted: the first non-blank of total_debit_text,
     * total_pay_text and wallet_debit_text. Otherwise it formats the first present, non-null
     * number of total_debit, total_pay and wallet_debit in the first non-blank currency. Example:
     * {"total_pay": 1020, "wallet_currency": "bdt"} gives currency bdt and formatMoney("1020",
     * "bdt"), which is 1020 BDT.
     */
    public static String formatTotalPay(JSONObject data) {
        if (data == null) return "Unavailable";
        String formatted = firstNonEmpty(
                data.optString("total_debit_text", ""),
                data.optString("total_pay_text", ""),
                data.optString("wallet_debit_text", ""));
        if (!formatted.isEmpty()) {
            return formatted;
        }
        String currency = firstNonEmpty(
                data.optString("wallet_currency", ""),
                data.optString("total_debit_currency", ""),
                data.optString("currency", ""));
        // A key that is present but holds JSON null is skipped, so the next candidate is tried.
        Object amount = null;
        if (data.has("total_debit") && !data.isNull("total_debit")) {
            amount = data.opt("total_debit");
        } else if (data.has("total_pay") && !data.isNull("total_pay")) {
            amount = data.opt("total_pay");
        } else if (data.has("wallet_debit") && !data.isNull("wallet_debit")) {
            amount = data.opt("wallet_debit");
        }
        // Unavailable appears only when no amount key is usable. A zero or unparsable amount
        // prints as 0 BDT or RM 0.00.
        return amount == null ? "Unavailable" : formatMoney(String.valueOf(amount), currency);
    }

    /**
     * Tries rate.myr_to_bdt, then rate.value, then a number inside rate.text. Each candidate
     * counts only when it is above zero. Last it tries top-level rate_text, and it returns 0 when
     * nothing is found. data must be non-null. Example: {"rate": {"text": "RM 1 = 27.5 BDT"}}
     * skips both zero fields and yields 27.5, because extractFirstNumber keeps the last number,
     * not the 1.
     */
    public static double parseRate(JSONObject data) {
        JSONObject rate = data.optJSONObject("rate");
        if (rate != null) {
            double value = rate.optDouble("myr_to_bdt", 0D);
            if (value > 0D) return value;
            value = rate.optDouble("value", 0D);
            if (value > 0D) return value;
            // optString falls back to label only when the text key is absent. A present empty text
            // stops there and yields 0 from this step.
            value = extractFirstNumber(rate.optString("text", rate.optString("label", "")));
            if (value > 0D) return value;
        }
        return extractFirstNumber(data.optString("rate_text", ""));
    }

    /**
     * Looks in wallet first, then user, and returns the trimmed upper-case currency or empty.
     * Inside wallet the nested optString fallbacks apply only when a key is missing. So {"wallet":
     * {"wallet_currency": "", "currency": "MYR"}} reads the empty value, fails the blank test, and
     * moves on to user instead of using MYR.
     */
    public static String extractWalletCurrency(JSONObject data) {
        if (data == null) return "";
        JSONObject wallet = data.optJSONObject("wallet");
        if (wallet != null) {
            String currency = wallet.optString("wallet_currency",
                    wallet.optString("currency", wallet.optString("display_currency", "")));
            if (!currency.trim().isEmpty()) return currency.trim().toUpperCase(Locale.US);
        }
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            String currency = user.optString("wallet_currency", user.optString("currency", ""));
            if (!currency.trim().isEmpty()) return currency.trim().toUpperCase(Locale.US);
        }
        return "";
    }

    /**
     * An explicit fee_amount wins, in the currency taken from fee_currency, wallet_currency or
     * currency, or BDT when all are blank. Without it, MYR picks fee_rm and any other currency
     * picks fee_bdt. A missing field becomes the text null through String.valueOf, which
     * parseAmount turns into 0, so the row reads as a zero fee.
     */
    public static String formatFee(JSONObject data) {
        if (data == null) return "Unavailable";
        String currency = firstNonEmpty(
                data.optString("fee_currency", ""),
                data.optString("wallet_currency", ""),
                data.optString("currency", "")).trim().toUpperCase(Locale.US);
        if (data.has("fee_amount") && !data.isNull("fee_amount")) {
            return formatMoney(String.valueOf(data.opt("fee_amount")), currency);
        }
        if ("MYR".equals(currency)) {
            return formatMoney(String.valueOf(data.opt("fee_rm")), "MYR");
        }
        return formatMoney(String.valueOf(data.opt("fee_bdt")), "BDT");
    }

    /**
     * Skips null, blank and the literal text null in any case, and returns the trimmed first
     * survivor. Returns empty when every value is skipped.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Wallets that are not MYR, including an unknown empty currency, never need a rate. MYR needs
     * rateAvailable plus a finite positive rate. Example: MYR with a rate of NaN or 0 returns
     * false.
     */
    public static boolean hasUsableRate(String walletCurrency, boolean rateAvailable, double exchangeRate) {
        if (!"MYR".equalsIgnoreCase(walletCurrency)) return true;
        return rateAvailable && Double.isFinite(exchangeRate) && exchangeRate > 0D;
    }

    /**
     * True when any one of three signals points to the MYR case: service_mode is REMITTANCE (mode
     * is read only when service_mode is absent), wallet_currency is MYR, or country_code is MY.
     */
    public static boolean isMyrService(JSONObject data) {
        if (data == null) return false;
        String mode = data.optString("service_mode", data.optString("mode", "")).trim().toUpperCase(Locale.US);
        String currency = data.optString("wallet_currency", "").trim().toUpperCase(Locale.US);
        String country = data.optString("country_code", "").trim().toUpperCase(Locale.US);
        return "REMITTANCE".equals(mode) || "MYR".equals(currency) || "MY".equals(country);
    }

    /**
     * The argument is used directly as pixels; callers convert with dp first.
     */
    public static LinearLayout.LayoutParams paramsWithTopMargin(int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topDp;
        return params;
    }

    /**
     * Up to two decimals, no grouping, and always a dot separator whatever the device locale:
     * 27.456 gives 27.46 and 27.0 gives 27.
     */
    public static String formatRate(double value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Any code other than MYR or RM is shown as BDT with up to two decimals, and MYR or RM get a
     * fixed two decimals with an RM prefix. Example: (1500.5, "bdt") gives 1500.5 BDT, and (50,
     * "MYR") gives RM 50.00. currency must be non-null.
     */
    public static String formatAmount(double value, String currency) {
        String code = currency.trim().toUpperCase(Locale.US);
        if (!"MYR".equals(code) && !"RM".equals(code)) {
            return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " BDT";
        }
        return "RM " + new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    // Strips non-digits and turns an 880-prefixed number into the local 0-prefixed form.
    public static String normalizeNumber(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D+", "");
        // Only the exact 13-digit country-coded form is rewritten: 8801712345678 becomes
        // 01712345678. Other lengths pass through unchanged and are then rejected by the
        // 01-plus-nine-digit checks in the callers.
        if (digits.startsWith("880") && digits.length() == 13) {
            return "0" + digits.substring(3);
        }
        return digits;
    }

    /**
     * Removes thousands commas before parsing, so 1,500.50 gives 1500.5. Null, empty or unparsable
     * text returns 0 instead of throwing.
     */
    public static double parseAmount(String value) {
        String cleaned = "";
        try {
            if (value != null) {
                cleaned = value.replace(",", "").trim();
            }
            if (!cleaned.isEmpty()) {
                return Double.parseDouble(cleaned);
            }
        } catch (Exception ignored) {
        }
        return 0D;
    }

    // Uses the last number found in the text.
    public static double extractFirstNumber(String value) {
        // Each match overwrites result, and a failed parse keeps the previous value. Text with no
        // digits returns 0.
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(value == null ? "" : value);
        double result = 0D;
        while (matcher.find()) {
            try {
                result = Double.parseDouble(matcher.group(1));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Zero, negative or unparsable amounts return a zero display at once. RM 0.00 is used only
     * when the code is exactly MYR, so RM with zero gives 0 BDT. A blank or null currency is
     * formatted as BDT.
     */
    public static String formatMoney(String amountValue, String currency) {
        double amount = parseAmount(amountValue);
        String code = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
        if (amount <= 0D) {
            if (code.equals("MYR")) {
                return "RM 0.00";
            }
            return "0 BDT";
        }
        return formatAmount(amount, code.isEmpty() ? "BDT" : code);
    }

    /**
     * Trims first, then keeps at most 80 characters, the same limit as the reference field's
     * LengthFilter.
     */
    public static String truncateReference(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() > 80 ? trimmed.substring(0, 80) : trimmed;
    }

    // Older platforms only expose the selection handle resources through private fields.
    public static void patchSelectHandle(EditText input, String fieldName) {
        try {
            Field field = TextView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(input, R.drawable.bg_auth_text_handle);
        } catch (Exception ignored) {
        }
    }

    /**
     * Used when the launching intent has no provider extra or only a blank one. It is not final,
     * so a subclass can return a different default.
     */
    public String defaultProvider() {
        return "BKASH";
    }

    /**
     * Order matters here. The API client and session must exist before the redirect check,
     * statePrefs must be read before any step is drawn so walletCurrency is known, and
     * providerCode must be set before favorites load because favoritesKey includes it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mfs);

        this.apiClient = new ApiClient(this);
        this.accountStore = new SessionManager(this);

        String requestedProvider = getIntent().getStringExtra("provider");
        String defaultProvider = requestedProvider == null || requestedProvider.trim().isEmpty() ? defaultProvider() : requestedProvider;
        // Any requested text containing NAGAD, in any case, selects that provider; everything else
        // falls back to BKASH.
        String normalizedProvider = defaultProvider.trim().toUpperCase(Locale.US).contains("NAGAD") ? "NAGAD" : "BKASH";
        // When the navigator returns true, onCreate returns right away. Preferences, listeners,
        // favorites and the first background job are then never set up, and only the layout has
        // been inflated.
        if (ScreenNavigator.redirectIfNeeded(this, this.accountStore, normalizedProvider.equals("NAGAD") ? "Nagad" : "bKash", true)) return;

        this.favoritesPrefs = getSharedPreferences("zpay_mfs_favorites", MODE_PRIVATE);
        this.statePrefs = getSharedPreferences("zpay_mfs_state", MODE_PRIVATE);
        this.contentContainer = findViewById(R.id.mfsContentContainer);
        this.bodyScroll = findViewById(R.id.mfsBodyScroll);
        this.bodyScroll.addOnLayoutChangeListener(new LayoutChangeListener(1, this));

        // Registered during onCreate because result launchers must be registered before the
        // activity reaches the started state.
        this.activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CallbackDispatcher(5, this));

        // The currency is restored under the per-account prefix. The stored rate_bits entry is
        // removed on every start, while rateAvailable starts false, so an MYR wallet has no usable
        // rate until one is loaded again.
        if (this.statePrefs != null) {
            String accountPrefix = accountPrefsPrefix();
            this.walletCurrency = this.statePrefs.getString(accountPrefix + "wallet_currency", "");
            if (this.walletCurrency == null) this.walletCurrency = "";
            this.walletCurrency = this.walletCurrency.trim().toUpperCase(Locale.US);
            this.statePrefs.edit().remove(accountPrefix + "rate_bits").apply();
        }

        // The provider is resolved again with the same rule, this time into the fields used for
        // the title, the request body and the favorites key.
        String rawProvider = getIntent().getStringExtra("provider");
        if (rawProvider == null || rawProvider.trim().isEmpty()) {
            rawProvider = defaultProvider();
        }
        this.providerCode = rawProvider.trim().toUpperCase(Locale.US).contains("NAGAD") ? "NAGAD" : "BKASH";
        this.providerName = "NAGAD".equals(this.providerCode) ? "Nagad" : "bKash";

        TextView headerTitle = findViewById(R.id.mfsHeaderTitle);
        headerTitle.setText(this.providerName + " Send Money");

        findViewById(R.id.mfsBackButton).setOnClickListener(new MfsClickListener(this, 2));
        findViewById(R.id.mfsNotificationButton).setOnClickListener(new MfsClickListener(this, 5));
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, 6));

        this.favorites.clear();
        if (this.favoritesPrefs != null) {
            // Missing data defaults to an empty array, so a first run loads no favorites without
            // raising an error.
            String raw = this.favoritesPrefs.getString(favoritesKey(), "[]");
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) continue;
                    String name = item.optString("name", "").trim();
                    String number = normalizeNumber(item.optString("number", ""));
                    // Skips entries with no name, numbers that are not 01 plus nine digits after
                    // normalizing, and numbers already loaded. isFavorite checks the list as it
                    // grows, so only the first copy of a number is kept.
                    if (name.isEmpty() || !number.matches("^01\\d{9}$") || isFavorite(number)) continue;
                    this.favorites.add(new FavoriteDraft(name, number));
                }
            } catch (Exception exception) {
                // Unparsable stored JSON empties the list, including any entries added before the
                // failure, instead of failing the screen.
                this.favorites.clear();
            }
        }

        // Queued on the worker thread while the receiver step is built on the UI thread below.
        this.backgroundExecutor.execute(new MfsActionTask(this, 0));
        // true wipes the draft, so every fresh launch starts with an empty receiver, amount and
        // reference.
        showReceiverStep(true);
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed and the hold timers are removed before the executor stops, so no
        // hold tick runs on a destroyed screen. A job that is already running is only interrupted.
        DialogUi.dismissDialog(this.progressDialog);
        this.mainHandler.removeCallbacks(this.refreshTask);
        this.mainHandler.removeCallbacks(this.delayedTask);
        this.backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Always drops verification state (PIN, proof, biometric flag, preview and token) and the
     * references to the amount, PIN and reference fields, since clearContent has just removed
     * those views. clearDraft also wipes receiver, amounts, reference and note. With false, the
     * old receiver number is shown again in the field.
     */
    public final void showReceiverStep(boolean clearDraft) {
        clearContent();
        this.currentStep = 1;
        if (clearDraft) {
            this.receiverNumber = "";
            this.amountText = "";
            this.amountMyrText = "";
            this.reference = "";
            this.pendingNote = "";
        }
        this.pinVerified = false;
        this.pinProof = "";
        this.biometricAuth = false;
        this.pin = "";
        this.preview = null;
        this.previewToken = "";
        this.amountInput = null;
        this.pinInput = null;
        this.referenceInput = null;

        LinearLayout card = newCard();
        addHeader(card, "Receiver Number");
        card.addView(makeCaption("Receiver Number"));

        LinearLayout receiverRow = new LinearLayout(this);
        receiverRow.setOrientation(LinearLayout.HORIZONTAL);
        receiverRow.setGravity(Gravity.CENTER_VERTICAL);
        receiverRow.setPadding(dp(12), 0, dp(12), 0);
        // The row is drawn unselected here. The focus handler gets the row so it can restyle it.
        styleCard(receiverRow, false);

        ImageView contactButton = new ImageView(this);
        contactButton.setImageResource(R.drawable.ic_topup_contact_book);
        contactButton.setColorFilter(getColor(R.color.zpay_green));
        contactButton.setPadding(dp(8), dp(8), dp(8), dp(8));
        contactButton.setContentDescription("Pick contact");
        contactButton.setOnClickListener(new MfsClickListener(this, 3));
        receiverRow.addView(contactButton, new LinearLayout.LayoutParams(dp(46), dp(54)));

        View rowDivider = new View(this);
        rowDivider.setBackgroundColor(Color.parseColor("#335D789D"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(34));
        dividerParams.setMarginStart(dp(4));
        dividerParams.setMarginEnd(dp(10));
        receiverRow.addView(rowDivider, dividerParams);

        this.receiverInput = new EditText(this);
        this.receiverInput.setTextColor(Color.WHITE);
        this.receiverInput.setHintTextColor(getColor(R.color.zpay_text_muted));
        this.receiverInput.setHint("01XXXXXXXXX");
        this.receiverInput.setTextSize(16);
        this.receiverInput.setSingleLine(true);
        this.receiverInput.setInputType(InputType.TYPE_CLASS_PHONE);
        this.receiverInput.setPadding(dp(0), 0, dp(0), 0);
        this.receiverInput.setMinHeight(dp(58));
        this.receiverInput.setBackgroundColor(Color.TRANSPARENT);
        styleEditText(this.receiverInput);
        this.receiverInput.setOnFocusChangeListener(new FocusChangeHandler(this, receiverRow, 2));
        receiverRow.setOnClickListener(new MfsClickListener(this, 4));
        LinearLayout.LayoutParams receiverLp = new LinearLayout.LayoutParams(0, dp(62), 1);
        receiverRow.addView(this.receiverInput, receiverLp);
        // The cap counts raw characters, not digits. Validity is decided later by normalizeNumber
        // and the 01-plus-nine-digit check in validateReceiver.
        this.receiverInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        // Prefills only when a number survived, which happens when clearDraft was false, and puts
        // the cursor at the end.
        if (!this.receiverNumber.isEmpty()) {
            this.receiverInput.setText(this.receiverNumber);
            this.receiverInput.setSelection(this.receiverInput.getText().length());
        }

        this.receiverInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.receiverInput.setOnEditorActionListener(new MfsEditorActionListener(this, 0));
        card.addView(receiverRow, paramsWithTopMargin(dp(16)));

        Button continueButton = makePrimaryButton("Continue");
        continueButton.setOnClickListener(new MfsClickListener(this, 0));
        card.addView(continueButton, paramsWithTopMargin(dp(18)));
        contentContainer.addView(card, paramsWithTopMargin(dp(14)));

        LinearLayout favCard = newCard();
        favCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        LinearLayout favHeaderRow = new LinearLayout(this);
        favHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        favHeaderRow.setGravity(Gravity.CENTER_VERTICAL);
        favHeaderRow.addView(makeLabel(16, Color.WHITE, "Favorite Number", true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        favCard.addView(favHeaderRow, paramsWithTopMargin(dp(12)));
        // With no favorites, a muted placeholder tile takes the place of the list.
        if (this.favorites.isEmpty()) {
            TextView empty = makeMutedLabel("No favorite numbers yet.");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(12), dp(10), dp(12), dp(10));
            empty.setBackgroundResource(R.drawable.bg_dashboard_tile);
            favCard.addView(empty, paramsWithTopMargin(0));
        } else {
            // Each row gets click and long-click listeners bound to its own entry, and its
            // subtitle joins the number with the current provider name.
            for (FavoriteDraft favorite : this.favorites) {
                LinearLayout item = new LinearLayout(this);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(dp(14), dp(11), dp(14), dp(11));
                item.setBackgroundResource(R.drawable.bg_dashboard_tile);
                TextView name = makeLabel(15, Color.WHITE, favorite.name, true);
                TextView number = makeLabel(13, getColor(R.color.zpay_text_muted),
                        favorite.number + " \u2022 " + this.providerName, false);
                item.addView(name);
                item.addView(number, paramsWithTopMargin(dp(2)));
                item.setOnClickListener(new MultiActionClickListener(9, this, favorite));
                item.setOnLongClickListener(new FavoriteLongClickListener(this, favorite, 1));
                favCard.addView(item, paramsWithTopMargin(dp(8)));
            }
        }
        contentContainer.addView(favCard, paramsWithTopMargin(0));
        // Focus goes to the receiver field after both cards are attached.
        focusInput(this.receiverInput);
    }

    public final void showAmountStep() {
        // An MYR wallet without a usable rate cannot show the conversion line, so options are
        // loaded instead and nothing is drawn here.
        if (!hasUsableRate(this.walletCurrency, this.rateAvailable, this.exchangeRate)) {
            loadAmountOptions();
            return;
        }
        clearContent();
        this.currentStep = 2;
        // Entering the amount step throws away any earlier verification and preview, so a changed
        // amount cannot reuse an old token or proof.
        this.pinVerified = false;
        this.pinProof = "";
        this.biometricAuth = false;
        this.preview = null;
        this.previewToken = "";
        this.pinInput = null;

        LinearLayout card = newCard();
        addHeader(card, "Amount");
        card.addView(tileLabel(this.providerName + " \u2022 " + this.receiverNumber));
        boolean isMyrWallet = isMyrWallet();
        // The rate line exists only for MYR wallets. rateLabel is nulled otherwise so it never
        // points at a removed view.
        if (isMyrWallet) {
            this.rateLabel = makeMutedLabel("Rate: RM 1 = " + formatRate(this.exchangeRate) + " BDT");
            this.rateLabel.setGravity(Gravity.CENTER);
            card.addView(this.rateLabel, paramsWithTopMargin(dp(12)));
        } else {
            this.rateLabel = null;
        }

        card.addView(makeCaption("BDT Amount"));
        // Decimal input is allowed. The limits are checked in validateAmount, not by the keyboard.
        this.amountInput = makeInput(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "BDT");
        this.amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Restores the saved draft into the new field.
        if (!this.amountText.isEmpty()) {
            this.amountInput.setText(this.amountText);
            this.amountInput.setSelection(this.amountInput.getText().length());
        }
        this.amountInput.setOnEditorActionListener(new MfsEditorActionListener(this, 1));
        card.addView(this.amountInput, paramsWithTopMargin(dp(14)));
        // The watcher is attached after the draft is restored by setText, so the prefill does not
        // fire it.
        this.amountInput.addTextChangedListener(new MfsTextWatcher(this, 0));

        Button continueButton = makePrimaryButton("Continue");
        continueButton.setOnClickListener(new MfsClickListener(this, 1));
        card.addView(continueButton, paramsWithTopMargin(dp(12)));
        contentContainer.addView(card);
        focusInput(this.amountInput);
    }

    public final void showPinStep(boolean focusPinAfterRender) {
        clearContent();
        this.currentStep = 3;

        LinearLayout card = newCard();
        addHeader(card, "Verify to continue");
        // Amount line: both currencies when both are positive, else BDT alone, else MYR. Example:
        // 5000 BDT with amount_rm 180 shows 5000 BDT / RM 180.00. With no preview and no BDT
        // amount it shows RM 0.00.
        double amountBdt = parseAmountInput();
        double amountRm = this.preview == null ? 0D : this.preview.optDouble("amount_rm", 0D);
        String amountSummary;
        if (amountBdt > 0D && amountRm > 0D) {
            amountSummary = formatAmount(amountBdt, "BDT") + " / " + formatAmount(amountRm, "MYR");
        } else if (amountBdt > 0D) {
            amountSummary = formatAmount(amountBdt, "BDT");
        } else {
            amountSummary = formatAmount(amountRm, "MYR");
        }
        card.addView(tileLabel(this.providerName + " \u2022 " + this.receiverNumber + " \u2022 " + amountSummary));

        // The fingerprint button appears only when the account has it enabled and the device
        // reports strong biometrics ready. tryBiometricAuth runs the same test again when the
        // button is tapped.
        boolean hasBiometric = this.accountStore.isBiometricEnabled()
                && BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        if (hasBiometric) {
            Button fingerprintButton = makeSecondaryButton("Use Fingerprint");
            fingerprintButton.setCompoundDrawablePadding(dp(8));
            fingerprintButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forgot_fingerprint, 0, 0, 0);
            fingerprintButton.setOnClickListener(new MfsClickListener(this, 6));
            card.addView(fingerprintButton, paramsWithTopMargin(dp(12)));

            TextView orLabel = makeMutedLabel("or");
            orLabel.setGravity(Gravity.CENTER);
            card.addView(orLabel, paramsWithTopMargin(dp(8)));
        }

        card.addView(makeCaption("Enter PIN"));
        this.pinInput = makeInput(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "PIN");
        // At most 6 characters here. validatePin then requires at least 4, all digits.
        this.pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        this.pinInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.pinInput.setOnEditorActionListener(new MfsEditorActionListener(this, 3));
        card.addView(this.pinInput, paramsWithTopMargin(dp(14)));

        Button continueButton = makePrimaryButton("Continue");
        continueButton.setOnClickListener(new MfsClickListener(this, 7));
        card.addView(continueButton, paramsWithTopMargin(dp(12)));
        contentContainer.addView(card);

        // With fingerprint offered and focusPinAfterRender set, a task is posted after 300 ms and
        // the PIN field is not focused here.
        if (focusPinAfterRender && hasBiometric) {
            contentContainer.postDelayed(new MfsActionTask(this, 16), 300L);
        } else {
            focusInput(this.pinInput);
        }
    }

    /**
     * Builds the step-4 card from the server preview, or from an empty object when there is none,
     * falling back to draft values for provider, number and amount. The card gets a fixed height
     * equal to the visible body area: the inner scroll holds the details and reference field, and
     * the hold control stays below it.
     */
    public final void showPreviewStep() {
        clearContent();
        this.currentStep = 4;
        // clearContent undoes both of these body settings when the step is left.
        this.bodyScroll.setFillViewport(true);
        this.bodyScroll.setOnTouchListener(new HoldToConfirmTouchListener(this, 0));

        JSONObject data = this.preview == null ? new JSONObject() : this.preview;
        LinearLayout card = newCard();
        this.previewLayout = card;
        card.setPadding(dp(18), dp(10), dp(18), dp(18));
        TextView title = makeLabel(23, Color.WHITE, StringUtils.concat(new StringBuilder(), this.providerName, " Preview"), true);

        title.setGravity(Gravity.CENTER);
        card.addView(title, paramsWithTopMargin(dp(4)));

        ScrollView previewScroll = new ScrollView(this);
        previewScroll.setFillViewport(false);
        previewScroll.setClipToPadding(false);
        previewScroll.setPadding(0, 0, 0, dp(8));
        previewScroll.setOnTouchListener(new ParentTouchListener(0));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        // Decides whether the MYR amount and rate rows may appear.
        boolean myrService = isMyrService(data);
        content.addView(makeDetailRow("Provider", data.optString("provider_name", this.providerName)), paramsWithTopMargin(dp(8)));
        content.addView(makeDetailRow("Number", data.optString("receiver_number", this.receiverNumber)), paramsWithTopMargin(dp(8)));
        content.addView(makeDetailRow("Amount", formatAmount(data.optDouble("amount_bdt", parseAmountInput()), "BDT")), paramsWithTopMargin(dp(8)));
        // The MYR rows are added only for an MYR service whose preview carries a positive value.
        if (myrService && data.optDouble("amount_rm", 0D) > 0D) {
            content.addView(makeDetailRow("MYR Amount", formatAmount(data.optDouble("amount_rm", parseAmount(this.amountMyrText)), "MYR")), paramsWithTopMargin(dp(8)));
        }
        if (myrService && data.optDouble("exchange_rate", 0D) > 0D) {
            content.addView(makeDetailRow("Rate", "RM 1 = " + formatRate(data.optDouble("exchange_rate", this.exchangeRate)) + " BDT"), paramsWithTopMargin(dp(8)));
        }
        // Fee and total fall back to Unavailable or a zero amount through formatFee and
        // formatTotalPay.
        content.addView(makeDetailRow("Fee", formatFee(data)), paramsWithTopMargin(dp(8)));
        content.addView(makeDetailRow("Total Pay", formatTotalPay(data)), paramsWithTopMargin(dp(8)));
        // An absent balance text is shown as Unavailable by makeDetailRow.
        content.addView(makeDetailRow("Balance After", data.optString("balance_after_debit_text", "")), paramsWithTopMargin(dp(10)));

        content.addView(makeCaption("Reference"));
        this.referenceInput = makeInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "Enter reference (optional)");
        // Same 80-character limit that truncateReference applies when the text is read back.
        this.referenceInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        this.referenceInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (!this.reference.isEmpty()) {
            this.referenceInput.setText(this.reference);
            this.referenceInput.setSelection(this.referenceInput.getText().length());
        }
        this.referenceInput.addTextChangedListener(new MfsTextWatcher(this, 1));
        this.referenceInput.setOnFocusChangeListener(new FocusChangeHandler(this, previewScroll, 3));
        this.referenceInput.setOnClickListener(new MultiActionClickListener(10, this, previewScroll));
        this.referenceInput.setOnEditorActionListener(new MfsEditorActionListener(this, 2));
        content.addView(this.referenceInput, paramsWithTopMargin(0));
        previewScroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the details scroll take whatever height the card leaves
        // after the title and hold control.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        card.addView(previewScroll, scrollParams);

        this.holdConfirmView = new HoldToConfirmView2(this, this);
        this.holdConfirmView.setOnTouchListener(new HoldToConfirmTouchListener(this, 1));
        LinearLayout holdWrap = new LinearLayout(this);
        holdWrap.setOrientation(LinearLayout.VERTICAL);
        holdWrap.setPadding(0, dp(12), 0, 0);
        // The hold control gets a fixed 132 dp height so the weighted scroll above it absorbs any
        // change in card height.
        holdWrap.addView(this.holdConfirmView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(132)));
        card.addView(holdWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Before the first layout pass bodyScroll reports height 0, so the fallback is screen
        // height minus dp(320), but never below dp(420). Example: if dp(420) is 1155 px and
        // dp(320) is 880 px on a 2000 px screen, the card gets max(1155, 1120) = 1155.
        int viewportHeight = this.bodyScroll == null
                ? 0 : (this.bodyScroll.getHeight() - this.bodyScroll.getPaddingTop() - this.bodyScroll.getPaddingBottom());
        if (viewportHeight <= 0) {
            viewportHeight = Math.max(dp(420), getResources().getDisplayMetrics().heightPixels - dp(320));
        }
        this.contentContainer.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, viewportHeight));
        // fitPreviewHeight later corrects the estimate once a real height is known. Here it only
        // acts if bodyScroll is already laid out.
        fitPreviewHeight();
        this.bodyScroll.post(new MfsActionTask(this, 12));
        // Posted so the inner scroll resets after its content has been laid out.
        previewScroll.post(new ScrollTopTask(previewScroll, 0));
    }

    public final TextView tileLabel(String textValue) {
        TextView tile = makeLabel(15, Color.WHITE, textValue, true);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(14), dp(13), dp(14), dp(13));
        tile.setBackgroundResource(R.drawable.bg_dashboard_tile);
        return tile;
    }

    /**
     * loadingOptions blocks a second load while one is in flight. Later calls return at once until
     * something clears the flag.
     */
    public final void loadAmountOptions() {
        if (this.loadingOptions) return;
        this.loadingOptions = true;
        showProgress("Preparing amount options...");
        this.backgroundExecutor.execute(new MfsActionTask(this, 3));
    }

    public final void validateReceiver() {
        hideKeyboard();
        // The field may hold separators or an 880 prefix. Only the normalized digits are checked
        // and stored.
        String phone = normalizeNumber(this.receiverInput == null ? "" : this.receiverInput.getText().toString());
        if (!phone.matches("^01\\d{9}$")) {
            showToast("Please enter a valid 11 digit Bangladesh mobile number.");
            return;
        }
        // A new receiver discards amount, reference, preview and token, so nothing prepared for
        // another number carries over. Re-entering the same number keeps them.
        if (!phone.equals(this.receiverNumber)) {
            this.amountText = "";
            this.amountMyrText = "";
            this.reference = "";
            this.preview = null;
            this.previewToken = "";
        }
        this.receiverNumber = phone;
        // Options are loaded when the currency is still unknown or an MYR wallet lacks a rate.
        // Otherwise the flow goes straight to the amount step.
        if (this.walletCurrency.isEmpty() || !hasUsableRate(this.walletCurrency, this.rateAvailable, this.exchangeRate)) {
            loadAmountOptions();
        } else {
            showAmountStep();
        }
    }

    public final void validateAmount() {
        hideKeyboard();
        syncAmountFromInput();
        // Zero also covers empty and unparsable text.
        if (parseAmountInput() <= 0) {
            showToast("Please enter amount.");
            return;
        }
        double amount = parseAmountInput();
        // Limits are in BDT and inclusive: 499.99 is too small, 100000 passes, 100000.01 is too
        // large.
        if (amount < 500) {
            highlightAmountInput();
            showToast("Minimum amount is 500 BDT.");
            return;
        }
        if (amount > 100000) {
            highlightAmountInput();
            showToast("Maximum amount is 100,000 BDT.");
            return;
        }
        // checkingBalance ignores repeat taps while the balance job runs on the worker thread.
        if (this.checkingBalance) return;
        this.checkingBalance = true;
        showProgress("Checking balance...");
        this.backgroundExecutor.execute(new MfsActionTask(this, 5));
    }

    public final void validatePin() {
        hideKeyboard();
        // The PIN is kept in a field because buildRequestBody sends it later when fingerprint was
        // not used.
        this.pin = this.pinInput == null ? "" : TextHelper.readText(this.pinInput);
        // Requires at least 4 digits, with the field filter capping it at 6.
        if (this.pin.length() < 4 || !TextUtils.isDigitsOnly(this.pin)) {
            showToast("Please enter a valid PIN.");
            return;
        }
        showProgress("Verifying PIN...");
        this.backgroundExecutor.execute(new MfsActionTask(this, 2));
    }

    public final void tryBiometricAuth(boolean showMessages) {
        // When showMessages is false, an unavailable sensor is skipped without any message.
        if (!this.accountStore.isBiometricEnabled()
                || BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            if (showMessages) {
                showToast("Fingerprint is not available on this phone.");
            }
            return;
        }
        // The helper receives the operation label MFS, a prompt title with the provider name, and
        // a callback bound to this activity.
        BiometricTxnHelper.enableBiometricPayment(
                this,
                this.apiClient,
                this.accountStore,
                "MFS",
                "Verify " + this.providerName,
                new FingerprintCallback(8, this));
    }

    // Stops the hold timers and puts the hold-to-confirm control back to its initial state.
    public final void cancelHold() {
        this.mainHandler.removeCallbacks(this.refreshTask);
        this.mainHandler.removeCallbacks(this.delayedTask);
        this.holdStartTime = 0L;
        if (this.holdConfirmView != null) {
            this.holdConfirmView.setEnabled(true);
            HoldToConfirmView2 view = this.holdConfirmView;
            view.progress = 0;
            view.animating = false;
            // Restores the idle label for the current provider, the same text the view is reset to
            // each time a hold is cancelled.
            view.label = "Tap and hold to confirm " + ((MfsActivity) view.evaluator).providerName;
            view.invalidate();
        }
    }

    public final void submitPayment(String message) {
        // Marks sending and disables the hold control before the job is queued, so the control
        // reads Confirming... and takes no new hold during the request.
        this.sending = true;
        if (this.holdConfirmView != null) {
            this.holdConfirmView.setEnabled(false);
            this.holdConfirmView.setLabel("Confirming...");
        }
        showProgress(message);
        this.backgroundExecutor.execute(new MfsActionTask(this, 18));
    }

    public final void clearPendingReceipt() {
        // Recovery is cancelled only when an id exists. The id, result and ready flag are reset
        // either way.
        if (!this.pendingReceiptId.isEmpty()) {
            PendingFinancialRecovery.cancelRecovery(this, this.pendingReceiptId);
        }
        this.pendingReceiptId = "";
        this.submitResult = null;
        this.resultReady = false;
    }

    /**
     * Maps a response to user text. null means no response arrived at all. Known codes (trimmed,
     * upper case) get fixed text, a few of which keep a non-empty server message. Other codes fall
     * back on the HTTP status. Example: a blank code with status 503 gives the provider name plus
     * service is temporarily unavailable, while status 400 with a message returns that message.
     * response.message must be non-null.
     */
    public final String errorMessage(ApiResponse response) {
        if (response == null) {
            return "Network error. Please check your internet connection.";
        }
        String message = response.message;
        String code = response.code == null ? "" : response.code.trim().toUpperCase(Locale.US);
        switch (code) {
            case "WRONG_PIN":
            case "INVALID_PIN":
                return "Incorrect PIN. Please try again.";
            case "MFS_ALREADY_SUBMITTED":
                return "This request has already been submitted.";
            case "MFS_PREVIEW_INVALID":
            case "MFS_PREVIEW_MISMATCH":
                return "This preview is no longer valid. Please review again.";
            case "VALIDATION_ERROR":
                return message.isEmpty() ? "Please check the information and try again." : message;
            case "PROVIDER_DISABLED":
                return StringUtils.concat(new StringBuilder(), this.providerName, " is currently unavailable.");
            case "MFS_PREVIEW_EXPIRED":
                return "This preview has expired. Please review again.";
            case "SERVICE_NOT_ALLOWED":
                return "This service is not available for your account.";
            case "MFS_PREVIEW_REQUIRED":
                return "Please review this request before submitting.";
            case "SERVICE_HOURS_CLOSED":
                // A server message wins. Otherwise the text is built from the account's stored
                // service hours.
                return message.isEmpty()
                        ? ServiceHoursFormatter.closedMessage(this.providerName, this.accountStore.getServiceHours())
                        : message;
            case "INSUFFICIENT_BALANCE":
                return isMyrWallet() ? "Insufficient MYR balance." : "Insufficient BDT balance.";
            case "MFS_DISABLED":
                return "BKash/Nagad service is currently unavailable.";
            // Unknown codes: 403 keeps the server message if one exists, any 5xx gets a
            // provider-specific outage text, and everything else gets the message or a generic
            // retry line.
            default: {
                int status = response.statusCode;
                if (status == 403) {
                    return message.isEmpty() ? "Request could not be authorized." : message;
                }
                if (status >= 500) {
                    return StringUtils.concat(new StringBuilder(), this.providerName, " service is temporarily unavailable.");
                }
                return message.isEmpty() ? "Request could not be completed. Please try again." : message;
            }
        }
    }

    public final void syncAmountFromInput() {
        // Keeps the last saved text when the amount field no longer exists, for example after
        // leaving step 2.
        this.amountText = this.amountInput == null ? this.amountText : TextHelper.readText(this.amountInput);
        this.amountMyrText = this.amountMyrText;
        // The MYR amount text is emptied for any wallet that is not MYR.
        if (!isMyrWallet()) {
            this.amountMyrText = "";
        }
    }

    public final void syncReferenceFromInput() {
        // Keeps the old reference when the field is gone, and always trims and cuts it to 80
        // characters.
        this.reference = truncateReference(this.referenceInput == null ? this.reference : this.referenceInput.getText().toString());
    }

    public final boolean isMyrWallet() {
        // Case and spacing are ignored, and null counts as not MYR.
        return "MYR".equals(this.walletCurrency == null ? "" : this.walletCurrency.trim().toUpperCase(Locale.US));
    }

    public final void setWalletCurrency(String currency) {
        String value = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
        // Values other than MYR and BDT are ignored, so the previous currency stays.
        if (!value.equals("MYR") && !value.equals("BDT")) return;
        this.walletCurrency = value;
        // Saved under a key built from the per-account prefix, so each signed-in phone keeps its
        // own currency.
        if (this.statePrefs != null) {
            this.statePrefs.edit().putString(StringUtils.prefixKey(accountPrefsPrefix(), "wallet_currency"), this.walletCurrency).apply();
        }
    }

    /**
     * Separate lists per provider and per signed-in phone (digits only), with guest when no phone
     * is stored. Example: NAGAD with a stored phone of +60 12-345 gives favorites_NAGAD_6012345.
     */
    public final String favoritesKey() {
        String phone = this.accountStore == null ? "" : this.accountStore.getSecure("user_phone");
        phone = phone.replaceAll("\\D+", "");
        if (phone.isEmpty()) phone = "guest";
        return "favorites_" + this.providerCode + "_" + phone;
    }

    public final String accountPrefsPrefix() {
        // Same digits-only phone rule as favoritesKey, with guest when empty, so every account
        // gets its own preference keys.
        String phone = this.accountStore == null ? "" : this.accountStore.getSecure("user_phone");
        phone = phone.replaceAll("\\D+", "");
        if (phone.isEmpty()) phone = "guest";
        return TextHelper.joinParts("account_context_", phone, "_");
    }

    public final boolean isFavorite(String number) {
        // Normalizing first lets an 880-prefixed number match the stored 01 form.
        String normalized = normalizeNumber(number);
        for (FavoriteDraft favorite : this.favorites) {
            if (favorite.number.equals(normalized)) return true;
        }
        return false;
    }

    /**
     * Rewrites the whole list under the current account and provider key. If building the JSON
     * fails partway, the entries built so far are still saved.
     */
    public final void saveFavorites() {
        if (this.favoritesPrefs == null) return;
        JSONArray array = new JSONArray();
        try {
            for (FavoriteDraft favorite : this.favorites) {
                JSONObject item = new JSONObject();
                item.put("name", favorite.name);
                item.put("number", favorite.number);
                array.put(item);
            }
        } catch (Exception ignored) {
        }
        this.favoritesPrefs.edit().putString(favoritesKey(), array.toString()).apply();
    }

    public final void focusInput(EditText input) {
        if (input == null) return;
        // Focus is requested now, and the posted task runs after 250 ms.
        input.requestFocus();
        input.postDelayed(new UiTask(4, this, input), 250L);
    }

    public final void addDetailRow(LinearLayout parent, String label, String value) {
        parent.addView(makeDetailRow(label, value), paramsWithTopMargin(dp(9)));
    }

    // Keeps the preview card exactly as tall as the visible scroll area.
    public final void fitPreviewHeight() {
        // Acts only on the preview step and only once both views exist.
        if (this.currentStep != 4 || this.previewLayout == null || this.bodyScroll == null) return;
        int visibleHeight = this.bodyScroll == null ? 0 : (this.bodyScroll.getHeight() - this.bodyScroll.getPaddingTop() - this.bodyScroll.getPaddingBottom());
        // A body that has not been laid out yet reports 0 height, so the call does nothing until a
        // real size is known.
        if (visibleHeight <= 0) return;

        ViewGroup.LayoutParams params = this.previewLayout.getLayoutParams();
        // Skipping an unchanged height avoids a needless layout pass, since setLayoutParams
        // requests a new layout.
        if (params == null || params.height == visibleHeight) return;
        params.height = visibleHeight;
        this.previewLayout.setLayoutParams(params);
    }

    public final void highlightAmountInput() {
        double amount = parseAmountInput();
        // Only a positive amount can be marked. NaN, infinity, or anything outside 500 to 100,000
        // gets the red border, so an empty field is never flagged.
        boolean invalid = amount > 0D && (!Double.isFinite(amount) || !(amount >= 500D) || !(amount <= 100000D));
        if (this.amountInput == null) return;
        // A valid or empty amount puts back the normal input background, which clears an earlier
        // red border.
        if (!invalid) {
            this.amountInput.setBackgroundResource(R.drawable.bg_input);
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(getColor(R.color.zpay_input));
        background.setCornerRadius(dp(16));
        background.setStroke(dp(2), Color.parseColor("#FF6B7A"));
        this.amountInput.setBackground(background);
    }

    /**
     * Shared teardown that every step method runs before appending its card. It cancels hold
     * timers, drops the hold view and preview references, undoes the step-4 body settings, removes
     * all views and scrolls back to the top. bodyScroll and contentContainer must already be set.
     */
    public final void clearContent() {
        hideKeyboard();
        this.mainHandler.removeCallbacks(this.refreshTask);
        this.mainHandler.removeCallbacks(this.delayedTask);
        this.holdStartTime = 0L;
        this.holdConfirmView = null;
        this.previewLayout = null;
        this.bodyScroll.setFillViewport(false);
        this.bodyScroll.setOnTouchListener(null);
        this.contentContainer.removeAllViews();
        this.bodyScroll.scrollTo(0, 0);
    }

    public final LinearLayout newCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        card.setBackgroundResource(R.drawable.bg_glass_card);
        return card;
    }

    public final void addHeader(LinearLayout card, String textValue) {
        TextView title = makeLabel(24, Color.WHITE, textValue, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, paramsWithTopMargin(dp(0)));
        View spacer = new View(this);
        card.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
    }

    public final TextView makeLabel(int sp, int color, String textValue, boolean bold) {
        TextView view = new TextView(this);
        // Blank or null text shows a dash, and other text is trimmed.
        view.setText(textValue == null || textValue.trim().isEmpty() ? "-" : textValue.trim());
        view.setTextColor(color);
        view.setTextSize(sp);
        if (bold) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        }
        return view;
    }

    public final TextView makeCaption(String textValue) {
        TextView caption = makeLabel(13, getColor(R.color.zpay_text_muted), textValue, true);
        caption.setPadding(0, dp(8), 0, dp(7));
        return caption;
    }

    public final TextView makeMutedLabel(String textValue) {
        return makeLabel(13, getColor(R.color.zpay_text_muted), textValue, false);
    }

    public final TextView makeDetailRow(String labelValue, String value) {
        // A blank or null value shows Unavailable after the label.
        TextView row = makeLabel(14, Color.WHITE, TextHelper.startLabel(labelValue, ": ")
                .append(value == null || value.trim().isEmpty() ? "Unavailable" : value.trim())
                .toString(), false);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackgroundResource(R.drawable.bg_dashboard_tile);
        return row;
    }

    public final EditText makeInput(int inputTypeValue, String hintValue) {
        EditText input = new EditText(this);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(getColor(R.color.zpay_text_muted));
        input.setHint(hintValue);
        input.setTextSize(16);
        input.setSingleLine(true);
        input.setInputType(inputTypeValue);
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setMinHeight(dp(58));
        input.setBackgroundResource(R.drawable.bg_input);
        styleEditText(input);
        return input;
    }

    public final Button makeButton(String textValue, boolean primary) {
        Button button = primary ? makePrimaryButton(textValue) : makeSecondaryButton(textValue);
        button.setTextSize(12);
        button.setSingleLine(true);
        // Both minimums are cleared because TextView and View each keep their own minimum height,
        // and either one alone would still hold the button tall.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(true);
        button.setPadding(dp(6), 0, dp(6), 0);
        return button;
    }

    /**
     * Narrower still than makeButton: smaller text, and both minimum widths and most horizontal
     * padding are removed.
     */
    public final Button smallButton(String textValue, boolean primary) {
        Button button = makeButton(textValue, primary);
        button.setTextSize(10);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(2), 0, dp(2), 0);
        return button;
    }

    public final Button makePrimaryButton(String textValue) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(textValue);
        button.setTextColor(Color.parseColor("#07172F"));
        button.setTextSize(15);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.bg_primary_button);
        button.setMinHeight(dp(56));
        return button;
    }

    public final Button makeSecondaryButton(String textValue) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(textValue);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackgroundResource(R.drawable.bg_secondary_button);
        button.setMinHeight(dp(56));
        return button;
    }

    public final void styleCard(LinearLayout card, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(20));
        background.setColor(Color.parseColor("#15345A"));
        // Selected rows get a 2 dp green stroke, and unselected rows a 1 dp muted blue one.
        background.setStroke(dp(selected ? 2 : 1), selected ? getColor(R.color.zpay_green) : Color.parseColor("#4B668A"));
        card.setBackground(background);
    }

    public final void styleEditText(EditText input) {
        if (input == null) return;
        input.setHighlightColor(Color.parseColor("#5535E681"));
        // API 29 and later have public setters for cursor and handles. If they throw, or on older
        // versions, the method falls back to reflection on the private handle resource fields.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                input.setTextCursorDrawable(getDrawable(R.drawable.bg_auth_cursor));
                input.setTextSelectHandle(getDrawable(R.drawable.bg_auth_text_handle));
                input.setTextSelectHandleLeft(getDrawable(R.drawable.bg_auth_text_handle));
                input.setTextSelectHandleRight(getDrawable(R.drawable.bg_auth_text_handle));
                return;
            } catch (Exception ignored) {
            }
        }
        patchSelectHandle(input, "mTextSelectHandleRes");
        patchSelectHandle(input, "mTextSelectHandleLeftRes");
        patchSelectHandle(input, "mTextSelectHandleRightRes");
    }

    public final void showProgress(String message) {
        // The old dialog is dismissed first so only one progress dialog is on screen at a time.
        DialogUi.dismissDialog(this.progressDialog);
        this.progressDialog = DialogUi.showProgressDialog(this, message);
    }

    public final void dismissDialog() {
        DialogUi.dismissDialog(this.progressDialog);
        this.progressDialog = null;
    }

    public final void scrollToTop() {
        // Runs only on the preview step, and only when the body has actually scrolled.
        if (this.bodyScroll == null || this.currentStep != 4 || this.bodyScroll.getScrollY() == 0) return;
        this.bodyScroll.scrollTo(0, 0);
    }

    public final void scrollToInput(ScrollView scrollView, EditText input) {
        // Only on the preview step: it refits the card, resets the body scroll, posts a task for
        // the inner scroll, and then posts a body task twice, after 80 ms and after 220 ms.
        if (this.currentStep != 4 || input == null) return;
        fitPreviewHeight();
        scrollToTop();
        scrollView.post(new UiThreadTask(this, input, scrollView, 27));

        if (this.bodyScroll != null) {
            this.bodyScroll.postDelayed(new MfsActionTask(this, 15), 80L);
            this.bodyScroll.postDelayed(new MfsActionTask(this, 15), 220L);
        }
    }

    public final void resetScrollState() {
        // Drops the keyboard, focus and the body touch listener, then posts a follow-up task. The
        // task waits 140 ms after fingerprint use and runs with no delay otherwise.
        hideKeyboard();
        View focused = getCurrentFocus();
        if (focused != null) focused.clearFocus();
        if (this.bodyScroll != null) {
            this.bodyScroll.setOnTouchListener(null);
            this.bodyScroll.requestDisallowInterceptTouchEvent(false);
        }
        long delay = this.biometricAuth ? 140L : 0L;
        this.contentContainer.postDelayed(new MfsActionTask(this, 10), delay);
    }

    public final void showToast(String message) {
        // Shows an error dialog, not a toast. Blank or null text becomes a generic retry message.
        DialogUi.showErrorDialog(this, message == null || message.trim().isEmpty()
                ? "Something went wrong. Please try again."
                : message.trim());
    }

    public final double parseAmountInput() {
        // The live field wins over the saved amountText. Commas are removed as in parseAmount, and
        // bad text gives 0.
        String raw = this.amountInput == null ? this.amountText : this.amountInput.getText().toString();
        String cleaned = "";
        try {
            if (raw != null) {
                cleaned = raw.replace(",", "").trim();
            }
            if (!cleaned.isEmpty()) {
                return Double.parseDouble(cleaned);
            }
        } catch (Exception ignored) {
        }
        return 0D;
    }

    /**
     * With includePin false the body holds only provider, service type, account type, receiver,
     * source and amount. true adds the reference, the preview token and an auth block: biometric
     * flags in place of the PIN when biometricAuth is set, otherwise the PIN itself. put throws
     * JSONException for a non-finite amount.
     */
    public final JSONObject buildRequestBody(boolean includePin) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("provider", this.providerCode);
        body.put("service_type", "SEND_MONEY");
        body.put("account_type", "PERSONAL");
        body.put("receiver_number", this.receiverNumber);
        body.put("source", "APP");
        body.put("amount_bdt", parseAmountInput());
        if (includePin) {
            // Reads the reference field first so the latest typed text, cut to 80 characters, is
            // what gets sent.
            syncReferenceFromInput();
            body.put("reference", this.reference);
            body.put("preview_token", this.previewToken == null ? "" : this.previewToken.trim());
            if (this.biometricAuth) {
                body.put("auth_method", "BIOMETRIC");
                body.put("biometric_verified", true);
            } else {
                body.put("auth_method", "PIN");
                body.put("pin", this.pin);
            }
            // The proof is attached only when it is non-empty and the PIN or fingerprint has been
            // verified.
            if ((this.pinVerified || this.biometricAuth) && !this.pinProof.isEmpty()) {
                body.put("pin_proof", this.pinProof);
            }
        }
        return body;
    }

}
