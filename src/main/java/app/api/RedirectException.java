package app.api;

import java.io.IOException;

/** A redirect answered to an API call; callers treat it as a network failure. */
public final class RedirectException extends IOException {
    public RedirectException(String message) {
        super(message);
    }
}
