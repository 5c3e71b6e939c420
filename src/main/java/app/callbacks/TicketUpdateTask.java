/*
 * Applies a support-ticket API result to ContactUsActivity. Mode 0 finishes a ticket fetch: it
 * clears the in-flight flag, applies the returned data, then starts the next pending fetch or,
 * when none starts, schedules a poll. Other modes finish a reply. Success marks the reply SENT and
 * refreshes. A closed, resolved or not-open ticket resets the reply state and marks the cached
 * ticket closed. Any other failure marks the reply FAILED.
 */
package app.callbacks;

import com.solriro.app.ContactUsActivity;

import app.api.ApiResponse;

import org.json.JSONObject;

public final class TicketUpdateTask implements Runnable { public final ContactUsActivity activity;     public final ApiResponse response;     public final String ticketId;     public final String ticketStatus; public final int mode;
    /**
     * The in-flight flag is cleared on failure as well as success, before fetchPendingTicket is
     * called; a failed fetch applies nothing.
     */
    public TicketUpdateTask(ContactUsActivity activity, ApiResponse response, String ticketId, String ticketStatus, int mode) { this.mode = mode; this.activity = activity; this.response = response; this.ticketId = ticketId; this.ticketStatus = ticketStatus; }     @Override public void run() { switch (mode) { case 0:{activity.ticketRequestInFlight = false;
            if (response.success && response.data != null) {
                activity.applyTicketUpdate(ticketId, response.data, true, ticketStatus);
            }
            if (!activity.fetchPendingTicket()) activity.schedulePoll();
        } break; default: activity.replyInFlight = false;
            if (response.success) {
                ContactUsActivity.markPendingState(ticketId, ticketStatus, "SENT");
                // Screen state 5 showing this ticket rerenders and reloads it in place; otherwise
                // the ticket list is refreshed.
                if (activity.screenState == 5 && ticketId.equals(activity.activeTicketId)) {
                    activity.rerenderTicket(true);
                    activity.loadTicket(activity.activeTicketId, true, false);
                } else {
                    activity.refreshTickets();
                }
                break;
            }
            // A null code becomes empty, so it matches none of the terminal codes.
            String terminalCode = response.code == null ? "" : response.code;
            if ("SUPPORT_TICKET_CLOSED".equals(terminalCode)
                    || "SUPPORT_TICKET_RESOLVED".equals(terminalCode)
                    || "SUPPORT_TICKET_NOT_OPEN".equals(terminalCode)) {
                activity.resetReplyState();
                activity.clearPendingFor(ticketId);
                // Only SUPPORT_TICKET_RESOLVED marks the cached ticket RESOLVED; the other two
                // terminal codes mark it CLOSED. JSON errors while updating are ignored.
                JSONObject cachedTicket = (JSONObject) ContactUsActivity.ticketCache.get(ticketId);
                if (cachedTicket != null) {
                    JSONObject ticket = cachedTicket.optJSONObject("ticket");
                    if (ticket != null) {
                        try {
                            boolean resolved = "SUPPORT_TICKET_RESOLVED".equals(response.code);
                            ticket.put("status", resolved ? "RESOLVED" : "CLOSED");
                            ticket.put("status_label", resolved ? "Resolved" : "Closed");
                            cachedTicket.put("ticket", ticket);
                            ContactUsActivity.ticketCache.put(ticketId, cachedTicket);
                            // The open ticket object is replaced so the rerender below shows the
                            // new status.
                            if (ticketId.equals(activity.activeTicketId)) activity.activeTicket = ticket;
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (activity.screenState == 5 && ticketId.equals(activity.activeTicketId)) {
                    activity.rerenderTicket(false);
                }
                activity.showMessage(activity.errorMessage(response));
                break;
            }
            // Any other failure records the reply as FAILED in the pending state and rerenders the
            // open ticket.
            ContactUsActivity.markPendingState(ticketId, ticketStatus, "FAILED");
            activity.showMessage(activity.errorMessage(response));
            if (activity.screenState == 5 && ticketId.equals(activity.activeTicketId)) activity.rerenderTicket(true);        }}
}
