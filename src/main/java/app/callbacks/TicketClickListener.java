/*
 * Acts on one support ticket id chosen at construction: mode 0 copies it to the clipboard as plain
 * text and confirms with a success dialog, and any other mode asks ContactUsActivity to open the
 * ticket.
 */
package app.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import app.core.DialogUi;

import com.solriro.app.ContactUsActivity;


public final class TicketClickListener implements View.OnClickListener {
    public final int mode;
    public final ContactUsActivity activity;
    public final String ticketId;

    public TicketClickListener(ContactUsActivity activity, String ticketId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.ticketId = ticketId;
    }

    @Override
    public final void onClick(View view) {
        String ticketId = this.ticketId;
        ContactUsActivity activity = this.activity;
        if (mode == 0) {
            // "clipboard" is the value of Context.CLIPBOARD_SERVICE, so this returns the system
            // ClipboardManager.
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
            // Without a clipboard service nothing is copied and no dialog appears.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Northwind Wallet", ticketId));
                DialogUi.showSuccessDialog(activity, "Copied", "Ticket ID copied.", null);
            }
        } else {
            // The ticket opens with a second argument of true.
            activity.openTicket(ticketId, true);
        }
    }
}
