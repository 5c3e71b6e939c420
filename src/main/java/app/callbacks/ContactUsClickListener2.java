/*
 * Handles taps on support-ticket rows and on failed reply messages for ContactUsActivity. Kind 0
 * opens the ticket named by the row's ticket_id. Any other kind retries a pending reply: it finds
 * the queued message with the same idempotency key in the active ticket's pending list and marks
 * it SENDING. It then redraws and hands the message, parent id and a copy of its attachments to a
 * SupportTask on the activity's background executor. If the ticket is no longer active, its
 * pending state is dropped and a closed notice is shown instead.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.ContactUsActivity;

import tasks.SupportTask;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ContactUsClickListener2 implements View.OnClickListener {
    /**
     * 0 opens a ticket; any other value retries a pending reply.
     */
    public final int kind;
    public final ContactUsActivity activity;
    public final JSONObject item;

    public ContactUsClickListener2(ContactUsActivity contactUsActivity, JSONObject jSONObject, int i) {
        this.kind = i;
        this.activity = contactUsActivity;
        this.item = jSONObject;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                // A missing ticket_id yields "", which is passed to openTicket unchanged.
                String ticketId = ContactUsActivity.optTrimmedString(this.item, "ticket_id", "");
                this.activity.openTicket(ticketId);
                return;
            }
            default: {
                String retryKey = ContactUsActivity.optTrimmedString(this.item, "idempotency_key", "");
                ContactUsActivity contactUsActivity = this.activity;
                int i = 0;
                // Retries are ignored while another reply is in flight or when the row has no
                // idempotency key, so repeated taps cannot start overlapping sends.
                if (!contactUsActivity.replyInFlight && retryKey != null && !retryKey.isEmpty()) {
                    if (contactUsActivity.isActiveTicket()) {
                        ArrayList arrayList = (ArrayList) ContactUsActivity.pendingMessages.get(contactUsActivity.activeTicketId);
                        if (arrayList != null) {
                            int size = arrayList.size();
                            JSONObject message2;
                            // Find the pending message with the same idempotency key; stop if none matches.
                            do {
                                if (i >= size) {
                                    return;
                                }
                                message2 = (JSONObject) arrayList.get(i);
                                i++;
                            } while (!retryKey.equals(ContactUsActivity.optTrimmedString(message2, "idempotency_key", "")));
                            String message = ContactUsActivity.optTrimmedString(message2, "message", "");
                            String parentId = ContactUsActivity.optTrimmedString(message2, "reply_to_message_id", "");
                            // Attachments are keyed by idempotency key rather than by ticket; when
                            // none are stored the reply is sent with an empty list.
                            ArrayList attachments = (ArrayList) contactUsActivity.pendingAttachments.get(retryKey);
                            // Set before the task is submitted, so a second tap during the send
                            // hits the replyInFlight guard above.
                            contactUsActivity.replyInFlight = true;
                            ContactUsActivity.markPendingState(contactUsActivity.activeTicketId, retryKey, "SENDING");
                            contactUsActivity.rerenderTicket(true);
                            String ticketId = contactUsActivity.activeTicketId;
                            ArrayList arrayList2;
                            if (attachments == null) {
                                arrayList2 = new ArrayList();
                            } else {
                                // new ArrayList copies the stored list, so later changes to
                                // pendingAttachments do not alter what this task sends.
                                arrayList2 = new ArrayList(attachments);
                            }
                            contactUsActivity.backgroundExecutor.execute(new SupportTask(contactUsActivity, message, ticketId, retryKey, parentId, arrayList2, 2));
                        }
                        return;
                    }
                    // The active ticket is gone: reply state and this ticket's queued messages are
                    // cleared before the redraw, then the user is told it is closed.
                    contactUsActivity.resetReplyState();
                    contactUsActivity.clearPendingFor(contactUsActivity.activeTicketId);
                    contactUsActivity.rerenderTicket(false);
                    contactUsActivity.showMessage(contactUsActivity.closedNotice());
                    return;
                }
                return;
            }
        }
    }
}
