package tasks;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Failure side of a best-effort Play services task (kind 1: the FCM token request of
 * SupportPush.restoreSession). Nothing is retried here: the next start or a token refresh in
 * SupportFirebaseMessagingService.onNewToken asks again.
 */
public final class TaskFailureListener implements OnFailureListener {
    public final int kind;

    public TaskFailureListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception exception) {
        // Only logged: a missing token delays support pushes but breaks nothing else.
        Log.w("SupportPush", "FCM token request failed", exception);
    }
}
