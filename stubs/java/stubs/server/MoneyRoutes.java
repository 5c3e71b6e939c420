/*
 * Part of the stand-in for the app's backend (see BackendServer): transfer, bKash/Nagad send
 * money, bundles, top-up, add money, favorites, history and statements.
 */
package stubs.server;

import static stubs.server.BackendServer.obj;
import static stubs.server.BackendServer.ok;
import static stubs.server.BackendServer.set;
import static stubs.server.Store.bad;
import static stubs.server.Store.fmt;
import static stubs.server.Store.invalid;
import static stubs.server.Store.r2;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Call;
import stubs.server.BackendServer.Reply;
import stubs.server.BackendServer.Upload;
import stubs.server.Store.User;

/**
 * Payments go preview -> PIN or fingerprint (pin_proof) -> create/submit (see Store.usePreview).
 * A repeat of a create/submit (same preview_token or idempotency_key) gets the first answer.
 * Transfers, top-ups and bundles complete at once; send money and add money stay PENDING until
 * BackendServer.settle. Wallets are debited at create.
 */
final class MoneyRoutes {
    static final String QR = "ZPAYQR1:";
    private final Store st;

    private MoneyRoutes(Store st) { this.st = st; }

    static void register(BackendServer s) {
        MoneyRoutes r = new MoneyRoutes(s.store);
        s.route("transfer/check_recipient.php", r::checkRecipient);
        s.route("transfer/qr_resolve.php", r::checkRecipient);
        s.route("transfer/my_qr.php", c -> {
            User u = r.st.user(c);
            return ok(obj("qr_payload", QR + u.uid, "name", u.name, "phone", u.phone, "phone_masked", Store.mask(u), "wallet_currency", u.currency));
        });
        s.route("transfer/preview.php", r::transferPreview);
        s.route("transfer/create.php", r::transferCreate);
        s.route("mfs/quote.php", r::mfsQuote);
        s.route("mfs/preview.php", r::mfsPreview);
        s.route("mfs/create.php", r::mfsCreate);
        s.route("bundle/offers.php", r::offers);
        s.route("bundle/preview.php", r::bundlePreview);
        s.route("bundle/submit.php", r::bundleSubmit);
        s.route("topup/catalog.php", c -> {
            r.st.user(c);
            return ok(r.st.section("topup")); // operators[], countries{}
        });
        s.route("topup/preview.php", r::topupPreview);
        s.route("topup/submit.php", r::topupSubmit);
        s.route("add_money/settings.php", r::addMoneySettings);
        s.route("add_money/submit.php", r::addMoneySubmit);
        s.route("favorites/list.php", c -> ok(r.favorites(r.st.user(c))));
        s.route("favorites/save.php", r::favoriteSave);
        s.route("favorites/update.php", r::favoriteUpdate);
        s.route("favorites/delete.php", r::favoriteDelete);
        s.route("user/history.php", r::history);
        s.route("user/statement.php", r::statement);
    }

