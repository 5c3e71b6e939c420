/*
 * Holds one add-money account as nine immutable strings, and reads loosely shaped JSON settings
 * through firstNonEmpty, which tries several keys in turn so a field may come under any of several
 * names.
 */
package wallet;

import org.json.JSONObject;

/** One account the user can pay into to add money, as the settings list it. */
public final class PaymentAccount {
    public final String accountId;
    public final String country;
    public final String currency;
    public final String method;
    public final String displayName;
    public final String holderName;
    public final String accountNumber;
    public final String instruction;
    public final String logoUrl;

    public PaymentAccount(String accountId, String country, String currency, String method, String displayName,
                          String holderName, String accountNumber, String instruction, String logoUrl) {
        this.accountId = accountId;
        this.country = country;
        this.currency = currency;
        this.method = method;
        this.displayName = displayName;
        this.holderName = holderName;
        this.accountNumber = accountNumber;
        this.instruction = instruction;
        this.logoUrl = logoUrl;
    }

    /** The first key holding a non-blank value, trimmed; "" when none does. */
    public static String firstNonEmpty(JSONObject item, String... keys) {
        if (item == null) {
            return "";
        }
        // Keys are tried in the order given; for keys ("id", "account_id") on {"id": " ",
        // "account_id": 7} the blank id is passed over and "7" is returned.
        for (String key : keys) {
            Object value = item.opt(key);
            // JSONObject.NULL would print as "null" and pass as a value, so it is skipped like a
            // missing key.
            if (value != null && value != JSONObject.NULL) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty()) {
                    return text;
                }
            }
        }
        return "";
    }
}
