/*
 * Runs one of several main-thread follow-ups on an AddMoneyActivity, chosen by actionType:
 * clearing one of two flags, reporting a failed receipt or request preparation, or reloading
 * accounts. Both failure paths first hide the loading state, then pick their message by whether a
 * pending financial operation is recorded for the activity's pendingRequestId.
 */
package app.callbacks;

import com.solriro.app.AddMoneyActivity;

import app.core.DialogUi;

// Main-thread callbacks for AddMoneyActivity, selected by actionType.
public final class AddMoneyTask implements Runnable {
    public final AddMoneyActivity activity;
    public final int actionType;

    public AddMoneyTask(
            AddMoneyActivity activity,
            int actionType
    ) {
        this.actionType = actionType;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (actionType) {
            case 0: activity.settingsLoaded = false; break;
            case 1: activity.receiptPickerOpen = false; break;
            case 2: {
                AddMoneyActivity addMoneyActivity = activity;
                addMoneyActivity.setLoading("", false);
                // When the request id is still recorded as pending, the user is sent to History
                // instead of being asked to start over.
                if (PendingFinancialRecovery.hasOperation(addMoneyActivity, addMoneyActivity.pendingRequestId)) {
                    DialogUi.showErrorDialog(addMoneyActivity, "Add Money status is being confirmed automatically. Please check History before trying again.");
                } else {
                    DialogUi.showErrorDialog(addMoneyActivity, "Receipt could not be prepared safely. Please select it again.");
                }
                break;
            }
            case 3: {
                AddMoneyActivity addMoneyActivity = activity;
                addMoneyActivity.setLoading("", false);
                if (PendingFinancialRecovery.hasOperation(addMoneyActivity, addMoneyActivity.pendingRequestId)) {
                    DialogUi.showErrorDialog(addMoneyActivity, "Add Money status is being confirmed automatically. Please check History before trying again.");
                } else {
                    DialogUi.showErrorDialog(addMoneyActivity, "Add Money request could not be prepared safely. Please try again.");
                }
                break;
            }
            // Any actionType other than 0 to 3 reloads the accounts.
            default: {
                AddMoneyActivity addMoneyActivity = activity;
                addMoneyActivity.loadAccounts();
                break;
            }
        }
    }
}
