package app.api;

import java.io.IOException;

/** A request the server refused to authorise; unlike other I/O failures it is not retried. */
public final class AuthException extends IOException {
    public AuthException(String message) {
        super(message);
    }
}
