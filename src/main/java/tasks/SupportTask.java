package tasks;

import android.net.Uri;

import app.api.ApiResponse;
import app.api.UploadPart;
import app.callbacks.TicketTask;
import app.callbacks.TicketUpdateTask;

import com.solriro.app.ContactUsActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends one support reply off the UI thread (kind 2, the only kind the ticket chat builds). The
 * idempotency key travels with the request and with both results, so a resend of the same local
 * message is recognised by the server and the result marks the right local message.
 */
public final class SupportTask implements Runnable {
    public final ContactUsActivity activity;
    public final String text;
    public final String ticketId;
    public final String idempotencyKey;
    public final String replyTo;
    public final ArrayList<Uri> attachments;
    public final int kind;

    public SupportTask(ContactUsActivity activity, String text, String ticketId, String idempotencyKey,
                       String replyTo, ArrayList<Uri> attachments, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.ticketId = ticketId;
        this.idempotencyKey = idempotencyKey;
        this.replyTo = replyTo;
        this.attachments = attachments;
    }

    @Override
    public final void run() {
        ContactUsActivity activity = this.activity;
        try {
            JSONObject request = new JSONObject();
            request.put("ticket_id", this.ticketId);
            request.put("message", this.text);
            request.put("idempotency_key", this.idempotencyKey);
            // An empty reply target is sent as "", like related_request_id on create.
            request.put("reply_to_message_id", this.replyTo == null ? "" : this.replyTo);
            ApiResponse response;
            if (this.attachments == null || this.attachments.isEmpty()) {
                response = activity.apiClient.postJson("support/reply.php", request, 60000);
            } else {
                // Same part layout as a new ticket's screenshots (ContactUsActivity.screenshotParts).
                ArrayList<UploadPart> parts = new ArrayList<>();
                for (int i = 0; i < this.attachments.size(); i++) {
                    Uri uri = this.attachments.get(i);
                    String type = activity.getContentResolver().getType(uri);
                    parts.add(new UploadPart("screenshots[]", uri, type == null ? "image/jpeg" : type, "screenshot_" + (i + 1) + ".jpg"));
                }
                response = activity.apiClient.postWithFiles("support/reply.php", request, parts, 60000);
            }
            // Mode 1 marks the local message SENT or FAILED, or closes the ticket on the
            // SUPPORT_TICKET_CLOSED / RESOLVED / NOT_OPEN codes.
            activity.runOnUiThread(new TicketUpdateTask(activity, response, this.ticketId, this.idempotencyKey, 1));
        } catch (Exception exception) {
            // No answer at all: the local message is kept and marked FAILED for a retry tap.
            activity.runOnUiThread(new TicketTask(activity, this.ticketId, this.idempotencyKey, 2));
        }
    }
}
