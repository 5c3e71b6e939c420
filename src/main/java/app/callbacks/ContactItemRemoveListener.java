/*
 * Removes one attached screenshot on the support screen and redraws the affected UI. Action 0
 * works on the reply's screenshots and redraws the reply bar. Any other action works on the
 * new-ticket screenshots: it saves the ticket draft first and then reopens the create-ticket
 * dialog.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;

import com.solriro.app.ContactUsActivity;

import java.util.ArrayList;

public final class ContactItemRemoveListener implements View.OnClickListener {
    public final int action;
    public final ContactUsActivity activity;
    public final int index;

    public ContactItemRemoveListener(ContactUsActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                ArrayList list = this.activity.replyScreenshots;
                EditText input = this.activity.replyInput;
                // Keep the typed reply so re-rendering the bar does not lose it
                if (input != null) {
                    this.activity.replyDraft = input.getText().toString();
                }
                // An out-of-range index, such as a listener left stale after an earlier removal
                // shifted the list, removes nothing, but the bar is still redrawn.
                if (this.index >= 0 && this.index < list.size()) {
                    list.remove(this.index);
                }
                this.activity.renderReplyBar();
                return;
            }
            default: {
                ArrayList list = this.activity.selectedScreenshots;
                // The draft is saved before the list changes and the dialog is rebuilt, so the
                // fields typed into the ticket form survive.
                this.activity.saveTicketDraft();
                // The same bounds check applies here: an invalid index leaves the list unchanged
                // and the dialog is still reopened.
                if (this.index >= 0 && this.index < list.size()) {
                    list.remove(this.index);
                }
                this.activity.showCreateTicketDialog();
            }
        }
    }
}
