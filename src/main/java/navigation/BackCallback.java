/*
 * Runs one back press against a dispatcher and a handler that it reads from that dispatcher.
 * handleBack first makes sure the callback has been added to a dispatcher. It then signals the
 * start of input if needed and checks whether this callback owns the handler's pending slot. If it
 * does, it takes and clears the pending task, runs either the screen's back handling or the host's
 * fallback, and resets the listener to Idle. setEnabled is an empty hook here; subclasses override
 * it to attach to or detach from a real back source.
 */
package navigation;

import app.activity.compat.BundleResultTask;
import app.activity.compat.OperatorClickListener;
import app.analysis.BackHost;
import app.core.DialogUi;
import app.messaging.DialogDismissListener;

import android.view.View;

import androidx.fragment.app.ScreenBackCallback;
import androidx.fragment.app.j0_2;

import com.solriro.app.BundleActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.ForgotActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.RegisterActivity;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import org.json.JSONObject;

import util.ApkFileNames;

import favorites.FavoriteSaveClickListener;

public abstract class BackCallback {
    public DialogDismissListener dispatcher;
    public boolean enabled;

    public void setEnabled(boolean enabled) {

    }

    /**
     * Throws only when no dispatcher is set; on every other path it ends with enabled set to
     * false.
     */
    public final void handleBack() {
        DialogDismissListener dispatcher = this.dispatcher;
        if (dispatcher == null) {
            throw new IllegalStateException("This input is not added to any dispatcher.");
        }
        // A callback that is not yet enabled first reports an input start with no event, before
        // the pending state is read.
        if (!this.enabled) {
            dispatcher.onInputStarted(this, null);
        }
        BackNavigationHandler handler = (BackNavigationHandler) dispatcher.handlerRef;
        BackHost host = (BackHost) dispatcher.hostRef;

        // Only the pending callback with pendingIndex -1 does work; any other callback only clears
        // its enabled flag.
        boolean shouldProcess = this.equals(handler.pendingCallback) && -1 == handler.pendingIndex;
        if (shouldProcess) {
            BundleResultTask task = handler.pendingTask;
            if (task == null) {
                task = handler.taskAt(-1);
            }

            // Pending fields are cleared before the action runs, so a later handleBack finds
            // nothing pending and skips straight to clearing enabled.
            handler.pendingTask = null;
            handler.pendingIndex = 0;
            handler.pendingCallback = null;

            // With no pending task and none at index -1, the host's fallback Runnable runs
            // instead.
            if (task == null) {
                ((OperatorClickListener) host.backDispatcher).fallbackAction.run();
            } else {
                ScreenBackCallback callback = task.callback;
                // Only kind 0 has handling; any other kind takes no screen action but still resets
                // the listener below.
                switch (callback.kind) {
                    case 0: {
                        j0_2 mTag = (j0_2) callback.screen;
                        mTag.x(true);
                        if (mTag.h.b) {
                            mTag.O();
                        } else {
                            mTag.g.b().a();
                        }
                        break;
                    }
                }
            }
            FavoriteSaveClickListener processor = handler.listener;
            // Whichever branch ran, the listener is moved back to the shared Idle state.
            processor.update(null, Idle.IDLE);
        }

        this.enabled = false;
    }
}
