/*
 * Checked exception carrying a message and, optionally, the cause it wraps.
 */
package app.callbacks;

public final class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable source) {
        super(message, source);
    }
}