    /** A number field ("1,500" too); 0 when unreadable. */
    static double amount(Call c, String key) {
        try {
            double v = Double.parseDouble(c.str(key).replace(",", "").trim());
            return Double.isFinite(v) ? r2(v) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double ceil2(double v) { return Math.ceil(Math.round(v * 1e6) / 1e4) / 100; }

    static JSONObject copy(JSONObject o) throws Exception { return new JSONObject(o.toString()); }

    /** A BD mobile number as 01XXXXXXXXX, or "". */
    static String bdMobile(String raw) {
        String n = Store.national(raw, "BD");
        return n.matches("1[3-9]\\d{8}") ? "0" + n : "";
    }

    static String clip(String s) { return s.length() > 80 ? s.substring(0, 80) : s; }

    // ---- transfer ----

    /** The receiver named by qr_payload (from my_qr) or recipient_phone. */
    private User recipient(User me, Call c) throws ApiError {
        String qr = c.str("qr_payload").trim(), phone = c.str("recipient_phone");
        if (!qr.isEmpty()) {
            User r = qr.startsWith(QR) ? st.users.get(qr.substring(QR.length())) : null;
            if (r == null) throw bad("QR_INVALID", "This is not a wallet QR code.");
            return r;
        }
        User r = st.findUser(phone, me.country);
        if (r == null) r = st.findAnyCountry(phone);
        if (r == null || Store.blank(phone)) throw new ApiError(404, "RECIPIENT_NOT_FOUND", "No wallet account uses this number.");
        return r;
    }

    /** Why the transfer can't go ahead (a code), or null. */
    private static String refusal(User me, User r) {
        if (r.uid.equals(me.uid)) return "SELF_TRANSFER";
        if (!"ACTIVE".equals(r.status)) return "RECIPIENT_NOT_ACTIVE";
        return r.currency.equals(me.currency) ? null : "TRANSFER_CURRENCY_MISMATCH";
    }

    private static void requireAllowed(User me, User r) throws ApiError {
        String why = refusal(me, r);
        if (why != null) throw bad(why, "This account cannot receive your transfer.");
    }

    /** check_recipient (recipient_phone), qr_resolve (qr_payload): recipient{can_transfer, ...}, validation_code, wallet_currency. */
    Reply checkRecipient(Call c) throws ApiError {
        User u = st.user(c), r = recipient(u, c);
        String why = refusal(u, r), qr = c.str("qr_payload").trim();
        return ok(obj("recipient", obj("can_transfer", why == null, "reason", why, "receiver_name", r.name, "receiver_name_masked", Store.maskName(r.name),
                "receiver_phone", r.phone, "receiver_phone_masked", Store.mask(r)),
            "validation_code", why, "wallet_currency", u.currency, "qr_payload", qr.isEmpty() ? null : qr));
    }

    /** recipient_phone or qr_payload, amount, currency, check_only (balance check) or reference. */
    Reply transferPreview(Call c) throws ApiError {
        User u = st.user(c), r = recipient(u, c);
        requireAllowed(u, r);
        double amount = amount(c, "amount"), fee = r2(amount * st.section("transfer").optDouble("fee_percent", 0) / 100);
        if (amount <= 0) throw invalid("Please enter an amount.");
        Store.requireBalance(u, amount + fee);
        JSONObject d = obj("wallet_currency", u.currency, "receiver_name", r.name, "receiver_phone", r.phone, "receiver_phone_masked", Store.mask(r),
            "amount", amount, "amount_text", fmt(amount, u.currency), "fee_text", fmt(fee, u.currency), "total_pay_text", fmt(amount + fee, u.currency),
            "balance_after_text", fmt(u.balance - amount - fee, u.currency));
        if (c.body.optBoolean("check_only", false)) return ok(d);
        return ok(set(d, "preview_token", st.newPreview(u, "TRANSFER", c, obj("to", r.uid, "amount", amount, "fee", fee, "reference", c.str("reference")))));
    }

    /** preview_token, reference, auth_method, pin or pin_proof: moves the money at once. */
    Reply transferCreate(Call c) throws ApiError {
        User u = st.user(c);
        String token = c.str("preview_token").trim();
        Reply again = st.replay(u, "TRANSFER", token);
        if (again != null) return again;
        JSONObject q = st.usePreview(u, c, "TRANSFER", "ZPAY_TRANSFER");
        User r = st.users.get(q.optString("to"));
        requireAllowed(u, r);
        double amount = q.optDouble("amount"), fee = q.optDouble("fee");
        Store.requireBalance(u, amount + fee);
        String ref = clip(c.body.has("reference") ? c.str("reference") : q.optString("reference")), id = st.newId("TRF"), receipt = receiptUrl(c, id);
        st.txn(u, id, "TRANSFER", "OUT", amount, fee, -(amount + fee), "SUCCESS", "recipient_name", r.name, "receiver_number", r.phone, "reference", ref,
            "receipt_url", receipt);
        st.txn(r, id, "TRANSFER", "IN", amount, 0, amount, "SUCCESS", "sender_name", u.name, "sender_number", u.phone, "reference", ref,
            "receipt_url", receipt);
        st.notify(r.uid, "TRANSFER_RECEIVED", "Money received", "You received " + fmt(amount, r.currency) + " from " + u.name + ".",
            "transfer_id", id, "request_id", id, "entity_id", id);
        return st.remember(u, "TRANSFER", ok("TRANSFER_SUCCESS", "Transfer successful.", obj("transfer_id", id, "status", "SUCCESS",
            "receiver_name", r.name, "receiver_phone", r.phone, "amount", amount, "amount_text", fmt(amount, u.currency), "fee_text", fmt(fee, u.currency),
            "total_paid_text", fmt(amount + fee, u.currency), "reference", ref, "balance_after_text", fmt(u.balance, u.currency),
            "receipt_url", receipt)), token);
    }

    /** The backend's receipt page of transaction id, on the host the app reaches the API at (nothing here serves it). */
    static String receiptUrl(Call c, String id) {
        return "https://" + c.header("Host").replaceFirst(":\\d+$", "") + "/api/receipt.php?id=" + id;
    }

    // ---- bKash / Nagad send money ----

    /** The price of sending bdt: from MYR (my) amount_rm + the tier's fee_rm, else bdt + bd_fee_percent. */
    private JSONObject quote(User u, String provider, double bdt, boolean my) throws ApiError {
        JSONObject cfg = st.section("mfs"), all = cfg.optJSONObject("providers"), prov = all == null ? null : all.optJSONObject(provider);
        if (prov == null) throw invalid("Please choose bKash or Nagad.");
        if (bdt < cfg.optDouble("min_bdt", 500) || bdt > cfg.optDouble("max_bdt", 100000)) {
            throw invalid("The amount must be between BDT " + cfg.optInt("min_bdt", 500) + " and BDT " + cfg.optInt("max_bdt", 100000) + ".");
        }
        String cur = my ? "MYR" : "BDT";
        double fee = -1, amount = bdt;
        JSONObject q = obj("provider", provider, "provider_name", prov.optString("name", provider), "provider_enabled", prov.optBoolean("enabled", true),
            "amount_bdt", bdt, "country_code", my ? "MY" : "BD", "service_mode", my ? "REMITTANCE" : "DIRECT", "wallet_currency", cur);
        if (my) {
            JSONArray tiers = cfg.optJSONArray("my_tiers");
            for (int i = 0; tiers != null && i < tiers.length(); i++) {
                JSONObject t = tiers.optJSONObject(i), role = t.optJSONObject(u.role);
                if (bdt >= t.optDouble("min_bdt") && bdt <= t.optDouble("max_bdt") && role != null) fee = role.optDouble("fee", 0);
            }
            if (fee < 0) throw invalid("This amount is not available for send money.");
            amount = ceil2(bdt / st.rate());
            set(q, "exchange_rate", st.rate(), "amount_rm", amount, "fee_rm", fee, "total_debit_rm", r2(amount + fee));
        } else {
            fee = r2(bdt * cfg.optDouble("bd_fee_percent", 0) / 100);
            set(q, "fee_bdt", fee, "total_debit_bdt", r2(bdt + fee));
        }
        return set(q, "fee_amount", fee, "total_debit", r2(amount + fee), "total_debit_text", fmt(amount + fee, cur));
    }

    /** Rate calculator: provider, currency (of the amount; MYR gives a Malaysia quote), amount. */
    Reply mfsQuote(Call c) throws ApiError {
        User u = st.user(c);
        String cur = c.str("currency").trim().toUpperCase(Locale.US);
        boolean my = cur.isEmpty() ? u.currency.equals("MYR") : cur.equals("MYR");
        return ok(quote(u, c.str("provider").trim().toUpperCase(Locale.US), my ? r2(amount(c, "amount") * st.rate()) : amount(c, "amount"), my));
    }

    /** provider, receiver_number, amount_bdt, ...: can_submit (else validation_code), preview_token. */
    Reply mfsPreview(Call c) throws ApiError {
        User u = st.user(c);
        String provider = c.str("provider").trim().toUpperCase(Locale.US), number = bdMobile(c.str("receiver_number"));
        if (number.isEmpty()) throw invalid("Please enter a valid " + provider + " number.");
        JSONObject q = quote(u, provider, amount(c, "amount_bdt"), u.currency.equals("MYR"));
        if (!q.optBoolean("provider_enabled")) throw new ApiError(403, "PROVIDER_DISABLED", q.optString("provider_name") + " is not available right now.");
        double total = q.optDouble("total_debit");
        set(q, "receiver_number", number, "balance_after_debit_text", fmt(u.balance - total, u.currency));
        if (total > u.balance) return ok(set(q, "can_submit", false, "validation_code", "INSUFFICIENT_BALANCE", "validation_message", "Insufficient balance."));
        return ok(set(q, "can_submit", true, "preview_token", st.newPreview(u, "MFS", c, q, "provider", "receiver_number", "amount_bdt")));
    }

    /** The preview body + reference, preview_token, auth: a PENDING request until settled. */
    Reply mfsCreate(Call c) throws Exception {
        User u = st.user(c);
        String token = c.str("preview_token").trim();
        Reply again = st.replay(u, "MFS", token);
        if (again != null) return again;
        JSONObject q = copy(st.usePreview(u, c, "MFS", "MFS", "provider", "receiver_number", "amount_bdt"));
        double total = q.optDouble("total_debit"), fee = q.optDouble("fee_amount");
        Store.requireBalance(u, total);
        String id = st.newId("MFS"), ref = clip(c.str("reference")), receipt = receiptUrl(c, id);
        st.txn(u, id, "MFS_" + q.optString("provider"), "OUT", total - fee, fee, -total, "PENDING", "receiver_number", q.optString("receiver_number"),
            "amount_bdt", q.optDouble("amount_bdt"), "exchange_rate", q.opt("exchange_rate"), "channel", q.optString("provider_name"), "reference", ref, "receipt_url", receipt);
        set(q, "request_id", id, "status", "PENDING", "reference", ref, "preview_token", null, "balance_after_debit_text", fmt(u.balance, u.currency),
            "receipt_url", receipt);
        return st.remember(u, "MFS", ok("MFS_SUBMITTED", "Request submitted.", q), token);
    }

    // ---- bundles ----

    private static String operatorCode(String raw) {
        String op = raw.trim().toUpperCase(Locale.US);
        return op.equals("BANGLALINK") ? "BL" : op.equals("TELETALK") ? "TT" : op;
    }

    /** The seed's bundles.<op>.offers with operator and operator_name, of one operator (or all: null). */
    private List<JSONObject> offersOf(String only) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject groups = st.section("bundles");
        for (Iterator<String> it = groups.keys(); it.hasNext(); ) {
            String op = it.next();
            JSONArray list = op.equals(only) || only == null ? groups.optJSONObject(op).optJSONArray("offers") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                out.add(set(copy(list.optJSONObject(i)), "operator", op, "operator_name", groups.optJSONObject(op).optString("name")));
            }
        }
        return out;
    }

