/*
 * Routes the buttons of the monthly report dialog to its controller by action code. Codes 0 and 1
 * dismiss the dialog, 2 reloads the report, 3 sends a code and 4 verifies it. Any other value
 * toggles delivery.
 */
package app.callbacks;

import android.os.SystemClock;
import android.view.View;

public final class OtpActionListener implements View.OnClickListener {
    public final int action;
    public final MonthlyReportController controller;

    public OtpActionListener(MonthlyReportController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.controller.dialog.dismiss();
                return;
            case 1:
                this.controller.dialog.dismiss();
                return;
            case 2:
                this.controller.loadReport();
                return;
            case 3: {
                MonthlyReportPreferences state = this.controller.state;
                // Once the cooldown after the last code has run out, reload instead of sending again
                if (state != null && state.dailyLimitReached) {
                    // elapsedRealtime keeps counting through deep sleep and is not affected by
                    // wall-clock changes, so the cooldown check cannot be moved by changing the
                    // clock.
                    long now = SystemClock.elapsedRealtime();
                    // Only a remaining count of zero leads to a reload. A count above zero, no
                    // daily limit or no loaded state all fall through to send_code.
                    if (state.remainingSeconds(state.retryAfterSeconds, now) == 0) {
                        this.controller.loadReport();
                        return;
                    }
                }
                this.controller.requestOperation("send_code");
                return;
            }
            case 4:
                this.controller.requestOperation("verify");
                return;
            default:
                // Without loaded state the tap does nothing. The switch is set back to the stored
                // value, and the request asks for the opposite of that value: if enabled is true,
                // disable is sent.
                if (this.controller.state != null) {
                    this.controller.deliverySwitch.setChecked(this.controller.state.enabled);
                    this.controller.requestOperation(this.controller.state.enabled ? "disable" : "enable");
                    return;
                }
                return;
        }
    }
}
