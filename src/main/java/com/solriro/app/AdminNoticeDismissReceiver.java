/*
 * Handles a notice-dismissal broadcast by passing its notification_id extra, or an empty id when
 * the intent is null, to AdminNoticeImageWorker.suppressNotice.
 */
package com.solriro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AdminNoticeDismissReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        AdminNoticeImageWorker.suppressNotice(
                context, intent == null ? "" : intent.getStringExtra("notification_id"));
    }
}
