/*
 * Part of the stand-in for the app's backend (see BackendServer): registration, forgot
 * password/PIN, payment PIN and fingerprint key, profile and push tokens.
 */
package stubs.server;

import static stubs.server.BackendServer.obj;
import static stubs.server.BackendServer.ok;
import static stubs.server.BackendServer.set;
import static stubs.server.Store.bad;
import static stubs.server.Store.blank;
import static stubs.server.Store.invalid;
import static stubs.server.Store.now;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Call;
import stubs.server.BackendServer.Reply;
import stubs.server.BackendServer.Upload;
import stubs.server.Store.Session;
import stubs.server.Store.User;

/**
 * Registration keeps a session per register_token (phone, details, KYC images, location,
 * password, PIN, OTP) and creates the user on confirm; forgot keeps one per forgot_token (user,
 * device, identity checked, OTP verified). SMS codes are printed and readable through lastOtp.
 */
final class AccountRoutes {
    static final BigInteger P256_ORDER = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private final Store st;

    private AccountRoutes(Store st) { this.st = st; }

    static void register(BackendServer s) {
        AccountRoutes r = new AccountRoutes(s.store);
        s.route("auth/user_register_precheck.php", r::precheck);
        s.route("auth/user_register_prepare_kyc.php", r::prepareKyc);
        s.route("auth/user_register_upload_kyc.php", r::uploadKyc);
        s.route("auth/user_register_location_check.php", r::locationCheck);
        s.route("auth/user_register_send_otp.php", r::registerOtp);
        s.route("auth/user_register_resend_otp.php", r::registerOtp);
        s.route("auth/user_register_confirm.php", r::registerConfirm);
        s.route("auth/register_verify_otp.php", r::registerConfirm);
        s.route("auth/forgot_start.php", r::forgotStart);
        s.route("auth/forgot_verify_identity.php", r::forgotIdentity);
        s.route("auth/user_forgot_resend_otp.php", r::forgotSendOtp);
        s.route("auth/forgot_verify_otp.php", r::forgotVerifyOtp);
        s.route("auth/forgot_reset.php", r::forgotReset);
        s.route("auth/verify_pin.php", r::verifyPin);
        s.route("auth/biometric_key_register.php", r::bioRegister);
        s.route("auth/biometric_challenge.php", r::bioChallenge);
        s.route("auth/biometric_verify.php", r::bioVerify);
        s.route("user/profile_update.php", r::profileUpdate);
        s.route("user/profile_photo_upload.php", r::photoUpload);
        s.route("user/profile_photo.php", r::photo);
        s.route("user/verify_pin.php", r::userVerifyPin);
        s.route("user/change_password.php", r::changePassword);
        s.route("user/change_pin.php", r::changePin);
        s.route("user/device_token.php", r::deviceToken);
    }

    static String first(String... values) {
        for (String v : values) if (!blank(v)) return v.trim();
        return "";
    }

    /** A null password or PIN is not being set. */
    static void checkNewSecrets(String password, String confirmPassword, String pin, String confirmPin) throws ApiError {
        if (password != null && (password.length() < 6 || password.length() > 32 || !password.equals(confirmPassword))) {
            throw invalid("The password must be 6 to 32 characters and match its confirmation.");
        }
        if (pin != null && (!pin.matches("\\d{4}") || !pin.equals(confirmPin))) throw invalid("The PIN must be 4 digits and match its confirmation.");
    }

    // ---- SMS codes of register and forgot sessions ----

    /** A fresh code for the session (an older one stops working); at most 5 sends per session. */
    private void newCode(JSONObject s, String phone, String country) throws ApiError {
        if (s.optInt("sends") >= Store.MAX_TRIES) throw new ApiError(429, "RATE_LIMITED", "Too many OTP requests. Please try again later.");
        set(s, "sends", s.optInt("sends") + 1, "otp_id", "otp_" + st.token(12), "otp_code", st.sendCode(phone, country),
            "otp_expires", now() + Store.OTP_TTL, "otp_attempts", 0, "expires", Math.max(s.optLong("expires"), now() + Store.OTP_TTL));
    }

