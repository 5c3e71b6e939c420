/*
 * Holds a user's profile and builds it by merging a JSON payload over an optional fallback object
 * and an earlier profile. For each field the first non-blank value wins, looking first in the
 * source keys, then in the fallback's user or wallet object, then at the earlier value. Strings
 * default to empty and timestamps to zero. The string and long helpers skip missing, null or
 * unusable entries.
 */
package app.callbacks;

import org.json.JSONObject;

public final class UserProfile {
    public String userId = "";
    public String name = "";
    public String phone = "";
    public String email = "";
    public String role = "";
    public String accountStatus = "";
    public String phoneCountry = "";
    public String pricingCountry = "";
    public String walletCurrency = "";
    public String photoUrl = "";
    /**
     * fromJson always resets this to Active.
     */
    public String statusLabel = "Active";
    public long createdAt;
    public long lastLoginAt;

    public static UserProfile fromJson(JSONObject source, JSONObject fallback, UserProfile existing) {
        // A copy is filled in, so the caller's existing profile is never changed.
        UserProfile profile = existing == null ? new UserProfile() : existing.copy();
        JSONObject fallbackUser = fallback == null ? null : fallback.optJSONObject("user");
        JSONObject fallbackWallet = fallback == null ? null : fallback.optJSONObject("wallet");

        // userId has no fallback-object step: it takes source uid or user_id, else the existing
        // value.
        profile.userId = optStringField(source, profile.userId, "uid", "user_id");
        profile.name = optStringField(
                source,
                optStringField(fallbackUser, profile.name, "name"),
                "name",
                "full_name"
        );
        profile.phone = optStringField(source, profile.phone, "phone", "mobile", "mobile_number");
        profile.email = optStringField(source, profile.email, "email");
        profile.role = optStringField(
                source,
                optStringField(fallbackUser, profile.role, "role", "account_type"),
                "role",
                "account_type"
        );
        profile.accountStatus = optStringField(
                source,
                optStringField(fallbackUser, profile.accountStatus, "account_status", "status"),
                "account_status",
                "status"
        );
        profile.phoneCountry = optStringField(source, profile.phoneCountry, "phone_country", "country_code");
        profile.pricingCountry = optStringField(source, profile.pricingCountry, "pricing_country", "market_country", "service_country");
        profile.photoUrl = optStringField(source, profile.photoUrl, "profile_photo_url", "profile_photo", "photo_url", "avatar_url");
        // Example: the source lacks both keys and fallback.wallet has currency USD. The inner call
        // yields USD and the outer call keeps it.
        profile.walletCurrency = optStringField(
                source,
                optStringField(fallbackWallet, profile.walletCurrency, "wallet_currency", "currency", "display_currency"),
                "wallet_currency",
                "currency"
        );
        // With no currency anywhere, a pricingCountry of MY in any letter case gives MYR, and
        // anything else, including empty, gives BDT.
        if (profile.walletCurrency.trim().isEmpty()) {
            profile.walletCurrency = "MY".equalsIgnoreCase(profile.pricingCountry) ? "MYR" : "BDT";
        }
        // Timestamps take the first positive value found, else keep the earlier one.
        profile.createdAt = optLongField(source, profile.createdAt, "created_at", "registered_at");
        profile.lastLoginAt = optLongField(source, profile.lastLoginAt, "last_login_at", "last_login");
        // Overwrites any label carried over from the existing profile.
        profile.statusLabel = "Active";
        return profile;
    }

    /**
     * Copies field by field; strings are immutable, so the copy and the original stay independent.
     */
    public final UserProfile copy() {
        UserProfile copy = new UserProfile();
        copy.userId = userId;
        copy.name = name;
        copy.phone = phone;
        copy.email = email;
        copy.role = role;
        copy.accountStatus = accountStatus;
        copy.phoneCountry = phoneCountry;
        copy.pricingCountry = pricingCountry;
        copy.walletCurrency = walletCurrency;
        copy.photoUrl = photoUrl;
        copy.statusLabel = statusLabel;
        copy.createdAt = createdAt;
        copy.lastLoginAt = lastLoginAt;
        return copy;
    }

    /**
     * Keys are tried in order. Each present, non-null value is turned into a string and trimmed,
     * so the number 42 gives "42", and blank or literal "null" text is skipped. A null object or
     * no match returns fallback, or empty when fallback is null.
     */
    public static String optStringField(JSONObject object, String fallback, String... keys) {
        if (object != null) {
            for (String key : keys) {
                if (!object.has(key) || object.isNull(key)) continue;
                String value = String.valueOf(object.opt(key)).trim();
                if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                    return value;
                }
            }
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * optLong yields 0 for values it cannot read as a number, and only values above zero count. So
     * 0, negatives and unparseable text fall through to the next key and finally to fallback.
     */
    public static long optLongField(JSONObject object, long fallback, String... keys) {
        if (object != null) {
            for (String key : keys) {
                if (!object.has(key) || object.isNull(key)) continue;
                long value = object.optLong(key, 0);
                if (value > 0) {
                    return value;
                }
            }
        }
        return fallback;
    }
}
