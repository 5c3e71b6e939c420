/*
 * Validated snapshot of monthly-report email settings read from a loosely typed map. The
 * constructor reads every field through the static readers, which throw IllegalArgumentException
 * on a missing, mistyped, negative or too-large value. It then rejects combinations that
 * contradict each other, so every constructed object has passed those checks. remainingSeconds
 * converts a server-given lifetime into the time left, measured from createdAt.
 */
package app.callbacks;

import java.util.HashMap;

public final class MonthlyReportPreferences {
    public final long createdAt;
    public final boolean available;
    public final boolean enabled;
    public final boolean verified;
    public final boolean codePending;
    public final boolean dailyLimitReached;
    public final int remainingRequests;
    public final int retryAfterSeconds;
    public final int codeExpiresInSeconds;
    public final long nextCodeRequestAt;
    public final String emailMasked;

    public MonthlyReportPreferences(HashMap<?, ?> data, long createdAtMillis) {
        createdAt = createdAtMillis;
        available = readBoolean(data, "available");
        enabled = readBoolean(data, "enabled");
        verified = readBoolean(data, "verified");
        codePending = readBoolean(data, "code_pending");
        dailyLimitReached = readBoolean(data, "daily_limit_reached");
        // Caps: at most 5 remaining requests, a code lifetime of at most 600 seconds, and a retry
        // delay up to Integer.MAX_VALUE so the int cast cannot overflow.
        remainingRequests = readIntCounter(data, "remaining_code_requests", 5);
        retryAfterSeconds = readIntCounter(data, "retry_after_seconds", Integer.MAX_VALUE);
        codeExpiresInSeconds = readIntCounter(data, "code_expires_in_seconds", 600);
        nextCodeRequestAt = readLongCounter(data, "next_code_request_at");
        Object maskedValue = data.get("email_masked");
        // Besides the email shape (a string of at most 160 characters with an @ and no control
        // characters, newlines included), this rejects enabled without verified, a reached daily
        // limit with requests left, a pending code with zero lifetime, a lifetime without a
        // pending code, a next-request time above the fixed cap, and a negative creation time.
        if (!(maskedValue instanceof String)
                || ((String) maskedValue).length() > 160
                || !((String) maskedValue).contains("@")
                || ((String) maskedValue).matches("(?s).*[\\p{Cntrl}].*")
                || (enabled && !verified)
                || (dailyLimitReached && remainingRequests != 0)
                || (codePending && codeExpiresInSeconds == 0)
                || (!codePending && codeExpiresInSeconds != 0)
                || nextCodeRequestAt > 9_223_372_036_854_775L
                || createdAtMillis < 0L) {
            throw new IllegalArgumentException("Invalid monthly report preferences");
        }
        emailMasked = (String) maskedValue;
    }

    public static boolean readBoolean(HashMap<?, ?> data, String key) {
        Object value = data.get(key);
        // Only an actual Boolean is accepted, so a string such as "true" or a missing key throws.
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("Missing report state");
        }
        return (Boolean) value;
    }

    public static int readIntCounter(
            HashMap<?, ?> data,
            String key,
            int maximum) {
        long value = readLongCounter(data, key);
        if (value > maximum) {
            throw new IllegalArgumentException("Invalid report counter");
        }
        return (int) value;
    }

    public static long readLongCounter(HashMap<?, ?> data, String key) {
        Object value = data.get(key);
        // Only Integer or Long pass, so a Double such as 5.0 is rejected even though it is whole.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Invalid report counter");
        }
        long counter = ((Number) value).longValue();
        if (counter < 0L) {
            throw new IllegalArgumentException("Invalid report counter");
        }
        return counter;
    }

    public final int remainingSeconds(int lifetimeSeconds, long nowMillis) {
        // Example: createdAt 1000, now 31500 and lifetime 600 give elapsed 30 and a result of 570;
        // a clock earlier than createdAt counts as no elapsed time, and the result never drops
        // below 0.
        long elapsed = Math.max(0L, (nowMillis - createdAt) / 1000L);
        return (int) Math.max(0L, lifetimeSeconds - elapsed);
    }
}
