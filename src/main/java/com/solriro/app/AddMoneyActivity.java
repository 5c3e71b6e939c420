/*
 * Shows an add-money screen that lists payment accounts from a profile response, lets the user
 * pick one, and submits an amount with either an uploaded receipt (MY accounts) or a transaction
 * ID and sender number (other accounts). The profile is cached in static fields keyed by phone and
 * a session-token hash; loadAccounts applies a copy of that cache at once and queues a settings
 * task. applyProfile keeps only accounts matching the profile's country and currency, then redraws
 * the header, the account rows and the BD-only fields. Settings, logo, upload and submit tasks all
 * share one single-thread executor, so they run one at a time in the order queued. Submission is
 * blocked while loading or while an earlier request is still pending recovery, and onSubmitResult
 * decides whether the idempotency key survives for a retry.
 */
package com.solriro.app;

import app.api.ApiClient;
import app.api.ApiResponse;
import com.solriro.app.base.ActivityHost;
import app.analysis.StringUtils;
import app.analysis.TaskRunnable;
import app.core.ApiErrorHandler;
import app.core.DialogUi;
import app.core.ScreenNavigator;
import text.TextHelper;
import image.ImageCallback;
import androidx.activity.result.ActivityResultLauncher;
import app.session.SessionManager;
import upload.ReceiptUploadTask;
import app.callbacks.AccountCopyClickListener;
import app.callbacks.AddMoneyActionListener;
import app.callbacks.AddMoneySettingsTask;
import app.callbacks.AddMoneyTask;
import app.callbacks.CallbackDispatcher;
import app.callbacks.EditorActionListener;
import app.callbacks.FormTextWatcher;
import wallet.PaymentAccount;
import app.callbacks.PendingFinancialRecovery;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends ActivityHost {
    /**
     * Shared by every instance of this screen; loadAccounts reads it only under the class lock and
     * only hands out a reparsed copy, so callers never hold the shared object.
     */
    public static JSONObject cachedProfile;
    /**
     * The buildCacheKey value that cachedProfile belongs to; a cached profile is used only when
     * this equals the current key, and an empty value means nothing is cached.
     */
    public static String cachedUserKey = "";

    /**
     * One worker thread, so a logo fetch queued after the settings task waits until that task
     * finishes; onDestroy calls shutdownNow, which interrupts the running task and drops queued
     * ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ApiClient authStore;
    /**
     * Holds only the accounts that passed the country and currency match in applyProfile; cleared
     * and refilled on each call.
     */
    public final ArrayList<PaymentAccount> accounts = new ArrayList<>();
    /**
     * Null until an account is chosen; submitAddMoney refuses to continue while it is null, and
     * applyProfile resets it because the account objects are rebuilt.
     */
    public PaymentAccount selectedAccount;
    public String countryCode = "";
    public String currencyLabel = "";
    public Uri receiptUri;
    public String receiptMimeType = "";
    public String receiptFileName = "";
    /**
     * Created lazily by buildRequestBody and reused across submissions until onSubmitResult clears
     * it, so a repeated submit after certain failures carries the same key.
     */
    public String idempotencyKey = "";
    /**
     * Empty when no request is being tracked for recovery; clearPendingRequest is the one place in
     * this class that resets it.
     */
    public String pendingRequestId = "";
    /**
     * True while the progress dialog is up; both loadAccounts and submitAddMoney return early
     * while it is set, which prevents overlapping loads or submits.
     */
    public boolean loading;
    /**
     * True only when the settings are enabled and at least one matching account exists; setLoading
     * consults it so the submit button stays disabled after loading ends if nothing is available.
     */
    public boolean accountAvailable;
    public boolean settingsLoaded;
    public boolean receiptPickerOpen;
    public ActivityResultLauncher receiptPicker;

    public TextView titleText;
    public TextView instructionText;
    public TextView receiptText;
    public TextView statusText;
    public ImageView receiptPreview;
    public LinearLayout accountsContainer;
    public LinearLayout bdFieldsContainer;
    public EditText amountInput;
    public EditText transactionIdInput;
    public EditText senderNumberInput;
    public EditText noteInput;
    public Button submitButton;
    public Button receiptButton;
    public Button contactButton;
    public ImageButton notificationButton;
    public SessionManager sessionStore;
    public Dialog progressDialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        authStore = new ApiClient(this);
        sessionStore = new SessionManager(this);
        // When a redirect happens the method returns before the picker is registered and views are
        // bound, so every view field stays null on that path.
        if (ScreenNavigator.redirectIfRequired(AddMoneyActivity.this, sessionStore, "Add Money", true)) {
            return;
        }
        // Activity result launchers have to be registered before the activity reaches the started
        // state, which is why this happens in onCreate rather than on first use.
        receiptPicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                new CallbackDispatcher(0, AddMoneyActivity.this));
        // bindViews must run first, because bindEvents and loadAccounts both dereference the view
        // fields it fills.
        bindViews();
        bindEvents();
        loadAccounts();
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed before the activity goes away so its window is not left attached
        // to a finished activity.
        DialogUi.dismissDialog(progressDialog);
        executor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.addMoneyCountryText);
        instructionText = (TextView) findViewById(R.id.addMoneyInstructionText);
        receiptText = (TextView) findViewById(R.id.addMoneyReceiptText);
        statusText = (TextView) findViewById(R.id.addMoneyStatusText);
        receiptPreview = (ImageView) findViewById(R.id.addMoneyReceiptPreview);
        accountsContainer = (LinearLayout) findViewById(R.id.addMoneyAccountsContainer);
        bdFieldsContainer = (LinearLayout) findViewById(R.id.addMoneyBdFieldsContainer);
        amountInput = (EditText) findViewById(R.id.addMoneyAmountInput);
        transactionIdInput = (EditText) findViewById(R.id.addMoneyTransactionIdInput);
        senderNumberInput = (EditText) findViewById(R.id.addMoneySenderNumberInput);
        noteInput = (EditText) findViewById(R.id.addMoneyNoteInput);
        submitButton = (Button) findViewById(R.id.addMoneySubmitButton);
        receiptButton = (Button) findViewById(R.id.addMoneyReceiptButton);
        notificationButton = (ImageButton) findViewById(R.id.addMoneyNotificationButton);
        contactButton = (Button) findViewById(R.id.addMoneyContactButton);
    }

    private void bindEvents() {
        // Each control gets its own action code, and the shared listener class branches on that
        // code.
        findViewById(R.id.addMoneyBackButton).setOnClickListener(new AddMoneyActionListener(AddMoneyActivity.this, 0));
        notificationButton.setOnClickListener(new AddMoneyActionListener(AddMoneyActivity.this, 1));
        receiptButton.setOnClickListener(new AddMoneyActionListener(AddMoneyActivity.this, 2));
        submitButton.setOnClickListener(new AddMoneyActionListener(AddMoneyActivity.this, 3));
        contactButton.setOnClickListener(new AddMoneyActionListener(AddMoneyActivity.this, 4));
        noteInput.setOnEditorActionListener(new EditorActionListener(0, AddMoneyActivity.this));
        // The four inputs share the same watcher code, so any edit in any of them triggers the
        // same form handling.
        if (amountInput != null) {
            amountInput.addTextChangedListener(new FormTextWatcher(AddMoneyActivity.this, 0));
        }
        if (transactionIdInput != null) {
            transactionIdInput.addTextChangedListener(new FormTextWatcher(AddMoneyActivity.this, 0));
        }
        if (senderNumberInput != null) {
            senderNumberInput.addTextChangedListener(new FormTextWatcher(AddMoneyActivity.this, 0));
        }
        if (noteInput != null) {
            noteInput.addTextChangedListener(new FormTextWatcher(AddMoneyActivity.this, 0));
        }
    }

    // Cache key ties the cached profile to the signed-in phone and session.
    public final String buildCacheKey() {
        // With no session store both parts fall back to empty strings; otherwise the phone is
        // trimmed before use.
        String phone = sessionStore == null ? "" : sessionStore.getSecure("user_phone").trim();
        String token = sessionStore != null ? sessionStore.getSecure("session_token") : "";
        // Only the hex hash of the token enters the key; for example phone 60123 with a token
        // whose hashCode is 255 yields 60123:ff, so a new token gives a new key.
        return TextHelper.builderOf(phone, ":").append(Integer.toHexString(token.hashCode())).toString();
    }

    public final void loadAccounts() {
        // A load already in progress is not restarted.
        if (loading) return;
        String currentKey = buildCacheKey();
        JSONObject cachedSnapshot = null;
        // Locked on the class because the cache fields are static and shared with any other
        // instance of this screen.
        synchronized (AddMoneyActivity.class) {
            if (cachedProfile != null && currentKey.equals(cachedUserKey)) {
                try {
                    // Copy by serializing and reparsing so the profile applied below cannot change
                    // the shared cache; if the copy fails, the cache is discarded entirely.
                    cachedSnapshot = new JSONObject(cachedProfile.toString());
                } catch (Exception ignored) {
                    cachedProfile = null;
                    cachedUserKey = "";
                }
            }
        }
        boolean hasCache = cachedSnapshot != null;
        // The progress dialog appears only when there is nothing to show yet; with a cached copy
        // the screen fills immediately and the task is told a cache was already applied.
        if (!hasCache) {
            setLoading("Loading payment accounts...", true);
        }
        // Queued before the cached copy is applied, but it runs on the worker thread, so the order
        // of its completion relative to applyProfile is not fixed here.
        executor.execute(new AddMoneySettingsTask(AddMoneyActivity.this, hasCache, 1));
        if (hasCache) {
            applyProfile(cachedSnapshot);
        }
    }

    public final void applyProfile(JSONObject response) {
        // A response without a profile shows an error and leaves the previously shown accounts and
        // fields as they were.
        JSONObject profile = response.optJSONObject("profile");
        if (profile == null) {
            DialogUi.showErrorDialog(AddMoneyActivity.this, "Add Money setup is not available for this account.");
            return;
        }
        countryCode = normalizeCountry(profile.optString("pricing_country", ""));
        currencyLabel = profile.optString("currency_label", "").trim();
        // A missing label defaults by country, BD giving BDT and anything else RM.
        if (currencyLabel.isEmpty()) {
            currencyLabel = "BD".equals(countryCode) ? "BDT" : "RM";
        }
        JSONObject settings = profile.optJSONObject("settings");
        // Missing settings count as disabled, which later keeps accountAvailable false.
        boolean enabled = settings != null && settings.optBoolean("enabled", false);
        String instruction = settings == null ? "" : settings.optString("instruction", "");
        String[] supportUrls = {
                response.optString("support_url", ""),
                response.optString("contact_url", ""),
                response.optString("contact_us_url", ""),
                response.optString("whatsapp_url", ""),
                response.optString("telegram_url", ""),
                profile.optString("support_url", ""),
                profile.optString("contact_url", ""),
                profile.optString("contact_us_url", ""),
                profile.optString("whatsapp_url", ""),
                profile.optString("telegram_url", ""),
                settings == null ? "" : settings.optString("support_url", ""),
                settings == null ? "" : settings.optString("contact_url", ""),
                settings == null ? "" : settings.optString("contact_us_url", ""),
                settings == null ? "" : settings.optString("whatsapp_url", ""),
                settings == null ? "" : settings.optString("telegram_url", "")};
        // Stops at the first configured contact link; the link itself is not used here.
        for (int index = 0; index < 15; index++) {
            String supportUrl = supportUrls[index];
            if (supportUrl != null && !supportUrl.trim().isEmpty()) {
                break;
            }
        }

        // Cleared before refilling so a second applyProfile, such as cache then fresh data, does
        // not duplicate rows.
        accounts.clear();
        JSONArray accountArray = profile.optJSONArray("accounts");
        if (accountArray != null) {
            for (int index = 0; index < accountArray.length(); index++) {
                JSONObject item = accountArray.optJSONObject(index);
                // Null entries and accounts explicitly marked inactive are skipped; an account
                // with no active flag counts as active.
                if (item == null || !item.optBoolean("active", true)) continue;
                String country = normalizeCountry(PaymentAccount.firstNonEmpty(item, "country", "payment_country"));
                String currency = PaymentAccount.firstNonEmpty(item, "currency", "payment_currency");
                if (currency.isEmpty()) {
                    // An account with no currency defaults to BDT when its country is BD and to
                    // MYR otherwise, not to the RM label used for the profile.
                    currency = "BD".equals(country) ? "BDT" : "MYR";
                }
                // Uppercased so the BDT, MYR and RM comparisons below are case-insensitive.
                currency = currency.trim().toUpperCase(Locale.US);
                // An account without a country takes the one of its currency, for its fields, its
                // submit path and the match below.
                if (country.isEmpty() && currency.equals("BDT")) {
                    country = "BD";
                } else if (country.isEmpty() && (currency.equals("MYR") || currency.equals("RM"))) {
                    country = "MY";
                }
                PaymentAccount account = new PaymentAccount(
                        PaymentAccount.firstNonEmpty(item, "account_id", "id", "payment_account_id", "key"),
                        country,
                        currency,
                        PaymentAccount.firstNonEmpty(item, "method", "payment_method").trim().toUpperCase(Locale.US),
                        PaymentAccount.firstNonEmpty(item, "display_name", "name", "payment_account_name", "title"),
                        PaymentAccount.firstNonEmpty(item, "account_holder", "holder_name"),
                        PaymentAccount.firstNonEmpty(item, "account_number", "number"),
                        item.optString("instruction", ""),
                        PaymentAccount.firstNonEmpty(item, "logo_url", "logo", "image_url", "icon_url", "method_logo", "bank_logo", "account_logo", "payment_logo"));
                // The account's country must equal the profile's, and the currency must suit it;
                // profile Bangladesh becomes BD, so an account with currency bdt and no country
                // (now BD, BDT) is kept, while any profile country other than BD or MY matches
                // neither branch and drops every account.
                String profileCountry = normalizeCountry(countryCode);
                String accountCountry = normalizeCountry(country);
                String accountCurrency = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
                boolean matches = profileCountry.equals(accountCountry)
                        && (profileCountry.equals("BD") && (accountCurrency.isEmpty() || accountCurrency.equals("BDT"))
                        || profileCountry.equals("MY") && (accountCurrency.isEmpty() || accountCurrency.equals("MYR") || accountCurrency.equals("RM")));
                if (!matches) continue;
                accounts.add(account);
            }
        }

        // Reset because the account objects were just replaced and renderAccounts highlights the
        // selection by object identity.
        selectedAccount = null;
        updateHeader(instruction);
        renderAccounts();
        updateBdFields();
        // Computed after the account list is rebuilt; an enabled setting with zero matching
        // accounts still leaves the submit button disabled and shows the support message.
        accountAvailable = enabled && !accounts.isEmpty();
        submitButton.setEnabled(accountAvailable);
        statusText.setText(accountAvailable
                ? ""
                : "Add Money is not available right now. Please contact support.");
    }

    public final void updateHeader(String remoteInstruction) {
        // A selected account's own country takes precedence over the profile country, so the
        // header follows the user's choice.
        String activeCountry = selectedAccount != null && !selectedAccount.country.isEmpty()
                ? selectedAccount.country : countryCode;
        String title = "BD".equals(activeCountry) ? "Bangladesh" : "Malaysia";
        // BD shows BDT and MY shows RM; any other country falls back to the profile's currency
        // label or RM, while the title shows Malaysia for every country that is not BD.
        String currency = "BD".equals(activeCountry) ? "BDT" : ("MY".equals(activeCountry) ? "RM" : (currencyLabel == null || currencyLabel.trim().isEmpty() ? "RM" : currencyLabel.trim()));
        titleText.setText(title + " Add Money - " + currency);
        String fallback = "BD".equals(activeCountry)
                ? "Send money to a bKash or Nagad account below, then enter the transaction details."
                : "Transfer to one of the accounts below, then upload your receipt.";
        // The server instruction wins when it has any non-blank text; otherwise the
        // country-specific default is shown.
        instructionText.setText(remoteInstruction == null || remoteInstruction.trim().isEmpty()
                ? fallback : remoteInstruction.trim());
    }

    public final void renderAccounts() {
        // Rows are rebuilt from scratch on each call, so selection changes are shown by calling
        // this again.
        accountsContainer.removeAllViews();
        if (accounts.isEmpty()) {
            TextView empty = new TextView(AddMoneyActivity.this);
            empty.setText("No payment account available right now.");
            empty.setTextColor(getColor(R.color.zpay_text_muted));
            empty.setTextSize(14);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dpToPx(14), dpToPx(16), dpToPx(14), dpToPx(16));
            empty.setBackgroundResource(R.drawable.bg_dashboard_tile);
            accountsContainer.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (final PaymentAccount account : accounts) {
            LinearLayout row = new LinearLayout(AddMoneyActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dpToPx(12), dpToPx(12), dpToPx(10), dpToPx(12));
            // Compared by reference, so only the exact object held in selectedAccount is drawn as
            // selected.
            row.setBackgroundResource(account == selectedAccount
                    ? R.drawable.bg_add_money_account_selected
                    : R.drawable.bg_dashboard_tile);
            // The row and the copy button share one listener class, told apart by mode 0 for the
            // row and 1 for the copy button.
            row.setOnClickListener(new AccountCopyClickListener(AddMoneyActivity.this, account, 0));

            ImageView logo = new ImageView(AddMoneyActivity.this);
            // Touch 'n Go and other e-wallet accounts get their own icon.
            String iconKey = (account.displayName + " " + account.method + " " + account.instruction)
                    .toUpperCase(Locale.US).replace("'", "").replace("-", "").replace("_", "").replace(" ", "");
            int fallbackIcon = iconKey.contains("TOUCHNGO") || iconKey.contains("TNG") || iconKey.contains("EWALLET")
                    ? R.drawable.ic_add_money_tng
                    : R.drawable.ic_add_money_payment;
            // The fallback icon is shown at once; a remote logo, when present, is loaded later and
            // the loader also receives the fallback.
            logo.setImageResource(fallbackIcon);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44));
            logoParams.setMarginEnd(dpToPx(12));
            row.addView(logo, logoParams);
            // Relative logo paths resolve against the service host; plain http is upgraded to https.
            String rawLogo = account.logoUrl.trim();
            String logoUrl = "";
            if (!rawLogo.isEmpty()) {
                if (rawLogo.startsWith("//")) {
                    logoUrl = encodeUrl("https:".concat(rawLogo));
                } else if (rawLogo.regionMatches(true, 0, "http://", 0, 7)) {
                    logoUrl = encodeUrl("https://" + rawLogo.substring(7));
                } else if (rawLogo.regionMatches(true, 0, "https://", 0, 8)) {
                    logoUrl = encodeUrl(rawLogo);
                } else if (rawLogo.startsWith("/")) {
                    logoUrl = encodeUrl("https://service.example".concat(rawLogo));
                } else if (!rawLogo.startsWith("uploads/") && !rawLogo.startsWith("assets/")) {
                    logoUrl = encodeUrl("https://service.example/api/".concat(rawLogo));
                } else {
                    logoUrl = encodeUrl("https://service.example/".concat(rawLogo));
                }
            }
            if (logoUrl.isEmpty()) {
                logo.setImageResource(fallbackIcon);
            } else {
                // Logo loads share the single worker thread, so each one waits behind any
                // settings, upload or submit task already queued.
                executor.execute(new ImageCallback(AddMoneyActivity.this, logoUrl, logo, fallbackIcon));
            }

            LinearLayout text = new LinearLayout(AddMoneyActivity.this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            String method = account.method;
            // A blank display name falls back to the method; the method is appended only when the
            // title does not already contain it, so Savings with method BANK becomes Savings -
            // BANK while Main Wallet with method WALLET stays as is.
            String title = account.displayName.isEmpty() ? method : account.displayName;
            if (!method.isEmpty() && !title.toUpperCase(Locale.US).contains(method)) {
                title = StringUtils.join(title, " - ", method);
            }
            TextView heading = createTextView(15, Color.WHITE, title, true);
            heading.setSingleLine(true);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(heading);
            if (!account.holderName.isEmpty()) {
                text.addView(createTextView(13, getColor(R.color.zpay_text_muted), "Holder: " + account.holderName, false));
            }
            if (!account.accountNumber.isEmpty()) {
                TextView number = createTextView(13, getColor(R.color.zpay_text_muted), "Account: " + account.accountNumber, false);
                number.setSingleLine(true);
                // Middle ellipsis keeps the start and end digits of a long account number visible.
                number.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                text.addView(number);
            }

            ImageButton copy = new ImageButton(AddMoneyActivity.this);
            copy.setImageResource(R.drawable.ic_add_money_copy);
            copy.setBackgroundResource(R.drawable.bg_secondary_button);
            copy.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
            copy.setContentDescription("Copy account number");
            // Hidden rather than removed, so rows without an account number keep the same child
            // layout.
            copy.setVisibility(account.accountNumber.isEmpty() ? View.GONE : View.VISIBLE);
            copy.setOnClickListener(new AccountCopyClickListener(AddMoneyActivity.this, account, 1));
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
            copyParams.setMarginStart(dpToPx(8));
            row.addView(copy, copyParams);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dpToPx(10);
            accountsContainer.addView(row, rowParams);
        }
    }


    public final void updateBdFields() {
        // With no selection the BD fields stay hidden, and the receipt button shows the
        // bank-receipt wording.
        boolean bd = selectedAccount != null && "BD".equals(selectedAccount.country);
        bdFieldsContainer.setVisibility(bd ? View.VISIBLE : View.GONE);
        receiptButton.setText(bd ? "Upload receipt (optional)" : "Upload bank receipt");
    }

    public final void setLoading(String message, boolean value) {
        loading = value;
        // Submit re-enables only when loading has ended and an account is available; the other
        // buttons follow the loading flag alone.
        submitButton.setEnabled(!value && accountAvailable);
        notificationButton.setEnabled(!value);
        receiptButton.setEnabled(!value);
        contactButton.setEnabled(!value);
        if (loading) {
            // Any previous dialog is dismissed first so a second loading call replaces the dialog
            // instead of leaving one behind.
            DialogUi.dismissDialog(progressDialog);
            progressDialog = DialogUi.showProgressDialog(AddMoneyActivity.this, message);
        } else {
            DialogUi.dismissDialog(progressDialog);
            progressDialog = null;
        }
    }

    public final void submitAddMoney() {
        if (loading) return;
        // Blocks when the tracked request is still pending or, when none is tracked, when any
        // ADD_MONEY operation is pending recovery.
        if (PendingFinancialRecovery.hasOperation(this, pendingRequestId)
                || (pendingRequestId.isEmpty() && PendingFinancialRecovery.hasPendingOperation(this, "ADD_MONEY"))) {
            DialogUi.showErrorDialog(AddMoneyActivity.this, "Your previous add money request is still being confirmed. Please wait or check History.");
            return;
        }
        View focus = getCurrentFocus();
        // Falls back to the amount field so there is always a window token to hide the keyboard
        // from.
        if (focus == null) focus = amountInput;
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);

        if (selectedAccount == null) {
            DialogUi.showErrorDialog(AddMoneyActivity.this, "Please select the account you sent money to.");
            return;
        }
        String amount = TextHelper.textOf(amountInput);
        double parsedAmount = 0d;
        try {
            // Thousands separators are stripped first, so 1,250.50 parses to 1250.5; unparsable
            // text leaves 0 and is rejected below, and the original string, not the parsed number,
            // is what gets sent.
            parsedAmount = Double.parseDouble(amount.replace(",", ""));
        } catch (Exception ignored) {
        }
        if (amount.isEmpty() || parsedAmount <= 0d) {
            DialogUi.showErrorDialog(AddMoneyActivity.this, "Please enter a valid amount.");
            return;
        }

        // Only MY accounts take the receipt path and require a receipt; every other country, BD
        // included, goes through the transaction ID and sender number checks.
        if ("MY".equals(selectedAccount.country)) {
            if (receiptUri == null) {
                DialogUi.showErrorDialog(AddMoneyActivity.this, "Please upload your bank transfer receipt.");
                return;
            }
            setLoading("Uploading receipt securely...", true);
            executor.execute(new ReceiptUploadTask(AddMoneyActivity.this, receiptUri, receiptFileName, receiptMimeType, amount));
            return;
        }

        String transactionId = TextHelper.textOf(transactionIdInput);
        String walletNumber = TextHelper.textOf(senderNumberInput);
        if (transactionId.isEmpty()) {
            DialogUi.showErrorDialog(AddMoneyActivity.this, "Transaction ID is required.");
            return;
        }
        if (walletNumber.isEmpty()) {
            DialogUi.showErrorDialog(AddMoneyActivity.this, "Sender number is required.");
            return;
        }
        setLoading("Submitting your add money request...", true);
        // Code 2 selects the transaction-detail submit path inside the task class.
        executor.execute(new TaskRunnable(AddMoneyActivity.this, amount, transactionId, walletNumber, 2));
    }

    /**
     * Requires selectedAccount to be non-null; submitAddMoney checks this before either path is
     * queued.
     */
    public final JSONObject buildRequestBody(String amount) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        body.put("method", selectedAccount.method);
        body.put("payment_account_id", selectedAccount.accountId);
        body.put("payment_account_name", selectedAccount.displayName);
        body.put("payment_method", selectedAccount.method);
        body.put("payment_country", selectedAccount.country);
        body.put("payment_currency", selectedAccount.currency);
        // The key is generated once and kept, so repeated builds before a reset send the same key.
        if (idempotencyKey == null || idempotencyKey.trim().isEmpty()) {
            idempotencyKey = UUID.randomUUID().toString();
        }
        body.put("idempotency_key", idempotencyKey);
        String notes = TextHelper.textOf(noteInput);
        // An empty note is left out of the body rather than sent as an empty field.
        if (!notes.isEmpty()) body.put("note", notes);
        return body;
    }

    public final void onSubmitResult(ApiResponse response) {
        // Loading is cleared first so every outcome below leaves the controls re-enabled and the
        // progress dialog gone.
        setLoading("", false);
        // Session failures stop recovery tracking before the shared session handler takes over.
        if (ApiErrorHandler.isSessionError(response)) {
            clearPendingRequest();
            ApiErrorHandler.handleSessionError(AddMoneyActivity.this, sessionStore, response);
            return;
        }
        if (!response.success) {
            // A retryable failure keeps both the pending request and the idempotency key, so
            // recovery can still settle the same request.
            if (FinancialRecoveryWorker.isRetryableFailure(response)) {
                DialogUi.showErrorDialog(AddMoneyActivity.this, "Add Money status is being confirmed automatically. Please check History before trying again.");
                return;
            }
            clearPendingRequest();
            // For REQUEST_IN_PROGRESS and INVALID_JSON_RESPONSE the key is kept so the next submit
            // reuses it; any other failure gets a fresh key on the next submit.
            if (!"REQUEST_IN_PROGRESS".equalsIgnoreCase(response.code)
                    && !"INVALID_JSON_RESPONSE".equalsIgnoreCase(response.code)) {
                idempotencyKey = "";
            }
            String message = response.message;
            if ("INVALID_JSON_RESPONSE".equalsIgnoreCase(response.code)) {
                // An unreadable server response is explained by HTTP status: 403 and 413 get
                // specific messages, and anything else asks the user to check history first.
                if (response.httpStatus == 403) {
                    message = "Receipt upload was blocked by server security. Please contact support. You have not been signed out.";
                } else if (response.httpStatus == 413) {
                    message = "The server rejected the receipt size. Select a smaller copy of the same receipt or contact support.";
                } else {
                    message = "The server response could not be confirmed. Please check History before submitting again.";
                }
            } else if (message == null || message.isEmpty()) {
                message = "Add Money request could not be submitted. Please try again.";
            }
            DialogUi.showErrorDialog(AddMoneyActivity.this, message);
            return;
        }
        // On success the tracking, key, inputs and receipt selection are all reset so the next
        // request starts clean.
        clearPendingRequest();
        idempotencyKey = "";
        amountInput.setText("");
        transactionIdInput.setText("");
        senderNumberInput.setText("");
        noteInput.setText("");
        receiptUri = null;
        receiptMimeType = "";
        receiptFileName = "";
        receiptPreview.setImageResource(R.drawable.ic_add_money_receipt);
        receiptText.setText("No receipt selected. JPG, PNG, WEBP or PDF, max 5 MB.");
        statusText.setText("");
        // Action code 4 tells the task what to run once the success dialog is acknowledged.
        DialogUi.showSuccessDialog(AddMoneyActivity.this, "Request Submitted", "Add money request submitted successfully.", new AddMoneyTask(AddMoneyActivity.this, 4));
    }

    public final void clearPendingRequest() {
        // Recovery is cancelled only for a tracked id, but the id is reset to empty in either
        // case.
        if (!pendingRequestId.isEmpty()) {
            PendingFinancialRecovery.cancelRecovery(this, pendingRequestId);
        }
        pendingRequestId = "";
    }

    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel, for example 3dp at density 1.5
        // is 4.5 + 0.5 = 5px.
        return (int) ((dp * density) + 0.5f);
    }

    public final TextView createTextView(int textSize, int color, String text, boolean bold) {
        TextView view = new TextView(AddMoneyActivity.this);
        view.setText(text);
        view.setTextColor(color);
        // The int size is applied in scaled pixels, so it follows the user's font-size setting.
        view.setTextSize(textSize);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    public static String normalizeCountry(String value) {
        // Matches by prefix after trimming and uppercasing, so Bangladesh gives BD and my gives
        // MY; any other text comes back uppercased unchanged, and null gives an empty string.
        String text = value == null ? "" : value.trim().toUpperCase(Locale.US);
        if (text.startsWith("BD") || text.startsWith("BANGLADESH")) return "BD";
        if (text.startsWith("MY") || text.startsWith("MALAYSIA")) return "MY";
        return text;
    }

    public static String encodeUrl(String value) {
        // Only spaces and both quote marks are escaped; for example a b's.png becomes
        // a%20b%27s.png, and null gives an empty string.
        return value == null ? "" : value.trim()
                .replace(" ", "%20")
                .replace("'", "%27")
                .replace("\"", "%22");
    }

}