    /** ?operator=GP|ROBI|AIRTEL|BL|TT: items[]. */
    Reply offers(Call c) throws Exception {
        st.user(c);
        return ok(obj("items", new JSONArray(offersOf(operatorCode(c.str("operator"))))));
    }

    /** offer_id, bundle_number and check_only (no token) or verified_by (a preview_token). */
    Reply bundlePreview(Call c) throws Exception {
        User u = st.user(c);
        JSONObject o = null;
        for (JSONObject x : offersOf(null)) if (x.optString("offer_id").equals(c.str("offer_id").trim())) o = x;
        if (o == null) throw new ApiError(404, "OFFER_NOT_FOUND", "This bundle is no longer available.");
        String number = bdMobile(c.str("bundle_number"));
        if (number.isEmpty()) throw invalid("Please enter a valid Bangladesh mobile number.");
        double price = o.optDouble("price_amount"), commission = o.optDouble("user_commission", 0);
        boolean my = u.currency.equals("MYR");
        double debit = my ? ceil2((price - commission) / st.rate()) : r2(price - commission);
        Store.requireBalance(u, debit);
        JSONObject d = obj("offer_id", o.optString("offer_id"), "bundle_number", number, "operator", o.optString("operator"),
            "operator_name", o.optString("operator_name"), "bundle_name", o.optString("bundle_name"), "service_amount_bdt", price,
            "bundle_commission", commission, "rate_used", my ? st.rate() : null, "wallet_debit_currency", u.currency,
            "wallet_debit_amount", debit, "balance_after", r2(u.balance - debit));
        if (c.body.optBoolean("check_only", false)) return ok(d);
        return ok(set(d, "preview_token", st.newPreview(u, "BUNDLE", c, copy(d), "offer_id", "bundle_number")));
    }

