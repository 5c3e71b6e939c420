/*
 * Holds recipient details normalized at construction. Every field ends up non-null and trimmed. A
 * blank label, country or account type falls back to "Favorite", "BD" or "PREPAID", and country,
 * currency and account type are uppercased with Locale.US.
 */
package app.callbacks;

import java.util.Locale;

public final class RecipientDetails {
    public final String name;
    public final String label;
    public final String accountNumber;
    public final String countryCode;
    public final String dialCode;
    public final String phone;
    public final String currency;
    public final String accountType;

    public RecipientDetails(
        String name,
        String label,
        String accountNumber,
        String countryCode,
        String dialCode,
        String phone,
        String currency,
        String accountType
    ) {
        this.name = name == null ? "" : name.trim();
        this.label = label == null || label.trim().isEmpty() ? "Favorite" : label.trim();
        this.accountNumber = accountNumber == null ? "" : accountNumber.trim();
        String normalizedCountry = countryCode == null || countryCode.trim().isEmpty()
            ? "BD"
            : countryCode.trim().toUpperCase(Locale.US);
        this.countryCode = normalizedCountry;
        // The dial code default follows the already uppercased country: "MY" gives "+60", and
        // every other country, including the "BD" default, gives "+880". For example, country " my
        // " with a blank dial code yields "MY" and "+60".
        this.dialCode = dialCode == null || dialCode.trim().isEmpty()
            ? "MY".equals(normalizedCountry) ? "+60" : "+880"
            : dialCode.trim();
        this.phone = phone == null ? "" : phone.trim();
        this.currency = currency == null ? "" : currency.trim().toUpperCase(Locale.US);
        this.accountType = accountType == null || accountType.trim().isEmpty()
            ? "PREPAID" : accountType.trim().toUpperCase(Locale.US);
    }
}