    /** otp_request_id (optional) and otp against the session's newest code. */
    private void checkCode(JSONObject s, Call c) throws ApiError {
        String id = c.str("otp_request_id").trim();
        if (s.optString("otp_code").isEmpty() || (!id.isEmpty() && !id.equals(s.optString("otp_id")))) throw bad("OTP_INVALID", "Invalid OTP request. Please resend the OTP.");
        if (s.optInt("otp_attempts") >= Store.MAX_TRIES) throw new ApiError(429, "OTP_LOCKED", "Too many wrong codes. Please resend the OTP.");
        if (s.optLong("otp_expires") < now()) throw bad("OTP_EXPIRED", "OTP expired. Please resend the OTP.");
        if (!s.optString("otp_code").equals(c.str("otp").trim())) {
            set(s, "otp_attempts", s.optInt("otp_attempts") + 1);
            throw bad("OTP_INVALID", "Wrong OTP.");
        }
        set(s, "otp_code", "", "otp_verified", true);
    }

    // ---- registration ----

    /** The register session named by register_token / pre_auth_token; the body's phone must be its phone. */
    private JSONObject reg(Call c, boolean required) throws ApiError {
        String t = first(c.str("register_token"), c.str("pre_auth_token"));
        JSONObject s = st.regs.get(t);
        if (s != null && s.optLong("expires") < now()) st.regs.remove(t);
        if (s == null || s.optLong("expires") < now()) {
            if (required || !t.isEmpty()) throw new ApiError(401, "REGISTER_SESSION_EXPIRED", "Your registration session expired. Please start again.");
            return null;
        }
        String country = s.optString("country");
        if (!blank(c.str("phone")) && !Store.national(c.str("phone"), country).equals(Store.national(s.optString("phone"), country))) {
            throw new ApiError(409, "KYC_SESSION_MISMATCH", "This verification belongs to another phone number.");
        }
        return s;
    }

    /** {local phone, country} of a valid number not yet registered. */
    private String[] newPhone(Call c) throws ApiError {
        String country = c.str("phone_country").trim().toUpperCase(Locale.US);
        if (!country.matches("BD|MY")) country = Store.guessCountry(c.str("phone"));
        String n = Store.national(c.str("phone"), country);
        if (!n.matches(country.equals("BD") ? "1[3-9]\\d{8}" : "1\\d{8,9}")) throw bad("INVALID_PHONE", "Please enter a valid phone number.");
        if (st.findUser(n, country) != null) throw new ApiError(409, "PHONE_ALREADY_REGISTERED", "This phone number is already registered.");
        return new String[] {"0" + n, country};
    }

