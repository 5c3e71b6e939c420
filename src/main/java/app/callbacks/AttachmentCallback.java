/*
 * Serves ContactUsActivity in two roles. As a pull-to-refresh listener, it resets ticket paging
 * and reloads the list. As a file-picker result callback, it adds the picked screenshots. The
 * pickingFiles flag decides which list receives the images and which view is redrawn afterwards,
 * so it has to be set before the picker opens. pickingFiles is false after every result.
 */
package app.callbacks;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.solriro.app.ContactUsActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

public final class AttachmentCallback implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback {
    public final int kind;
    public final ContactUsActivity contactScreen;

    public AttachmentCallback(ContactUsActivity c, int kind) { this.kind = kind; this.contactScreen = c; }

    @Override
    public void onRefresh() {
        // The refresh starts again from the first page: pageSize returns to 20, more loading is
        // enabled, and the static lastTicketFetchMillis is zeroed for every ContactUsActivity
        // instance.
        contactScreen.pageSize = 20;
        contactScreen.canLoadMore = true;
        contactScreen.loadingMoreTickets = false;
        ContactUsActivity.lastTicketFetchMillis = 0L;
        contactScreen.refreshTickets();
    }

    @Override
    public void onActivityResult(final Object value) {
        final ActivityResult result = (ActivityResult) value;
        // A cancelled or empty pick only clears pickingFiles.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            contactScreen.pickingFiles = false;
            return;
        }
        // When pickingFiles is true the pick came from the reply bar and goes to replyScreenshots;
        // otherwise it joins selectedScreenshots for a new ticket.
        final ArrayList<Uri> target = contactScreen.pickingFiles ? contactScreen.replyScreenshots : contactScreen.selectedScreenshots;
        // At most three screenshots are kept
        if (result.getData().getClipData() != null) {
            // The loop stops as soon as the target holds 3. With 2 already present and 4 picked,
            // only the first picked item is offered to addScreenshot.
            for (int i = 0; i < result.getData().getClipData().getItemCount() && target.size() < 3; ++i) {
                contactScreen.addScreenshot(result.getData().getClipData().getItemAt(i).getUri(), target);
            }
        } else if (result.getData().getData() != null && target.size() < 3) {
            contactScreen.addScreenshot(result.getData().getData(), target);
        }
        if (contactScreen.pickingFiles) {
            contactScreen.pickingFiles = false;
            contactScreen.renderReplyBar();
            return;
        }
        // screenState 1 reopens the create-ticket dialog; any other state shows the attachment
        // step.
        if (contactScreen.screenState == 1) {
            contactScreen.showCreateTicketDialog();
        } else {
            contactScreen.showAttachmentStep();
        }
    }
}
