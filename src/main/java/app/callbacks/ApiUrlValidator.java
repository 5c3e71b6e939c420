/*
 * Accepts a URL only when it is an absolute https URL on the API host, which is worked out once,
 * when the class loads, from ApiClient's base URL. Any other input yields an empty string, so
 * callers can test the result with isEmpty.
 */
package app.callbacks;

import app.api.ApiClient;
import java.net.URI;
import java.util.Locale;

public abstract class ApiUrlValidator {
    /**
     * Holds the lower-cased host of ApiClient.resolveUrl(""). It is empty when that URL has no
     * host or cannot be parsed.
     */
    public static final String apiHost;

    static {
        Object host;
        try {
            host = new URI(ApiClient.resolveUrl(""))
                .getHost() == null ? "" : new URI(ApiClient.resolveUrl("")).getHost()
                .toLowerCase(Locale.US);
        } catch (Exception e) {
            host = "";
        }

        apiHost = (String) host;
    }

    /** Returns the URL if it is a plain https URL on the API host, otherwise an empty string. */
    public static String validateUrl(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty()) {
            return "";
        } else {
            // Any control character, such as an embedded newline or tab, rejects the URL before it
            // is parsed.
            for (int character = 0; character < url.length(); character++) {
                if (Character.isISOControl(url.charAt(character))) {
                    return "";
                }
            }

            try {
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                int port = uri.getPort();
                if (!uri.isOpaque()
                    && "https".equalsIgnoreCase(scheme)
                    && host != null
                    && apiHost.equals(host.toLowerCase(Locale.US))
                    && uri.getRawUserInfo() == null
                    && (port == -1 || port == 443)) {
                    return url;
                }
            } catch (Exception e) {
                return "";
            }

            return "";
        }
    }

}