    /** offer_id, bundle_number, preview_token, auth_method, pin_proof (no PIN here), idempotency_key. */
    Reply bundleSubmit(Call c) throws Exception {
        User u = st.user(c);
        String key = c.str("idempotency_key"), token = c.str("preview_token").trim();
        Reply again = st.replay(u, "BUNDLE", key, token);
        if (again != null) return again;
        JSONObject q = copy(st.usePreview(u, c, "BUNDLE", "BUNDLE", "offer_id", "bundle_number"));
        double debit = q.optDouble("wallet_debit_amount");
        Store.requireBalance(u, debit);
        String id = st.newId("BDL");
        st.txn(u, id, "BUNDLE", "OUT", debit, 0, -debit, "SUCCESS", "receiver_number", q.optString("bundle_number"),
            "operator", q.optString("operator_name"), "package", q.optString("bundle_name"), "amount_bdt", q.optDouble("service_amount_bdt"),
            "exchange_rate", q.opt("rate_used"));
        st.notify(u.uid, "BUNDLE_SUCCESS", "Bundle activated", q.optString("bundle_name") + " is active on " + q.optString("bundle_number") + ".",
            "request_id", id, "entity_id", id);
        set(q, "request_id", id, "status", "SUCCESS", "display_status", "Successful", "balance_after", u.balance);
        return st.remember(u, "BUNDLE", ok("BUNDLE_SUCCESS", "Bundle purchase successful.", q), key, token);
    }

