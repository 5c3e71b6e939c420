package app.core;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The text a screen shows when a request failed before any answer came back. The key names the
 * request: 1 the password check, 2 the one-time code, 3 the password reset.
 */
public final class ErrorMessages {

    public static String messageFor(int key, Exception error) {
        if (error instanceof SocketTimeoutException) {
            return key == 2
                    ? "Sending the OTP timed out. Please try again."
                    : "The request timed out. Please try again.";
        }
        if (error instanceof UnknownHostException) {
            return "No internet connection. Please check your network and try again.";
        }
        switch (key) {
            case 1:
                return "Password could not be verified. Check your internet connection and try again.";
            case 2:
                return "OTP could not be sent. Check your internet connection and try again.";
            default:
                return "Your request could not be completed. Check your internet connection and try again.";
        }
    }
}
