/*
 * Reads one offer JSON object into immutable fields, trying several alternative key names for most
 * values, and builds display strings from them. getTitle, getDisplayData and getValidityLabel read
 * only those fields, so a BundleOffer never changes after construction. The validity label tries
 * four sources in turn: free validity text, a value with a unit, a count of seconds, and finally
 * the title. Each source goes through formatDuration, which normalises the unit and returns an
 * empty string for an unknown unit, a non-positive value or a span over the day limit, so that the
 * next source is tried.
 */
package app.callbacks;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class BundleOffer {


    public final String offerId;
    public final String name;
    public final String bundleName;
    public final String description;
    public final String dataText;
    public final String minutesText;
    public final String smsText;
    public final String category;
    public final double price;
    public final double commission;
    public final String validityText;
    public final double validityValue;
    public final String validityUnit;
    public final int validitySeconds;

    public BundleOffer(JSONObject item) {
        offerId = item.optString("offer_id", "");
        item.optString("operator_name", item.optString("operator", ""));
        bundleName = item.optString("bundle_name", "");
        name = item.optString("name", "");
        description = item.optString("description", "");
        // firstNonBlank takes the keys in the order listed, so "internet" wins over "data" when
        // both are filled in.
        dataText = firstNonBlank(item.optString("internet", ""),
                item.optString("data", ""),
                item.optString("data_text", ""),
                item.optString("internet_text", ""));
        minutesText = firstNonBlank(item.optString("minutes", ""), item.optString("minute", ""));
        smsText = item.optString("sms", "");
        category = firstNonBlank(item.optString("category", ""),
                item.optString("type", ""),
                item.optString("bundle_type", ""),
                item.optString("offer_type", ""));
        // Nested fallbacks try price_amount, then amount, then offer_price, then 0. A present
        // price_amount of 0 is kept and is not replaced by a later key.
        price = item.optDouble("price_amount", item.optDouble("amount", item.optDouble("offer_price", 0)));
        commission = item.optDouble("user_commission", 0);
        double foundValidityValue = 0;
        // The first strictly positive value wins. Missing, zero or negative entries are skipped,
        // so if every key fails the value stays 0.
        for (String key : new String[]{"validity_value", "package_validity_value", "bundle_validity_value"}) {
            double candidate = item.optDouble(key, 0);
            if (candidate > 0) {
                foundValidityValue = candidate;
                break;
            }
        }
        validityValue = foundValidityValue;
        validityUnit = firstNonBlank(item.optString("validity_unit", ""),
                item.optString("package_validity_unit", ""),
                item.optString("bundle_validity_unit", ""));
        int foundValiditySeconds = 0;
        // Same rule as the validity value, read as an int through optInt.
        for (String key : new String[]{"validity_seconds", "package_validity_seconds", "bundle_validity_seconds"}) {
            int candidate = item.optInt(key, 0);
            if (candidate > 0) {
                foundValiditySeconds = candidate;
                break;
            }
        }
        validitySeconds = foundValiditySeconds;
        validityText = firstNonBlank(item.optString("validity_text", ""),
                item.optString("package_validity", ""),
                item.optString("bundle_validity", ""),
                item.optString("validity", ""),
                item.optString("duration_text", ""));
        item.optDouble("duration_value", 0);
        item.optString("duration_unit", "");
        item.optInt("duration_seconds", 0);
    }

    /**
     * Null and whitespace-only entries are skipped, the winner comes back trimmed, and if nothing
     * qualifies the result is an empty string, never null.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Never returns an empty string: bundle_name is preferred, then name, then the literal
     * "Bundle".
     */
    public final String getTitle() {
        if (!bundleName.trim().isEmpty()) {
            return bundleName.trim();
        }
        if (!name.trim().isEmpty()) {
            return name.trim();
        }
        return "Bundle";
    }

    /**
     * Joins the data and minutes with " + ". SMS is used only when neither is present, and a count
     * of "0" is ignored. For example, data "5GB" with minutes "100" gives "5GB + 100 Minutes".
     */
    public final String getDisplayData() {
        List<String> parts = new ArrayList<>();
        if (!dataText.trim().isEmpty()) {
            parts.add(dataText.trim());
        }
        if (!minutesText.trim().isEmpty() && !"0".equals(minutesText.trim())) {
            // The suffix is skipped when the text already contains "min", so "100 Min" is kept as
            // it is.
            parts.add(minutesText.trim() + (minutesText.toLowerCase(Locale.US).contains("min") ? "" : " Minutes"));
        }
        if (parts.isEmpty() && !smsText.trim().isEmpty() && !"0".equals(smsText.trim())) {
            parts.add(smsText.trim() + (smsText.toLowerCase(Locale.US).contains("sms") ? "" : " SMS"));
        }
        if (!parts.isEmpty()) {
            return TextUtils.join(" + ", parts);
        }

        // With no data, minutes or SMS, price and duration tokens are removed from the title. For
        // example, "10GB 30 Days 299 TK" loses "299 TK" and then "30 Days", leaving "10GB".
        String title = getTitle()
                .replaceAll("(?i)\\b\\d+(?:\\.\\d+)?\\s*(?:BDT|TK)\\b", " ")
                .replaceAll("(?i)\\b(?:BDT|TK)\\s*\\d+(?:\\.\\d+)?\\b", " ")
                .replaceAll("(?i)\\b\\d+(?:\\.\\d+)?\\s*(?:DAY|DAYS|D|HOUR|HOURS|HR|HRS|WEEK|WEEKS|MONTH|MONTHS|MIN|MINS|MINUTE|MINUTES)\\b", " ");
        title = title == null ? "" : title.trim().replaceAll("\\s+", " ");
        // If stripping removed everything, the full title is returned rather than an empty string.
        return title.isEmpty() ? getTitle() : title;
    }

    public final String getValidityLabel() {
        // Underscores count as word characters, so "30_DAYS" would fail the \b in the duration
        // pattern. Turning them into spaces lets it match as "30 DAYS".
        String source = validityText == null ? "" : validityText.replace('_', ' ');
        source = source == null ? "" : source.trim().replaceAll("\\s+", " ");

        String duration = source.isEmpty() ? "" : extractDuration(source);
        if (!duration.isEmpty()) {
            return duration;
        }

        duration = formatDuration(validityValue, validityUnit);
        if (!duration.isEmpty()) {
            return duration;
        }

        duration = "";
        // The largest unit that divides evenly is used: 172800 gives "2 Days" and 5400 gives "90
        // Minutes". A count such as 90 fits none of them and falls through to the title.
        if (validitySeconds > 0) {
            if (validitySeconds % 86400 == 0) {
                duration = formatDuration(validitySeconds / 86400.0, "DAY");
            } else if (validitySeconds % 3600 == 0) {
                duration = formatDuration(validitySeconds / 3600.0, "HOUR");
            } else if (validitySeconds % 60 == 0) {
                duration = formatDuration(validitySeconds / 60.0, "MINUTE");
            }
        }
        if (!duration.isEmpty()) {
            return duration;
        }

        // This is the last resort and may still be empty.
        return extractDuration(getTitle());
    }

    /**
     * Scans every match and keeps the last one that formats to a non-empty result. For example,
     * "200 Days or 30 Days" gives "30 Days" because 200 days is over the limit.
     */
    public static String extractDuration(String source) {
        if (source == null || source.trim().isEmpty()) {
            return "";
        }
        Matcher matcher = Pattern.compile("(?i)\\b(\\d+(?:\\.\\d+)?)\\s*(DAY|DAYS|D|HOUR|HOURS|HR|HRS|WEEK|WEEKS|MONTH|MONTHS|MIN|MINS|MINUTE|MINUTES)\\b")
                .matcher(source);
        String result = "";
        while (matcher.find()) {
            String number = matcher.group(1);
            double value = 0;
            if (number != null && !number.trim().isEmpty()) {
                // An unparsable number leaves the value at 0, which formatDuration rejects.
                try {
                    value = Double.parseDouble(number.trim());
                } catch (NumberFormatException ignored) {
                }
            }
            String value2 = formatDuration(value, matcher.group(2));
            if (!value2.isEmpty()) {
                result = value2;
            }
        }
        return result;
    }

    public static String formatDuration(double value, String unit) {
        // Case and dots are ignored, so "hrs." becomes "HRS" and maps to HOUR.
        String cleanUnit = unit == null ? "" : unit.trim().toUpperCase(Locale.US).replace(".", "");
        switch (cleanUnit) {
            case "DAY":
            case "DAYS":
            case "D":
                cleanUnit = "DAY";
                break;
            case "WEEK":
            case "WEEKS":
            case "WK":
            case "WKS":
                cleanUnit = "WEEK";
                break;
            case "MONTH":
            case "MONTHS":
            case "MON":
            case "MO":
                cleanUnit = "MONTH";
                break;
            case "HOUR":
            case "HOURS":
            case "HR":
            case "HRS":
            case "H":
                cleanUnit = "HOUR";
                break;
            case "MINUTE":
            case "MINUTES":
            case "MIN":
            case "MINS":
                cleanUnit = "MINUTE";
                break;
            default:
                cleanUnit = "";
                break;
        }
        if (cleanUnit.isEmpty() || value <= 0) {
            return "";
        }

        // The conversion to days only feeds the limit check, with a month counted as 30 days: 4
        // months is 120 days and is shown, while 5 months is 150 and is rejected.
        double days = value;
        switch (cleanUnit) {
            case "WEEK":
                days = value * 7;
                break;
            case "MONTH":
                days = value * 30;
                break;
            case "HOUR":
                days = value / 24;
                break;
            case "MINUTE":
                days = value / 1440;
                break;
            default:
                break;
        }
        // Only durations of up to 120 days are shown
        if (!(days <= 120)) {
            return "";
        }

        // Whole numbers print without decimals and others with one: 2.0 gives "2" and 1.25 gives
        // "1.3".
        String number = value == Math.rint(value)
                ? String.format(Locale.US, "%.0f", value)
                : String.format(Locale.US, "%.1f", value);
        String label;
        switch (cleanUnit) {
            case "WEEK":
                label = "Week";
                break;
            case "MONTH":
                label = "Month";
                break;
            case "HOUR":
                label = "Hour";
                break;
            case "MINUTE":
                label = "Minute";
                break;
            case "DAY":
                label = "Day";
                break;
            default:
                label = "Day";
                break;
        }
        // The label is plural unless the value is within 0.0001 of 1, so "1 Day" but "0.5 Days".
        if (Math.abs(value - 1) > 0.0001) {
            label += "s";
        }
        return number + " " + label;
    }
}
