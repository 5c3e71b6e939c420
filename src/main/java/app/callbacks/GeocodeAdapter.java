/*
 * Turns Geocoder's listener callbacks into a single country-code result. A successful lookup
 * passes the country code taken from the addresses, and an error passes an empty string. Both go
 * through Geocoding.notifyResult with the stored host and callback.
 */
package app.callbacks;

import android.location.Geocoder;

import com.solriro.app.base.ActivityHost;

import java.util.List;

public final class GeocodeAdapter implements Geocoder.GeocodeListener {
    public final ResultCallback2 callback;
    public final ActivityHost target;

    public GeocodeAdapter(ActivityHost activityHost, ResultCallback2 resultCallback) {
        this.target = activityHost;
        this.callback = resultCallback;
    }

    public final void onError(String message) {
        Geocoding.notifyResult(this.target, this.callback, "");
    }

    public final void onGeocode(List addresses) {
        Geocoding.notifyResult(this.target, this.callback, Geocoding.countryCodeFrom(addresses));
    }
}
