package app.callbacks;

import java.util.Locale;

/**
 * A top-up destination country: ISO code, display name and dial code. Only Bangladesh and Malaysia
 * are served, so every unknown code resolves to Bangladesh.
 */
public final class CountryInfo {
    public final String code;
    public final String name;
    public final String dialCode;

    public CountryInfo(String code, String name, String dialCode) {
        this.code = code == null ? "" : code.trim().toUpperCase(Locale.US);
        this.name = name == null ? "" : name.trim();
        this.dialCode = dialCode == null ? "" : dialCode.trim();
    }

    // Bangladesh is the default for a new form and the other side of the BD/MY toggle.
    public static CountryInfo defaultCountry() {
        return new CountryInfo("BD", "Bangladesh", "+880");
    }

    /**
     * "MY" and "MALAYSIA" (any case) give Malaysia; everything else, including null, gives the
     * default country, so a stored favorite never lacks a country.
     */
    public static CountryInfo fromCode(String value) {
        String code = value == null ? "" : value.trim().toUpperCase(Locale.US);
        if ("MY".equals(code) || "MALAYSIA".equals(code)) {
            return new CountryInfo("MY", "Malaysia", "+60");
        }
        return defaultCountry();
    }

    // "Bangladesh (+880)", the same text as the country dialog's options.
    public final String displayName() {
        return name + " (" + dialCode + ")";
    }
}