    // ---- top-up ----

    /** country_code, mobile_number, operator, amount, ... + check_only or auth_method/pin_proof. */
    Reply topupPreview(Call c) throws Exception {
        User u = st.user(c);
        JSONObject cfg = st.section("topup"), countries = cfg.optJSONObject("countries");
        String country = c.str("country_code").trim().toUpperCase(Locale.US);
        if (countries != null && countries.optJSONObject(country) != null && !countries.optJSONObject(country).optBoolean("enabled", true)) {
            throw new ApiError(403, "TOPUP_COUNTRY_UNAVAILABLE", "Top-up is not available for this country.");
        }
        JSONObject op = activeOperator(cfg, country, c.str("operator"));
        String n = Store.national(c.str("mobile_number"), country);
        if (!n.matches(country.equals("BD") ? "1[3-9]\\d{8}" : "1\\d{8,9}")) throw bad("TOPUP_INVALID_NUMBER", "Please check the mobile number.");
        double amount = amount(c, "amount");
        if (amount < op.optDouble("min_amount", 20) || amount > op.optDouble("max_amount", 1000)) {
            throw bad("TOPUP_AMOUNT_OUT_OF_RANGE", "This amount is not allowed for the selected operator.");
        }
        String cur = country.equals("MY") ? "MYR" : "BDT", wc = u.currency;
        boolean rated = !cur.equals(wc);
        double pct = u.role.equals("RETAILER") ? cfg.optDouble("retailer_commission_percent", 0) : 0;
        double cost = !rated ? amount : cur.equals("BDT") ? ceil2(amount / st.rate()) : r2(amount * st.rate());
        double commission = r2(cost * pct / 100), total = r2(cost - commission);
        Store.requireBalance(u, total);
        JSONObject d = obj("country_code", country, "mobile_number", "0" + n, "operator", op.optString("code"), "operator_name", op.optString("label"),
            "topup_amount_text", fmt(amount, cur), "amount_bdt", cur.equals("BDT") ? amount : null, "rate_applicable", rated,
            "rate", rated ? st.rate() : null, "rate_text", rated ? String.format(Locale.US, "RM 1 = %.2f BDT", st.rate()) : null,
            "commission_applicable", pct > 0, "commission_text", fmt(commission, wc), "fee_text", fmt(0, wc), "total_pay", total,
            "total_pay_text", fmt(total, wc), "balance_after_text", fmt(u.balance - total, wc), "wallet_currency", wc);
        if (c.body.optBoolean("check_only", false)) return ok(d);
        return ok(set(d, "preview_token", st.newPreview(u, "TOPUP", c, copy(d), "mobile_number", "operator", "amount")));
    }

