package app.callbacks;

import com.solriro.app.BundleActivity;

import app.api.ApiResponse;

/**
 * Carries one offers request of BundleActivity.showLoadingPlaceholders. Kind 6 runs the request on
 * the executor; kind 7 hands its response (null when it failed) to the UI thread. requestNo lets a
 * superseded response drop itself.
 */
public final class BundleOffersTask implements Runnable {
    public final BundleActivity activity;
    public final int requestNo;
    public final Object payload;
    public final int kind;

    public BundleOffersTask(BundleActivity activity, int requestNo, Object payload, int kind) {
        this.activity = activity;
        this.requestNo = requestNo;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 6) {
            activity.loadOffers(requestNo, (String) payload);
        } else {
            activity.applyOffers(requestNo, (ApiResponse) payload);
        }
    }
}
