/*
 * Passes an add-money submit response back to AddMoneyActivity through its onSubmitResult method,
 * as a Runnable that can be queued onto the activity's thread.
 */
package app.callbacks;

import app.api.ApiResponse;

import com.solriro.app.AddMoneyActivity;

public final class AddMoneyResultTask implements Runnable {
    public final int mode;
    public final AddMoneyActivity activity;
    public final ApiResponse response;

    public AddMoneyResultTask(AddMoneyActivity activity, ApiResponse response, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        // Every mode value, 0 or any other, ends in the same onSubmitResult call with the stored
        // response.
        switch (mode) {
            case 0:
                activity.onSubmitResult(response);
                return;
            default:
                activity.onSubmitResult(response);
                return;
        }
    }
}
