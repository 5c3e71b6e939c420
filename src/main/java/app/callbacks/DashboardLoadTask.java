/*
 * Applies one dashboard API response to MainActivity. A response whose request id is stale is
 * dropped. Otherwise it is checked in turn for a disallowed role, a session error and maintenance.
 * The user, wallet and rate objects are then validated and written into the session, the
 * activity's profile fields and its views. After that, a fresh response either binds the full
 * dashboard, when it carries stats, banners and notification_count, or starts a
 * DashboardRefreshTask with the same request id, while a cached one stops once the views are
 * filled.
 */
package app.callbacks;

import android.content.Intent;

import com.solriro.app.MainActivity;
import com.solriro.app.ReferralActivity;

import app.core.ApiErrorHandler;
import app.core.DialogUi;
import app.api.ApiResponse;

import java.util.Locale;

import org.json.JSONObject;

public final class DashboardLoadTask implements Runnable {
    public final MainActivity activity;
    public final ApiResponse response;
    public final int requestId;
    /**
     * True for a cached response. Each failure path then skips its load-error message, and run
     * stops after the views are filled instead of binding stats or starting a refresh.
     */
    public final boolean fromCache;

    public DashboardLoadTask(MainActivity activity, ApiResponse response, int requestId, boolean fromCache) {
        this.activity = activity;
        this.response = response;
        this.fromCache = fromCache;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        final MainActivity activity = this.activity;
        // Only the response for the id still held in activity.dashboardRequestId is applied; any
        // other returns without touching views or session.
        if (requestId != activity.dashboardRequestId) {
            return;
        }
        // The code is trimmed and compared ignoring case, so " role_not_allowed" also matches. The
        // session is cleared before the dialog, whose follow-up is MainUiTask mode 21.
        if (response.code != null && response.code.trim().equalsIgnoreCase("ROLE_NOT_ALLOWED")) {
            activity.hideLoading();
            activity.setContentReady(false);
            activity.session.clearSession();
            DialogUi.showSuccessDialog(activity, "Error", "This account type is not allowed in this app.", new MainUiTask(activity, 21));
            return;
        }
        // Session errors leave the content not ready and let ApiErrorHandler decide what happens
        // to the session.
        if (ApiErrorHandler.isSessionError(response)) {
            activity.hideLoading();
            activity.setContentReady(false);
            ApiErrorHandler.handleSessionError(activity, activity.session, response);
            return;
        }
        // Maintenance shows the server's trimmed message as a load error, or the built-in text
        // when that message is null or blank.
        if ("MAINTENANCE".equals(ApiErrorHandler.errorCode(response))) {
            activity.hideLoading();
            activity.setContentReady(false);
            String maintenanceMessage = "";
            if ("MAINTENANCE".equals(ApiErrorHandler.errorCode(response))) {
                String message = response.message;
                if (message != null && !message.trim().isEmpty()) {
                    maintenanceMessage = message.trim();
                } else {
                    maintenanceMessage = "Brightwave is temporarily under maintenance. Please try again later.";
                }
            }
            activity.showLoadError(maintenanceMessage);
            return;
        }
        // Either case falls through to the generic error at the end of run.
        boolean failed = !response.success || response.data == null;

        if (!failed) {
            JSONObject data = response.data;
            JSONObject user = data.optJSONObject("user");
            JSONObject wallet = data.optJSONObject("wallet");
            JSONObject rate = data.optJSONObject("rate");
            JSONObject notice = data.optJSONObject("notice");
            // Missing user, wallet or rate objects become empty ones, so the lookups below find
            // nothing instead of failing. notice stays null because null selects hideNotice.
            if (user == null) {
                user = new JSONObject();
            }
            if (wallet == null) {
                wallet = new JSONObject();
            }
            if (rate == null) {
                rate = new JSONObject();
            }

            // The theme is applied before the account type is checked, so a rejected account still
            // gets it.
            activity.applyTheme(data.optJSONObject("theme"));

            // Upper-cased with Locale.US so the match does not depend on the device locale;
            // "retailer" becomes "RETAILER".
            String accountType = MainActivity.firstString(user, "account_type", "role").trim().toUpperCase(Locale.US);
            if ("RETAILER".equals(accountType)) {
                accountType = "RETAILER";
            } else if ("USER".equals(accountType)) {
                accountType = "USER";
            }
            // Any type other than USER or RETAILER, including a blank one, clears the session and
            // shows the not-allowed dialog.
            if (!"USER".equals(accountType) && !"RETAILER".equals(accountType)) {
                activity.session.clearSession();
                DialogUi.showSuccessDialog(activity, "Error", "This account type is not allowed in this app.", new MainUiTask(activity, 21));
                activity.hideLoading();
                activity.setContentReady(false);
                if (!fromCache && activity.session.isLoggedIn()) {
                    activity.showLoadError("Server error. Dashboard could not be loaded. Please try again.");
                }
                return;
            } else {
                activity.profileAccountType = accountType;
                String name = MainActivity.firstString(user, "name", "full_name");
                String walletCurrency = MainActivity.firstString(wallet, "currency", "wallet_currency");
                boolean hasBalance = false;
                // Only presence is tested: a balance of 0 passes, while both keys absent or null
                // aborts the load.
                for (String key : new String[]{"balance", "available_balance"}) {
                    if (wallet.has(key) && !wallet.isNull(key)) {
                        hasBalance = true;
                        break;
                    }
                }
                if (!hasBalance) {
                    activity.hideLoading();
                    activity.setContentReady(false);
                    if (!fromCache && activity.session.isLoggedIn()) {
                        activity.showLoadError("Server error. Dashboard could not be loaded. Please try again.");
                    }
                    return;
                }

                // "balance" wins over "available_balance"; e.g. {"available_balance": 12.5} gives
                // 12.5. 0.0 is used only when neither value is a number.
                double balance = wallet.optDouble("balance", wallet.optDouble("available_balance", 0.0));
                double hold = wallet.optDouble("hold_balance", 0.0);
                // Joins the user's country, the wallet's country or currency, and the wallet
                // currency with spaces, then upper-cases the result. E.g. "bd", "BDT", "BDT" give
                // "BD BDT BDT", which starts with "BD ", so Bangladesh is chosen; "Malaysia",
                // "MYR", "MYR" give "MALAYSIA MYR MYR", which matches none of the tests.
                final String countryText = (MainActivity.firstString(user, "pricing_country", "market_country", "service_country") + " "
                        + MainActivity.firstString(wallet, "pricing_country", "wallet_country", "currency", "wallet_currency") + " " + walletCurrency).toUpperCase(Locale.US);
                final boolean isBangladesh = countryText.contains("BANGLADESH")
                        || countryText.equals("BD") || countryText.startsWith("BD ") || countryText.endsWith(" BDT")
                        || countryText.contains(" BD ") || countryText.contains("BDT");
                // Bangladesh amounts are shown in BDT whatever the wallet currency; other markets
                // use the wallet currency as given.
                final String currency = isBangladesh ? "BDT" : walletCurrency;
                final double kurs = rate.optDouble("myr_to_bdt", 0.0);
                String rateText = MainActivity.firstString(rate, "text", "label");
                // Without a text or label, the rate line is built from myr_to_bdt; e.g. 25.5 gives
                // "RM 1 = " followed by 25.5 formatted as BDT.
                if (rateText.isEmpty() && rate.has("myr_to_bdt")) {
                    rateText = "RM 1 = " + MainActivity.formatAmount(kurs, "BDT");
                }
                // Non-Bangladesh accounts need a rate line, and a present myr_to_bdt must be
                // finite and above zero. E.g. {"myr_to_bdt": 0} builds a line but still aborts.
                // Bangladesh accounts skip this check.
                if (!isBangladesh && (rateText.isEmpty()
                        || (rate.has("myr_to_bdt") && (!Double.isFinite(kurs) || kurs <= 0.0)))) {
                    activity.hideLoading();
                    activity.setContentReady(false);
                    if (!fromCache && activity.session.isLoggedIn()) {
                        activity.showLoadError("Server error. Dashboard could not be loaded. Please try again.");
                    }
                    return;
                }

                // Re-saves the stored token and phone, replacing the stored name only when the
                // server sent a non-empty one.
                activity.session.saveSession(activity.session.getSecure("session_token"),
                        !name.isEmpty() ? name : activity.session.getSecure("user_name"),
                        activity.session.getSecure("user_phone"));
                // Any market that is not Bangladesh is stored as MY.
                activity.session.storeCountryCurrency(isBangladesh ? "BD" : "MY", currency);

                // Each profile field takes the first non-empty candidate, so server values win and
                // stored session values or fixed text fill the gaps.
                activity.profileName = MainActivity.firstNonEmpty(name, MainActivity.firstString(user, "name", "full_name"), activity.session.getSecure("user_name"), "Brightwave User");
                activity.profilePhone = MainActivity.firstNonEmpty(MainActivity.firstString(user, "phone", "mobile", "mobile_number"), activity.session.getSecure("user_phone"));
                activity.profileAccountType = MainActivity.firstNonEmpty(accountType, MainActivity.firstString(user,"account_type","role"));
                activity.profileStatus = MainActivity.firstNonEmpty(MainActivity.firstString(user, "account_status", "status"));
                activity.profileCountry = MainActivity.firstNonEmpty(MainActivity.firstString(user, "pricing_country", "market_country", "service_country"), MainActivity.firstString(wallet, "pricing_country", "wallet_country"));
                activity.profileCurrency = MainActivity.firstNonEmpty(MainActivity.firstString(wallet, "wallet_currency", "currency", "display_currency"), walletCurrency);
                // With no country from either user or wallet, the country is derived from the
                // profile currency.
                if (MainActivity.isEmptyValue(activity.profileCountry)) {
                    activity.profileCountry = MainActivity.countryForCurrency(activity.profileCurrency);
                }
                activity.profilePhotoUrl = MainActivity.firstString(user, "profile_photo_url", "profile_photo", "photo_url", "avatar_url");
                activity.updateProfileViews();

                // Both amounts use the currency chosen above, so a Bangladesh wallet in another
                // currency still shows BDT.
                activity.balanceText.setText(MainActivity.formatAmount(balance, currency));
                activity.holdBalanceText.setText("Hold Balance: " + MainActivity.formatAmount(hold, currency));
                activity.holdBalanceText.setTextColor(activity.holdTextColor);
                activity.holdBalanceText.setBackground(null);
                activity.nameText.setText(name.isEmpty() ? "Brightwave User" : name);
                // The info slot shows the account type in Bangladesh and the day's rate elsewhere.
                if (isBangladesh) {
                    activity.infoLabelText.setText("Account Type");
                    activity.infoValueText.setText(accountType);
                } else {
                    activity.infoLabelText.setText("Today Rate");
                    activity.infoValueText.setText(rateText.isEmpty() ? "Rate unavailable" : rateText);
                }

                if (notice != null) {
                    activity.showNotice(notice);
                } else {
                    activity.hideNotice();
                }
                // dashboardLoaded is set here even for cached data, but content is marked ready
                // only on the bindDashboard path below.
                activity.renderServices(data.optJSONArray("services"), accountType);
                activity.dashboardLoaded = true;
                activity.hideLoading();

                // The flag is set before ImageLoadTask mode 0 is queued, so each activity sends
                // the referral device id at most once. An empty id leaves the flag false, so a
                // later load can try again.
                if (!activity.referralDeviceSent) {
                    final String referralDeviceId = activity.session.getReferralDeviceId();
                    if (!referralDeviceId.isEmpty()) {
                        activity.referralDeviceSent = true;
                        activity.executor.execute(new ImageLoadTask(activity, referralDeviceId,0));
                    }
                }
                if (!activity.referralOpened) {
                    // The pending code is removed from prefs before it is checked. It is therefore
                    // used up by the first load that reaches this point, and ReferralActivity
                    // opens at most once for it.
                    final String pendingReferralCode = activity.session.prefs.getString("pending_referral_code", "");
                    activity.session.prefs.edit().remove("pending_referral_code").apply();
                    if (pendingReferralCode != null && !pendingReferralCode.isEmpty()) {
                        activity.referralOpened = true;
                        Intent referral = new Intent(activity, ReferralActivity.class);
                        referral.putExtra("com.solriro.app.extra.REFERRAL_CODE", pendingReferralCode);
                        activity.startActivity(referral);
                    }
                }

                // Cached data stops here: neither bindDashboard nor a refresh runs, and content
                // readiness is left unchanged.
                if (fromCache) {
                    return;
                }

                // A payload with stats, banners and notification_count is bound at once. Otherwise
                // DashboardRefreshTask mode 0 is queued on dashboardExecutor with the same request
                // id.
                if (data.has("stats") && data.has("banners") && data.has("notification_count")) {
                    activity.bindDashboard(data);
                    activity.setContentReady(true);
                    return;
                }
                activity.dashboardExecutor.execute(new DashboardRefreshTask(activity, requestId, 0));
                return;
            }
        }

        // Reached only when the response failed or had no data; a cached response fails without a
        // message.
        activity.hideLoading();
        activity.setContentReady(false);
        if (!fromCache) {
            activity.showLoadError("Server error. Dashboard could not be loaded. Please try again.");
        }
    }
}
