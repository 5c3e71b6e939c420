package app.core;

/**
 * The message shown when a provider answers SERVICE_HOURS_CLOSED without a text of its own.
 * hours is the account's stored service-hours text (SessionManager.getServiceHours), for example
 * "9:00 AM - 10:00 PM"; it is often empty, and then only the closed notice is given.
 */
public final class ServiceHoursFormatter {

    public static String closedMessage(String provider, String hours) {
        String name = provider == null || provider.trim().isEmpty() ? "This service" : provider.trim();
        String window = hours == null ? "" : hours.trim();
        if (window.isEmpty()) {
            return name + " is closed now. Please try again during service hours.";
        }
        return name + " is closed now. Service hours: " + window + ".";
    }
}
