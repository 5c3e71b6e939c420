/*
 * Listens for location fixes for a RegisterActivity and hands each new Location to the UI thread
 * as UiTask action 18; status and provider changes are ignored.
 */
package app.callbacks;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.solriro.app.RegisterActivity;

public final class LocationUpdateListener implements LocationListener {
    public final RegisterActivity activity;

    public LocationUpdateListener(RegisterActivity activity) {
            this.activity = activity;
        }


        @Override public void onLocationChanged(Location location) {
            // Posting through runOnUiThread keeps the activity's work on the main thread, whatever
            // looper delivered the fix.
            activity.runOnUiThread(new UiTask(18, this, location));
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
}
