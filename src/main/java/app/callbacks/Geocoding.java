/*
 * Looks up the country code for a location and delivers it to a callback on the UI thread, using
 * an empty string whenever geocoding is absent or throws. From API 33 the geocoder's asynchronous
 * call is used through GeocodeAdapter. Below that, a task holding the geocoder and location is
 * queued on one shared background thread. Results are dropped when the host is finishing or
 * destroyed.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import app.activity.compat.ApiCompat;
import app.analysis.TaskRunnable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Geocoding {
    /**
     * This executor is shared by every pre-33 lookup, so lookups queue and run one at a time in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void notifyResult(ActivityHost host, ResultCallback2 callback, String code) {
        // Checked before posting so that no callback reaches a closing or dead activity.
        if (host.isFinishing() || host.isDestroyed()) return;
        host.runOnUiThread(new androidx.emoji2.text.UiThreadTask(host,callback,code,21));
    }

    public static void reverseGeocode(ActivityHost host, Location location, ResultCallback2 callback) {
        if (!Geocoder.isPresent()) {
            notifyResult(host, callback, "");
            return;
        }
        Geocoder geocoder = new Geocoder(host.getApplicationContext(), Locale.US);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                ApiCompat.reverseGeocode(geocoder, location.getLatitude(), location.getLongitude(),
                        new GeocodeAdapter(host, callback));
            } catch (Exception e) {
                notifyResult(host, callback, "");
            }
            return;
        }
        try {
            executor.execute(new TaskRunnable(geocoder, location, host,callback,4));
        } catch (RuntimeException e) {
            notifyResult(host, callback, "");
        }
    }

    public static String countryCodeFrom(List<Address> addresses) {
        // Only the first address counts. A null list, an empty list or a null code all give "",
        // and a code such as " my " becomes "MY".
        if (addresses == null || addresses.isEmpty()) return "";
        String code = addresses.get(0).getCountryCode();
        return code == null ? "" : code.trim().toUpperCase(Locale.US);
    }
}
