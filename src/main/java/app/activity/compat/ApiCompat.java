/*
 * Static wrappers around newer platform calls: turning off the recents screenshot, listener-based
 * reverse geocoding, and a cast to the back-invoked callback type.
 */
package app.activity.compat;

import android.app.Activity;
import android.location.Geocoder;
import android.window.OnBackInvokedCallback;

import app.callbacks.GeocodeAdapter;

public abstract class ApiCompat {
    public static void disableRecentsScreenshot(Activity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }

    public static void reverseGeocode(Geocoder geocoder, double d, double d2, GeocodeAdapter geocodeAdapter) {
        // Requests at most one result for the coordinates.
        geocoder.getFromLocation(d, d2, 1, geocodeAdapter);
    }

    public static OnBackInvokedCallback asBackCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }
}
