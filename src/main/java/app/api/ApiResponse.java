/*
 * Holds one API reply, immutable apart from the sessionUpdated flag, with the decided outcome,
 * parsed data, HTTP status and raw body, and can tell whether that body is an HTML bot-check page
 * rather than API output.
 */
package app.api;

import org.json.JSONObject;

public final class ApiResponse {
    public final boolean success;
    public final String code;
    public final String message;
    public final JSONObject data;
    public final int httpStatus;
    public final String body;
    public final String contentType;
    /**
     * The only mutable field; it stays false unless ApiClient.post sets it after a successful
     * password or PIN change.
     */
    public boolean sessionUpdated;
    /** The HTTP status under the names the screens read it by. */
    public final int status;
    public final int statusCode;
    public final String errorCode;

    public ApiResponse(boolean success, String code, String message, JSONObject data,
                       int httpStatus, String body, String contentType) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
        this.httpStatus = httpStatus;
        this.status = httpStatus;
        this.statusCode = httpStatus;
        // errorCode mirrors code, so the two names always hold the same value.
        this.errorCode = code;
        // A null body or content type becomes an empty string, so isChallengePage can call string
        // methods without null checks.
        this.body = body == null ? "" : body;
        this.contentType = contentType == null ? "" : contentType;
    }

    public boolean requiresSecurityCheck() {
        return isChallengePage();
    }

    public boolean isChallengePage() {
        String type = contentType.toLowerCase(java.util.Locale.ROOT);
        // The whole trimmed body is searched, so a marker anywhere in the page counts, not only
        // near its start.
        String start = body.trim().toLowerCase(java.util.Locale.ROOT);
        boolean html = type.contains("text/html") || start.startsWith("<!doctype html") || start.startsWith("<html");
        if (!html) return false;
        // An HTML reply alone is not enough; it must also contain one of these bot-check or
        // captcha phrases, so an ordinary HTML error page returns false.
        return start.contains("bitninja")
            || start.contains("captcha")
            || start.contains("verify you're human")
            || start.contains("verify you are human")
            || start.contains("browser integrity")
            || start.contains("challenge-platform")
            || start.contains("cf-chl");
    }
}
