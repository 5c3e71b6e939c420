/*
 * Runs one of three ContactUsActivity jobs picked by kind. Kind 0 applies the open ticket from
 * SupportTicketCache, or calls fetchPendingTicket when nothing is cached. Kind 1 requests the
 * ticket details from the API and posts a TicketUpdateTask to the UI thread, or a ContactUsTask2
 * on any exception. Any other kind records a failed reply and reports it.
 */
package app.callbacks;

import android.net.Uri;

import app.api.ApiResponse;

import com.solriro.app.ContactUsActivity;

import org.json.JSONObject;

public final class TicketTask implements Runnable {
    public final int kind;
    public final ContactUsActivity activity;
    public final String ticketId;
    public final String message;

    public TicketTask(ContactUsActivity activity, String ticketId, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.ticketId = ticketId;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String pendingMessage = this.message;
                String openTicketId = this.ticketId;
                ContactUsActivity screen = this.activity;
                // Acts only while this ticket is still the active one and screenState equals 5;
                // otherwise the task does nothing.
                if (openTicketId.equals(screen.activeTicketId) && screen.screenState == 5) {
                    JSONObject cachedTicket = SupportTicketCache.getCachedTicket(screen, openTicketId);
                    if (cachedTicket != null) {
                        // The pending-open markers are reset only when they refer to this ticket,
                        // so a pending request for another ticket is kept.
                        if (openTicketId.equals(screen.pendingOpenTicketId)) {
                            screen.pendingOpenTicketId = "";
                            screen.pendingOpenMessageId = "";
                        }

                        screen.applyTicketUpdate(openTicketId, cachedTicket, true, pendingMessage);
                        // Polling is scheduled only on the cached path, after the ticket update is
                        // applied; the fetch path does not call it.
                        screen.schedulePoll();
                    } else {
                        screen.fetchPendingTicket();
                    }
                }
                break;
            case 1:
                ContactUsActivity detailsScreen = this.activity;
                String detailsTicketId = this.ticketId;
                String detailsMessage = this.message;

                try {
                    StringBuilder path = new StringBuilder();
                    // Uri.encode percent-escapes the ticket id, so characters such as & or spaces
                    // cannot alter the query string.
                    ApiResponse response = detailsScreen.apiClient.get(path.append("support/details.php?ticket_id=").append(Uri.encode(detailsTicketId)).toString());
                    detailsScreen.runOnUiThread(new TicketUpdateTask(detailsScreen, response, detailsTicketId, detailsMessage, 0));
                } catch (Exception e) {
                    detailsScreen.runOnUiThread(new ContactUsTask2(detailsScreen, 7));
                }
                break;
            default:
                // The in-flight flag is cleared and this ticket and message are marked FAILED
                // before the notice. The ticket is re-rendered only if it is still active on
                // screen state 5.
                this.activity.replyInFlight = false;
                ContactUsActivity.markPendingState(this.ticketId, this.message, "FAILED");
                this.activity.showMessage("Reply could not be sent.");
                if (this.activity.screenState == 5 && this.ticketId.equals(this.activity.activeTicketId)) {
                    this.activity.rerenderTicket(true);
                }
        }

    }
}