    /** The active top-up operator of this country and code, else TOPUP_OPERATOR_UNAVAILABLE. */
    private JSONObject activeOperator(JSONObject cfg, String country, String operator) throws ApiError {
        JSONObject op = null;
        JSONArray ops = cfg.optJSONArray("operators");
        for (int i = 0; ops != null && i < ops.length(); i++) {
            JSONObject o = ops.optJSONObject(i);
            if (o.optString("country").equals(country) && o.optString("code").equalsIgnoreCase(operatorCode(operator))) op = o;
        }
        if (op == null || !op.optBoolean("active", true)) throw bad("TOPUP_OPERATOR_UNAVAILABLE", "This operator is currently unavailable.");
        return op;
    }

    /** The preview body + preview_token, idempotency_key, auth_method, pin or pin_proof: done at once. */
    Reply topupSubmit(Call c) throws Exception {
        User u = st.user(c);
        String key = c.str("idempotency_key"), token = c.str("preview_token").trim();
        Reply again = st.replay(u, "TOPUP", key, token);
        if (again != null) return again;
        JSONObject q = copy(st.usePreview(u, c, "TOPUP", "TOPUP", "mobile_number", "operator", "amount"));
        activeOperator(st.section("topup"), q.optString("country_code"), q.optString("operator"));
        double total = q.optDouble("total_pay");
        Store.requireBalance(u, total);
        String id = st.newId("TOP");
        st.txn(u, id, "TOPUP", "OUT", total, 0, -total, "SUCCESS", "receiver_number", q.optString("mobile_number"),
            "operator", q.optString("operator_name"), "amount_bdt", q.opt("amount_bdt"), "exchange_rate", q.opt("rate"));
        st.notify(u.uid, "TOPUP_SUCCESS", "Top-up successful", q.optString("topup_amount_text") + " sent to " + q.optString("mobile_number") + ".",
            "request_id", id, "entity_id", id);
        set(q, "request_id", id, "status", "SUCCESS", "balance_after_text", fmt(u.balance, u.currency));
        return st.remember(u, "TOPUP", ok("TOPUP_SUCCESS", "Top-up successful.", q), key, token);
    }

    // ---- add money ----

