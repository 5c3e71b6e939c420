/*
 * Builds a quote request from the provider, currency and amount captured at construction, with the
 * service type fixed to SEND_MONEY, and posts it with a timeout of 15000. This blocking call must
 * run off the UI thread. The response, together with the button and layout, is then handed to
 * TaskRunnable mode 9 on the UI thread.
 */
package app.callbacks;

import android.widget.Button;
import android.widget.LinearLayout;

import com.solriro.app.ToolsActivity;

import org.json.JSONObject;

import app.analysis.TaskRunnable;
import app.api.ApiResponse;

public final class MfsQuoteTask implements Runnable {

    public final ToolsActivity activity;
    public final String provider;
    public final String currency;
    public final double amount;
    public final Button button;
    public final LinearLayout layout;

    public MfsQuoteTask(ToolsActivity activity, String provider, String currency, double amount, Button button, LinearLayout layout) {

        super();
        this.activity = activity;
        this.provider = provider;
        this.currency = currency;
        this.amount = amount;
        this.button = button;
        this.layout = layout;
    }

    @Override
    public void run() {

        ToolsActivity sc = activity;
        String p = provider;
        String c = currency;
        double a = amount;

        ApiResponse res = null;

        try {

            JSONObject payload = new JSONObject();
            payload.put("provider", p);
            payload.put("currency", c);
            payload.put("amount", a);
            payload.put("service_type", "SEND_MONEY");

            res = sc.apiClient.post(
                    "mfs/quote.php",
                    payload,
                    15000
            );

        } catch (Exception e) { }

        // This runs even when the request failed, so the UI callback receives a null response in
        // that case.
        sc.runOnUiThread(new TaskRunnable(
                sc,
                this.button,
                res,
                this.layout,
                9
        ));
    }
}
