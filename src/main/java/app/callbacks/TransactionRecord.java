/*
 * Holds one transaction as an immutable record and provides static helpers that read values from a
 * JSONObject and format amounts, currencies, dates and notes for display. The long constructor
 * normalizes its inputs (synthetic reference, default label, filtered note, empty lists), and the
 * short one fills the remaining fields with empty values. The helpers treat a blank or missing
 * currency as BDT and map RM to MYR.
 */
package app.callbacks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class TransactionRecord {
  public final String transactionId;
  public final String reference;
  public final String type;
  public final String senderName;
  public final String senderNumber;
  public final String recipientName;
  public final String displayLabel;
  public final String status;
  public final String statusDetail;
  public final String note;
  public final String channel;
  public final String method;
  public final String providerReference;
  public final long timestamp;

  public final List items;
  public final List attachments;
  public final String memo;
  public final boolean isOutgoing;

  /**
   * Delegates with an empty recipient, provider reference and memo, empty item and attachment
   * lists, and isOutgoing false.
   */
  public TransactionRecord(String transactionId, String reference, String type, String senderName, String senderNumber, String displayLabel, String status, String statusDetail, String note, String channel, String method, long timestamp) {
    this(transactionId, reference, type, senderName, senderNumber, "", displayLabel, status, statusDetail, note, channel, method, "", timestamp, Collections.EMPTY_LIST, Collections.EMPTY_LIST, "", false);
  }

  public TransactionRecord(String transactionId, String reference, String type, String senderName, String senderNumber, String recipientName, String displayLabel, String status, String statusDetail, String note, String channel, String method, String providerReference, long timestamp, List items, List attachments, String memo, boolean isOutgoing) {
    this.transactionId = transactionId;
    // reference, displayLabel, note and memo must be non-null, since each is trimmed or tested. An
    // empty reference is built from id, timestamp and type. For example, "T9", 1700 and "SEND"
    // give "T9_1700_SEND".
    this.reference = reference.isEmpty() ? transactionId + "_" + timestamp + "_" + type : reference;
    this.type = type;
    this.senderName = senderName;
    this.senderNumber = senderNumber;
    this.recipientName = recipientName;
    this.displayLabel = displayLabel.trim().isEmpty() ? "Number" : displayLabel.trim();
    this.status = status;
    this.statusDetail = statusDetail;
    this.note = cleanNote(note);
    this.channel = channel;
    this.method = method;
    this.providerReference = providerReference;
    this.timestamp = timestamp;
    // Null lists are replaced by the shared immutable empty list, so callers can iterate without
    // null checks but cannot add to these.
    this.items = items == null ? Collections.EMPTY_LIST : items;
    this.attachments = attachments == null ? Collections.EMPTY_LIST : attachments;
    this.memo = memo.trim();
    this.isOutgoing = isOutgoing;
  }

  public static void addDetailIfPresent(String label, String value, ArrayList items) {
    // Skips the pair when the label is blank or the value is null or blank, so detail lists hold
    // only displayable rows.
    if (label.trim().isEmpty() || value == null || value.trim().isEmpty()) return;
    items.add(new LabelValue(label, value));
  }

  public static String formatAmountFromJson(JSONObject object, String defaultCurrency, String... keys) {
    String value = firstNonBlankString(object, keys);
    // Uses formatCurrencyValue, so the amount comes before the code and is not rounded. For
    // example, "12.5" with "" gives "12.5 BDT".
    return value.isEmpty() ? "" : formatCurrencyValue(value, defaultCurrency);
  }

  public static String formatAmount(String value, String currency) {
    String amount = value.trim();
    if (amount.isEmpty()) return "";
    try {
      // A parseable amount is rounded to two decimals, and an unparseable one is kept as written.
      // For example, "5" with "rm" gives "RM 5.00", and "5" with "usd" gives "USD 5.00".
      amount = String.format(Locale.US, "%.2f", Double.parseDouble(amount));
    } catch (Exception ignored) {
    }
    String normalized = normalizeCurrency(currency);
    return "MYR".equals(normalized) ? "RM " + amount : normalized + " " + amount;
  }

  public static String cleanNote(String note) {
    String value = note.trim();
    String lower = value.toLowerCase(Locale.US);
    // The match is case-insensitive and on substrings, so any note containing one of the three
    // words is dropped entirely.
    return lower.contains("telegram") || lower.contains("admin") || lower.contains("manual")
      ? "" : value;
  }

  public static String formatDate(long timestamp) {
    // Takes seconds and multiplies by 1000 for Date. Zero or negative values give "", and
    // formatting uses the device's default time zone.
    return timestamp <= 0L ? "" : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(timestamp * 1000L));
  }

  public static String firstNonBlankString(JSONObject object, String... keys) {
    for (String key : keys) {
      // Missing keys, JSON null and the literal text "null" are all skipped. Non-string values are
      // stringified, so a number 0 is returned as "0".
      if (!object.has(key) || object.isNull(key)) continue;
      String value = String.valueOf(object.opt(key)).trim();
      if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
    }
    return "";
  }

  public static String firstPositiveAmount(JSONObject object, String... keys) {
    for (String key : keys) {
      // Keys are tried in order, and a present but non-positive value is passed over. For example,
      // {"a":"0","b":"3"} with keys a and b gives "3".
      String value = firstNonBlankString(object, key);
      if (isPositiveNumber(value)) return value;
    }
    return "";
  }

  public static String formatCurrencyValue(String value, String currency) {
    String amount = value.trim();
    if (amount.isEmpty()) amount = "0";
    String normalized = currency.trim().toUpperCase(Locale.US);
    if (normalized.isEmpty()) normalized = "BDT";
    if ("RM".equals(normalized)) normalized = "MYR";
    return amount + " " + normalized;
  }

  public static String formatRmOrBdt(String value, String currency) {
    String amount = value.trim();
    if (amount.isEmpty()) return "";
    // Only MYR keeps its own label; every other currency, USD included, is shown with a BDT
    // suffix. For example, "10" with "USD" gives "10 BDT".
    if ("MYR".equals(normalizeCurrency(currency))) {
      try {
        return "RM " + String.format(Locale.US, "%.2f", Double.parseDouble(amount));
      } catch (Exception ignored) {
        return "RM " + amount;
      }
    }
    return amount + " BDT";
  }

  public static String normalizeCurrency(String currency) {
    String value = currency.trim().toUpperCase(Locale.US);
    if ("RM".equals(value)) return "MYR";
    return value.isEmpty() ? "BDT" : value;
  }

  public static boolean isPositiveNumber(String value) {
    try {
      // Blank input counts as 0 and so is not positive; unparseable text also returns false.
      return Double.parseDouble(value.trim().isEmpty() ? "0" : value.trim()) > 0d;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static String formatExchangeRateNote(String exchangeRate) {
    String rate = exchangeRate.trim();
    // Only the exact strings "0", "0.0" and "0.00" count as zero, so "0.000" still produces a
    // note.
    return rate.isEmpty() || rate.equals("0") || rate.equals("0.0") || rate.equals("0.00")
      ? ""
      : "RM 1 = " + rate + " BDT";
  }

  public static long parseTimestamp(JSONObject object) {
    // Keys are tried in priority order, and the first one that yields a positive time wins.
    String[] keys = new String[]{"updated_at", "completed_at", "success_at", "approved_at", "created_at", "timestamp", "date"};
    for (String key : keys) {
      String raw = firstNonBlankString(object, key);
      if (raw.trim().isEmpty()) continue;
      long parsed = 0;
      try {
        parsed = Long.parseLong(raw.trim());
        // Values this large are milliseconds; convert to seconds
        if (parsed > 100000000000L) parsed = parsed / 1000L;
      } catch (Exception ignored) {
        // Non-numeric text is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone,
        // and negative results are clamped to 0. If parsing fails, parsed stays 0 and the next key
        // is tried.
        try {
          parsed = Math.max(0L, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(raw.trim()).getTime() / 1000L);
        } catch (Exception ignored2) {
        }
      }
      if (parsed > 0L) return parsed;
    }
    return 0L;
  }

  public static boolean isAffirmative(String value) {
    String normalized = value.trim().toLowerCase(Locale.US);
    // Only "1", "true" and "yes", after trimming and ignoring case, count as affirmative; anything
    // else is false.
    return normalized.equals("1") || normalized.equals("true") || normalized.equals("yes");
  }
}
