package app.scheduling;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;

import app.core.SupportPush;

/**
 * Receives the FCM token that SupportPush.restoreSession asks for. The token is stored as pending
 * and its upload is queued, so a token fetched while offline still reaches the server later.
 */
public final class SupportTokenCallback implements OnSuccessListener<String> {
    public final Context context;

    public SupportTokenCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void onSuccess(String token) {
        // storePendingDeviceToken ignores blank tokens and sessions it cannot read.
        SupportPush.storePendingDeviceToken(this.context, token);
    }
}
