/*
 * Runs on the UI thread to store a newly fetched rate, mark it as available and refresh the rate
 * label.
 */
package app.callbacks;

import android.widget.TextView;

import com.solriro.app.MfsActivity;

public final class RateUpdateTask implements Runnable {

    public final MfsActivity activity;
    public final double rate;

    public RateUpdateTask(MfsActivity activity, double rate) {
        this.activity = activity;
        this.rate = rate;
    }

    @Override
    public void run() {
        MfsActivity sc = activity;
        sc.exchangeRate = rate;
        sc.rateAvailable = true;
        TextView rateLabel = sc.rateLabel;
        // The label may be null, in which case only the fields are updated.
        if (rateLabel != null) rateLabel.setText("Rate: RM 1 = " + MfsActivity.formatRate(sc.exchangeRate) + " BDT");
    }
}
