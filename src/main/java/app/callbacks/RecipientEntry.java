/*
 * Holds one saved recipient and normalizes every field when it is built. Nulls become empty
 * strings or defaults, text is trimmed, and code fields are upper-cased in the US locale.
 */
package app.callbacks;

import java.util.Locale;

public final class RecipientEntry {
    public final String countryCode;
    public final String dialCode;
    public final String email;
    public final String label;
    public final String mobile;
    public final String name;
    public final String operator;
    public final String planType;

    public RecipientEntry(String name2, String label2, String mobile2, String countryCode2, String dialCode2, String email2, String operator2, String planType2) {
        this.name = name2 == null ? "" : name2.trim();
        this.label = label2 == null || label2.trim().isEmpty() ? "Favorite" : label2.trim();
        this.mobile = mobile2 == null ? "" : mobile2.trim();
        this.countryCode = countryCode2 == null || countryCode2.trim().isEmpty() ? "BD" : countryCode2.trim().toUpperCase(Locale.US);
        // Relies on countryCode being set first. A blank dial code becomes "+60" when the country
        // is MY and "+880" otherwise, so a country code of " my " yields "MY" and "+60".
        this.dialCode = dialCode2 == null || dialCode2.trim().isEmpty() ? "MY".equals(this.countryCode) ? "+60" : "+880" : dialCode2.trim();
        this.email = email2 == null ? "" : email2.trim();
        this.operator = operator2 == null ? "" : operator2.trim().toUpperCase(Locale.US);
        this.planType = planType2 == null || planType2.trim().isEmpty() ? "PREPAID" : planType2.trim().toUpperCase(Locale.US);
    }
}