    /** A new phone, and an e-mail and document number no account uses. */
    private String[] checkNew(Call c) throws ApiError {
        String email = c.str("email").trim(), doc = c.str("document_number").trim();
        for (User u : st.users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) throw new ApiError(409, "EMAIL_ALREADY_REGISTERED", "This email is already registered.");
            if (!doc.isEmpty() && doc.equalsIgnoreCase(u.docNumber)) throw new ApiError(409, "DOCUMENT_ALREADY_USED", "This NID/Passport is already used.");
        }
        return newPhone(c);
    }

    private Reply regAnswer(String code, String message, JSONObject s, Object... kv) {
        String t = s.optString("token");
        return ok(code, message, set(obj("register_token", t, "pre_auth_token", t, "masked_phone", Store.mask(s.optString("phone"), s.optString("country")),
            "phone_country", s.optString("country")), kv));
    }

    /** The session, or a new one for the phone; the body's details (those sent) are saved into it. */
    private JSONObject session(JSONObject s, String[] phone, Call c) {
        if (s == null) {
            String t = "rg_" + st.token(20);
            st.regs.put(t, s = obj("token", t, "phone", phone[0], "country", phone[1]));
        }
        for (String k : new String[] {"name", "email", "document_type", "document_number", "date_of_birth"}) {
            if (!blank(c.str(k))) set(s, k, k.equals("email") ? c.str(k).trim().toLowerCase(Locale.US) : c.str(k).trim());
        }
        return set(s, "expires", now() + 1800);
    }

    /** stage PHONE: the number is free; stage PERSONAL: also a name and a free e-mail. */
    Reply precheck(Call c) throws ApiError {
        reg(c, false);
        if (!"PERSONAL".equalsIgnoreCase(c.str("stage"))) newPhone(c);
        else if (blank(c.str("name"))) throw invalid("Please enter your name.");
        else checkNew(c);
        return ok("PRECHECK_OK", "You can continue.", obj("available", true));
    }

    /** name, email, document_type, document_number, date_of_birth: register_token. */
    Reply prepareKyc(Call c) throws ApiError {
        JSONObject s = reg(c, false);
        String[] phone = checkNew(c);
        if (blank(c.str("name")) || blank(c.str("document_number")) || blank(c.str("date_of_birth"))) {
            throw invalid("Please enter your name, document number and date of birth.");
        }
        return regAnswer("KYC_READY", "Details saved.", session(s, phone, c));
    }

    /** Multipart: image (JPEG) + kyc_type DOCUMENT or SELFIE. */
    Reply uploadKyc(Call c) throws ApiError {
        JSONObject s = reg(c, true);
        Upload f = c.file("image");
        String type = c.str("kyc_type").trim().toUpperCase(Locale.US);
        if (f == null || f.bytes().length == 0 || !type.matches("DOCUMENT|SELFIE")) throw bad("KYC_REQUIRED", "Document photo and selfie are required.");
        String id = st.newId("KYC");
        st.blobs.put(id, f);
        return regAnswer("KYC_UPLOADED", "Image uploaded.", set(s, type.toLowerCase(Locale.US), id), "kyc_type", type);
    }

    /** gps_lat, gps_lng (gps_accuracy) required; starts a session when there is none yet. */
    Reply locationCheck(Call c) throws ApiError {
        JSONObject s = reg(c, false);
        if (s == null) s = session(null, newPhone(c), c);
        if (blank(c.str("gps_lat")) || blank(c.str("gps_lng"))) throw bad("LOCATION_REQUIRED", "Please turn on location and try again.");
        return regAnswer("LOCATION_VERIFIED", "Location verified.", set(s, "location", true), "location_verified", true);
    }

    /**
     * send_otp: the details again + password, confirm_password, pin, confirm_pin (after both KYC
     * images and the location check); resend_otp: otp_request_id. Answers otp_request_id.
     */
    Reply registerOtp(Call c) throws ApiError {
        JSONObject s = reg(c, true);
        if (!blank(c.str("password"))) {
            if (!s.has("document") || !s.has("selfie")) throw bad("KYC_REQUIRED", "Document photo and selfie are required.");
            if (!s.optBoolean("location")) throw bad("LOCATION_REQUIRED", "Please verify your current location first.");
            checkNewSecrets(c.str("password"), c.str("confirm_password"), c.str("pin"), c.str("confirm_pin"));
            set(session(s, checkNew(c), c), "password", c.str("password"), "pin", c.str("pin"));
        } else if (!s.has("password")) {
            throw invalid("Please request the OTP from the review page.");
        }
        newCode(s, s.optString("phone"), s.optString("country"));
        return regAnswer("OTP_SENT", "OTP sent.", s, "otp_request_id", s.optString("otp_id"), "expires_in_seconds", Store.OTP_TTL);
    }

    /** otp_request_id, otp: creates the user (ACTIVE, or REVIEW when the seed's register.review_required). */
    Reply registerConfirm(Call c) throws ApiError {
        JSONObject s = reg(c, true);
        if (!s.has("password")) throw new ApiError(401, "REGISTER_SESSION_EXPIRED", "Your registration session expired. Please start again.");
        checkCode(s, c);
        if (st.findUser(s.optString("phone"), s.optString("country")) != null) throw new ApiError(409, "PHONE_ALREADY_REGISTERED", "This phone number is already registered.");
        boolean review = st.section("register").optBoolean("review_required", false);
        int n = st.users.size() + 1001;
        while (st.users.containsKey("U" + n)) n++;
        User u = st.addUser(obj("uid", "U" + n, "name", s.optString("name"), "phone", s.optString("phone"), "phone_country", s.optString("country"),
            "email", s.optString("email"), "password", s.optString("password"), "pin", s.optString("pin"), "status", review ? "REVIEW" : "ACTIVE",
            "document_type", s.optString("document_type").toUpperCase(Locale.US), "document_number", s.optString("document_number")));
        st.regs.remove(s.optString("token"));
        st.notify(u.uid, "GENERAL", "Welcome", "Welcome to your wallet.");
        return ok(review ? "REGISTRATION_PENDING_REVIEW" : "REGISTERED", review ? "Registration submitted for review." : "Account created.",
            obj("uid", u.uid, "account_status", u.status, "review_required", review, "requires_admin_review", review));
    }

    // ---- forgot password / PIN ----

    /** The forgot session named by any of its four token names, on the device that started it. */
    private JSONObject forgot(Call c) throws ApiError {
        String t = first(c.str("forgot_token"), c.str("reset_token"), c.str("pre_auth_token"), c.str("forgot_pre_token"));
        JSONObject s = st.forgots.get(t);
        if (s == null || s.optLong("expires") < now()) throw new ApiError(401, "FORGOT_SESSION_EXPIRED", "Session expired. Please start again.");
        if (!blank(c.str("device_id")) && !blank(s.optString("device_id")) && !c.str("device_id").equals(s.optString("device_id"))) {
            throw new ApiError(403, "DEVICE_MISMATCH", "Please continue on the phone that started the reset.");
        }
        Store.requireActive(st.users.get(s.optString("uid")));
        return s;
    }

    private Reply forgotAnswer(String code, String message, JSONObject s, Object... kv) {
        User u = st.users.get(s.optString("uid"));
        String t = s.optString("token");
        return ok(code, message, set(obj("forgot_token", t, "reset_token", t, "pre_auth_token", t, "forgot_pre_token", t, "masked_phone", Store.mask(u),
            "identity_type", u.docType.isEmpty() ? null : u.docType, "otp_verified", s.optBoolean("otp_verified")), kv));
    }

    private JSONObject identified(Call c) throws ApiError {
        JSONObject s = forgot(c);
        if (!s.optBoolean("identity")) throw bad("IDENTITY_REQUIRED", "Please verify your identity first.");
        return s;
    }

    /** The phone body; 404 USER_NOT_FOUND makes the client try the other country. */
    Reply forgotStart(Call c) throws ApiError {
        User u = st.requireUser(c.str("phone"), c.str("phone_country"));
        String t = "fg_" + st.token(20);
        st.forgots.put(t, obj("token", t, "uid", u.uid, "device_id", c.str("device_id"), "expires", now() + 900));
        return forgotAnswer("FORGOT_STARTED", "Please verify your NID or passport.", st.forgots.get(t));
    }

    /** document_type (NID/PASSPORT) and document_number, or their aliases, as on the account. */
    Reply forgotIdentity(Call c) throws ApiError {
        JSONObject s = forgot(c);
        User u = st.users.get(s.optString("uid"));
        if (u.docNumber.isEmpty()) throw bad("IDENTITY_NOT_CONFIGURED", "No identity document is on file for this account.");
        st.checkLock("identity:" + u.uid);
        String type = first(c.str("document_type"), c.str("identity_type"), c.str("id_type"), c.str("nid_or_passport_type"));
        String number = first(c.str("document_number"), c.str("identity_number"), c.str("id_number"), c.str("nid_or_passport_number"));
        if (!type.equalsIgnoreCase(u.docType) || !number.equalsIgnoreCase(u.docNumber)) {
            st.strike("identity:" + u.uid);
            throw bad("IDENTITY_MISMATCH", "The document number does not match this account.");
        }
        return forgotAnswer("IDENTITY_VERIFIED", "Identity verified.", set(s, "identity", true));
    }

    Reply forgotSendOtp(Call c) throws ApiError {
        JSONObject s = identified(c);
        if (s.optBoolean("otp_verified")) return forgotAnswer("OTP_VERIFIED", "OTP already verified.", s, "status", "OTP_VERIFIED");
        User u = st.users.get(s.optString("uid"));
        newCode(s, u.phone, u.country);
        return forgotAnswer("OTP_SENT", "OTP sent.", s, "otp_request_id", s.optString("otp_id"), "expires_in_seconds", Store.OTP_TTL);
    }

    Reply forgotVerifyOtp(Call c) throws ApiError {
        JSONObject s = identified(c);
        if (!s.optBoolean("otp_verified")) checkCode(s, c);
        return forgotAnswer("OTP_VERIFIED", "OTP verified.", s, "status", "OTP_VERIFIED");
    }

    /** After a verified OTP (or with otp_request_id + otp): new_password/confirm_password, new_pin/confirm_pin; ends all sessions. */
    Reply forgotReset(Call c) throws ApiError {
        JSONObject s = identified(c);
        if (!s.optBoolean("otp_verified")) {
            if (blank(c.str("otp"))) throw bad("OTP_REQUIRED", "Please verify the OTP first.");
            checkCode(s, c);
        }
        String password = first(c.str("new_password"), c.str("password")), pin = first(c.str("new_pin"), c.str("pin"));
        if (password.isEmpty() && pin.isEmpty()) return forgotAnswer("OTP_VERIFIED", "OTP verified.", s, "status", "OTP_VERIFIED");
        checkNewSecrets(password.isEmpty() ? null : password, c.str("confirm_password"), pin.isEmpty() ? null : pin, c.str("confirm_pin"));
        User u = st.users.get(s.optString("uid"));
        u.password = password.isEmpty() ? u.password : password;
        u.pin = pin.isEmpty() ? u.pin : pin;
        for (Session x : st.sessions.values()) if (x.uid.equals(u.uid) && x.revoked == null) x.revoked = "SESSION_EXPIRED";
        st.strikes.keySet().removeIf(k -> k.endsWith(":" + u.uid));
        st.forgots.remove(s.optString("token"));
        return ok("RESET_SUCCESS", "Password and PIN reset. Please login.", obj("reset", true));
    }

    // ---- payment PIN and fingerprint key ----

    /** purpose (ZPAY_TRANSFER, MFS, BUNDLE, TOPUP, ...), pin: a pin_proof for that purpose. */
    Reply verifyPin(Call c) throws ApiError {
        User u = st.user(c);
        String purpose = c.str("purpose").trim().toUpperCase(Locale.US);
        if (purpose.isEmpty()) throw invalid("purpose is required.");
        st.checkPin(u, c.str("pin"));
        return ok("PIN_VERIFIED", "PIN verified.", obj("purpose", purpose, "pin_verified", true, "pin_proof", st.issueProof(u, purpose)));
    }

    /** public_key (Base64 X.509 SubjectPublicKeyInfo of an EC P-256 key), pin: key_id. One active key per device. */
    Reply bioRegister(Call c) throws ApiError {
        User u = st.user(c);
        st.checkPin(u, c.str("pin"));
        String key = c.str("public_key").trim(), device = st.session(c.token()).deviceId, id = "bk_" + st.token(12);
        if (parseKey(key) == null) throw bad("INVALID_PUBLIC_KEY", "The fingerprint key is not valid.");
        for (JSONObject k : st.bioKeys.values()) if (k.optString("uid").equals(u.uid) && k.optString("device_id").equals(device)) set(k, "status", "INACTIVE");
        st.bioKeys.put(id, obj("key_id", id, "uid", u.uid, "device_id", device, "public_key", key, "status", "ACTIVE", "created_at", now()));
        return ok("BIOMETRIC_KEY_REGISTERED", "Fingerprint payments enabled.", obj("key_id", id));
    }

    /** The decoded P-256 key (its point on the curve), or null. */
    static ECPublicKey parseKey(String base64) {
        try {
            ECPublicKey k = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
            ECParameterSpec p = k.getParams();
            BigInteger q = ((ECFieldFp) p.getCurve().getField()).getP(), x = k.getW().getAffineX(), y = k.getW().getAffineY();
            BigInteger rest = y.pow(2).subtract(x.pow(3)).subtract(p.getCurve().getA().multiply(x)).subtract(p.getCurve().getB());
            return rest.mod(q).signum() == 0 && p.getOrder().equals(P256_ORDER) ? k : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject activeKey(User u, Call c) throws ApiError {
        JSONObject k = st.bioKeys.get(c.str("key_id").trim());
        if (k == null || !k.optString("uid").equals(u.uid) || !"ACTIVE".equals(k.optString("status"))) {
            throw new ApiError(403, "BIOMETRIC_KEY_NOT_ACTIVE", "Fingerprint payments need to be set up again. Please use your PIN.");
        }
        return k;
    }

    /** key_id, purpose: a single-use challenge (2 minutes) bound to key, purpose and user. */
    Reply bioChallenge(Call c) throws ApiError {
        User u = st.user(c);
        String purpose = c.str("purpose").trim().toUpperCase(Locale.US), ch = st.token(32);
        if (purpose.isEmpty()) throw invalid("purpose is required.");
        st.challenges.put(ch, obj("uid", u.uid, "key_id", activeKey(u, c).optString("key_id"), "purpose", purpose, "expires", now() + 120));
        return ok(obj("challenge", ch, "expires_in_seconds", 120));
    }

    /** key_id, challenge, signature (Base64 DER, SHA256withECDSA over the challenge's UTF-8), purpose: a pin_proof. */
    Reply bioVerify(Call c) throws ApiError {
        User u = st.user(c);
        JSONObject k = activeKey(u, c), ch = st.challenges.remove(c.str("challenge").trim());
        String purpose = c.str("purpose").trim().toUpperCase(Locale.US);
        if (ch == null || !ch.optString("uid").equals(u.uid) || !ch.optString("key_id").equals(k.optString("key_id"))
            || !ch.optString("purpose").equals(purpose) || ch.optLong("expires") < now()) {
            throw new ApiError(401, "BIOMETRIC_CHALLENGE_INVALID", "Fingerprint check expired. Please try again.");
        }
        boolean good;
        try {
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(parseKey(k.optString("public_key")));
            v.update(c.str("challenge").trim().getBytes(StandardCharsets.UTF_8));
            good = v.verify(Base64.getMimeDecoder().decode(c.str("signature").trim()));
        } catch (Exception e) {
            good = false;
        }
        if (!good) throw new ApiError(401, "BIOMETRIC_SIGNATURE_INVALID", "Fingerprint could not be verified. Please use your PIN.");
        return ok("BIOMETRIC_VERIFIED", "Fingerprint verified.", obj("purpose", purpose, "pin_proof", st.issueProof(u, purpose)));
    }

    // ---- profile ----

    /** name, email (a changed e-mail must be verified again for monthly reports). */
    Reply profileUpdate(Call c) throws ApiError {
        User u = st.user(c);
        String email = c.str("email").trim().toLowerCase(Locale.US);
        if (c.str("name").isBlank()) throw invalid("Please enter your name.");
        if (!email.equals(u.email)) st.reports.remove(u.uid);
        u.name = c.str("name").trim();
        u.email = email;
        return ok("PROFILE_UPDATED", "Profile updated.", Routes.profile(u));
    }

    /** Multipart file part profile_photo; served back without auth at profile_photo_url. */
    Reply photoUpload(Call c) throws ApiError {
        User u = st.user(c);
        Upload f = c.file("profile_photo");
        if (f == null || f.bytes().length == 0) throw invalid("Please choose a photo.");
        String id = st.newId("PH");
        st.blobs.put(id, f);
        u.photoUrl = c.base() + "user/profile_photo.php?photo_id=" + id;
        return ok("PHOTO_UPLOADED", "Profile photo updated.", Routes.profile(u));
    }

    Reply photo(Call c) throws ApiError {
        Upload f = c.str("photo_id").startsWith("PH") ? st.blobs.get(c.str("photo_id")) : null;
        if (f == null) throw new ApiError(404, "NOT_FOUND", "Photo not found.");
        return BackendServer.bytes(f.bytes(), f.type());
    }

    Reply userVerifyPin(Call c) throws ApiError {
        st.checkPin(st.user(c), c.str("pin"));
        return ok("PIN_VERIFIED", "PIN verified.", obj("pin_verified", true));
    }

    /** The rotated session the client restores (session_token, token, name, phone, user); older sessions end. */
    private Reply rotated(Call c, User u, String code) throws ApiError {
        Session s = st.issueSession(u, st.session(c.token()).deviceId);
        return ok(code, "Saved.", obj("session_token", s.token, "token", s.token, "name", u.name, "phone", u.phone,
            "user", obj("uid", u.uid, "name", u.name, "phone", u.phone, "role", u.role)));
    }

    Reply changePassword(Call c) throws ApiError {
        User u = st.user(c);
        st.checkLock("password:" + u.uid);
        if (!u.password.equals(c.str("current_password"))) {
            st.strike("password:" + u.uid);
            throw bad("WRONG_PASSWORD", "The current password is wrong.");
        }
        checkNewSecrets(c.str("new_password"), c.str("confirm_password"), null, null);
        u.password = c.str("new_password");
        return rotated(c, u, "PASSWORD_CHANGED");
    }

    Reply changePin(Call c) throws ApiError {
        User u = st.user(c);
        st.checkPin(u, c.str("current_pin"));
        checkNewSecrets(null, null, c.str("new_pin"), c.str("confirm_pin"));
        u.pin = c.str("new_pin");
        return rotated(c, u, "PIN_CHANGED");
    }

    /** action REGISTER (device_id, device_token, platform) or DEACTIVATE (device_id; works after logout too). */
    Reply deviceToken(Call c) throws ApiError {
        String action = c.str("action").trim().toUpperCase(Locale.US), device = c.str("device_id").trim();
        if (action.equals("REGISTER")) {
            User u = st.user(c);
            if (device.isEmpty() || blank(c.str("device_token"))) throw invalid("device_id and device_token are required.");
            st.pushTokens.put(u.uid + "|" + device, obj("uid", u.uid, "device_id", device, "device_token", c.str("device_token").trim(),
                "platform", c.str("platform"), "active", true, "updated_at", now()));
        } else if (action.equals("DEACTIVATE")) {
            for (JSONObject t : st.pushTokens.values()) if (t.optString("device_id").equals(device)) set(t, "active", false, "updated_at", now());
        } else {
            throw invalid("Unknown action.");
        }
        return ok("DEVICE_TOKEN_" + (action.equals("REGISTER") ? "REGISTERED" : "DEACTIVATED"), "Saved.", obj("active", action.equals("REGISTER")));
    }
}