    private JSONArray accounts(User u) {
        JSONArray all = st.section("add_money").optJSONArray("accounts"), mine = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            String country = a.optString("country");
            // An account without a country serves the users of its currency.
            if ((country.equals(u.country) || country.isEmpty() && a.optString("currency").equals(u.currency)) && a.optBoolean("active", true)) mine.put(a);
        }
        return mine;
    }

    /** profile{pricing_country, currency_label, settings{enabled, instruction, *_url}, accounts[] of the user's country or, without one, currency}. */
    Reply addMoneySettings(Call c) throws ApiError {
        User u = st.user(c);
        return ok(obj("profile", obj("pricing_country", u.country, "currency_label", u.currency.equals("MYR") ? "RM" : "BDT",
            "settings", st.section("add_money").optJSONObject("settings"), "accounts", accounts(u))));
    }

    /** amount (text), payment_account_id, ..., idempotency_key; BD transaction_id, sender_number; MY file receipt_upload. */
    Reply addMoneySubmit(Call c) throws ApiError {
        User u = st.user(c);
        String key = c.str("idempotency_key");
        Reply again = st.replay(u, "ADD_MONEY", key);
        if (again != null) return again;
        double amount = amount(c, "amount");
        if (amount <= 0) throw invalid("Please enter the amount you sent.");
        JSONObject account = null;
        JSONArray mine = accounts(u);
        for (int i = 0; i < mine.length(); i++) if (mine.optJSONObject(i).optString("account_id").equals(c.str("payment_account_id").trim())) account = mine.optJSONObject(i);
        if (account == null) throw invalid("Please choose a payment account.");
        String id = st.newId("ADD");
        Upload receipt = c.file("receipt_upload");
        if (receipt != null) st.blobs.put(id, receipt);
        st.txn(u, id, "ADD_MONEY", "IN", amount, 0, 0, "PENDING", "method", account.optString("method"), "channel", account.optString("display_name"),
            "provider_reference", c.str("transaction_id"), "sender_number", c.str("sender_number"), "note", c.str("note"), "receipt_uploaded", receipt != null);
        return st.remember(u, "ADD_MONEY", ok("ADD_MONEY_SUBMITTED", "Request submitted. Your wallet is credited once the payment is checked.",
            obj("request_id", id, "status", "PENDING", "amount", amount, "currency", u.currency)), key);
    }

    // ---- favorites (bundle numbers) ----

    private JSONObject favorites(User u, Object... kv) {
        JSONArray a = new JSONArray();
        for (JSONObject f : st.favorites) if (f.optString("uid").equals(u.uid)) a.put(f);
        return set(obj("favorites", a), kv);
    }

    private JSONObject favorite(User u, Call c) throws ApiError {
        for (JSONObject f : st.favorites) if (f.optString("uid").equals(u.uid) && f.optString("id").equals(c.str("favorite_id").trim())) return f;
        throw new ApiError(404, "FAVORITE_NOT_FOUND", "This favorite number was not found.");
    }

    /** name, number, operator, operator_name, ...; a known number updates its entry. Up to 10. */
    Reply favoriteSave(Call c) throws ApiError {
        User u = st.user(c);
        String number = bdMobile(c.str("number")), name = c.str("name").trim();
        if (number.isEmpty()) throw invalid("Please enter a valid Bangladesh mobile number.");
        JSONObject f = null;
        for (JSONObject x : st.favorites) if (x.optString("uid").equals(u.uid) && x.optString("number").equals(number)) f = x;
        if (f == null) {
            if (favorites(u).optJSONArray("favorites").length() >= 10) throw invalid("You can keep up to 10 favorite numbers.");
            String id = st.newId("FAV");
            st.favorites.add(f = obj("id", id, "uid", u.uid, "number", number, "country_code", "BD", "dial_code", "+880"));
        }
        set(f, "name", name, "operator", c.str("operator").trim(), "operator_name", c.str("operator_name").trim(),
            "account_type", c.str("account_type").isBlank() ? "PREPAID" : c.str("account_type").trim());
        return ok("FAVORITE_SAVED", "Favorite saved.", favorites(u, "favorite", f));
    }

    /** favorite_id, name. */
    Reply favoriteUpdate(Call c) throws ApiError {
        User u = st.user(c);
        if (c.str("name").isBlank()) throw invalid("Please enter a name.");
        set(favorite(u, c), "name", c.str("name").trim());
        return ok("FAVORITE_UPDATED", "Favorite renamed.", favorites(u));
    }

    /** favorite_id. */
    Reply favoriteDelete(Call c) throws ApiError {
        User u = st.user(c);
        st.favorites.remove(favorite(u, c));
        return ok("FAVORITE_DELETED", "Favorite removed.", favorites(u));
    }

    // ---- history and statements ----

    /** The user's transactions, newest first. */
    static List<JSONObject> txnsOf(Store st, User u) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject t : st.txns) if (t.optString("uid").equals(u.uid)) mine.add(0, t);
        mine.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
        return mine;
    }

    /** ?limit=200: items[] (transaction_id, type, direction, status, amount, ...), newest first. */
    Reply history(Call c) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject t : txnsOf(st, st.user(c))) {
            if (items.length() >= Math.max(1, c.num("limit", 200))) break;
            JSONObject x = copy(t);
            x.remove("uid");
            x.remove("effect");
            items.put(x);
        }
        return ok(obj("items", items));
    }

    /** ?format=json|pdf&month=YYYY-MM (UTC): opening/closing balance, money in/out, count; pdf: a one-page statement. */
    Reply statement(Call c) throws ApiError {
        User u = st.user(c);
        YearMonth month;
        try {
            month = YearMonth.parse(c.str("month").trim());
        } catch (RuntimeException e) {
            throw invalid("month must be YYYY-MM.");
        }
        long from = month.atDay(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC), to = month.plusMonths(1).atDay(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        double in = 0, out = 0, later = 0;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : txnsOf(st, u)) {
            long at = t.optLong("created_at");
            double e = t.optDouble("effect", 0);
            if (at >= to) later += e;
            else if (at >= from) {
                rows.add(0, t);
                in += Math.max(e, 0);
                out -= Math.min(e, 0);
            }
        }
        String cur = u.currency;
        double closing = r2(u.balance - later), opening = r2(closing - in + out);
        if (!c.str("format").equalsIgnoreCase("pdf")) {
            return ok(obj("month", month.toString(), "currency", cur, "opening_balance", opening, "total_credit", r2(in),
                "total_debit", r2(out), "closing_balance", closing, "transaction_count", rows.size()));
        }
        List<String> lines = new ArrayList<>(List.of("Wallet statement " + month + " - " + u.name + " (" + u.phone + ")", "",
            "Opening balance: " + fmt(opening, cur), "Money in: " + fmt(in, cur), "Money out: " + fmt(out, cur),
            "Closing balance: " + fmt(closing, cur), "", "Date (UTC)        Type          Status     Amount         ID"));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);
        for (JSONObject t : rows.subList(0, Math.min(rows.size(), 45))) {
            lines.add(String.format(Locale.US, "%s  %-13s %-10s %s%-13s %s", f.format(Instant.ofEpochSecond(t.optLong("created_at"))), t.optString("type"),
                t.optString("status"), "OUT".equals(t.optString("direction")) ? "-" : "+", fmt(t.optDouble("amount"), cur), t.optString("transaction_id")));
        }
        lines.add(rows.isEmpty() ? "No transactions in this month." : rows.size() > 45 ? "... more in the app's History." : "");
        return BackendServer.bytes(pdf(lines), "application/pdf");
    }

    /** A minimal one-page PDF (Courier 10 pt) showing the lines; non-ASCII becomes '?'. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
        for (String l : lines) text.append('(').append(l.replaceAll("[^ -~]", "?").replaceAll("([\\\\()])", "\\\\$1")).append(") Tj T*\n");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
            "<< /Length " + (text.length() + 2) + " >>\nstream\n" + text + "ET\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
