/*
 * Routes taps on the support screen to ContactUsActivity. The integer kind fixed at construction
 * picks the branch. Most branches call one activity method, or show a loading dialog and hand a
 * ContactUsTask2 to the activity's background executor. Kind 1 checks the new-ticket form, kind 2
 * opens the system image picker for reply screenshots, and kind 3 adds the reply to the shared
 * pending-message map as a SENDING message before SupportTask sends it. The listener keeps no
 * state of its own; everything it reads and writes lives on the activity or in that static map.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solriro.app.ContactUsActivity;

import tasks.SupportTask;

import text.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The same class backs many buttons on the screen, so behaviour comes from kind, not from the view
 * that was clicked.
 */
public final class ContactUsClickListener implements View.OnClickListener {

    public final ContactUsActivity activity;

    /**
     * Kinds 0 to 23 have branches, and any other value falls to default. Several kinds do the same
     * thing: 5, 8, 17, 22 and default open notifications; 10 and 11 reset the ticket list; 12 and
     * 21 close or step back; 19 and 20 show the ticket info dialog.
     */
    public final int kind;

    public ContactUsClickListener(ContactUsActivity activity, int kind) {

        this.kind = kind;

        this.activity = activity;

    }

    @Override
    public final void onClick(View v) {

        ContactUsActivity activity = this.activity;

        switch(this.kind) {

            // Kind 16 runs the same loader but first calls readInputs.
            case 0:

                activity.showLoadingDialog("Loading recent transactions...");

                activity.backgroundExecutor.execute(new ContactUsTask2(activity, 5));

                return;

            case 1:

                // All three values are stored on the activity before the checks, so they are kept
                // even when a check fails and the user is told what to fix.
                activity.relatedRequestId = TextHelper.readText(activity.relatedRequestInput);

                activity.subjectText = TextHelper.readText(activity.subjectInput);

                activity.messageText = TextHelper.readText(activity.messageInput);

                // The subject must be non-empty and the message at least 4 characters long. For
                // example, "help" (4) passes and "hi" (2) shows the describe prompt.
                if(activity.subjectText.isEmpty()) {

                    activity.showMessage("Please enter a subject.");

                } else if(activity.messageText.length() < 4) {

                    activity.showMessage("Please describe your issue.");

                } else {

                    activity.showAttachmentStep();

                }

                return;

            case 2: {

                // If the ticket is no longer active, the reply state and this ticket's pending
                // messages are discarded, and a notice is shown instead of the picker.
                if(!activity.isActiveTicket()) {

                    activity.resetReplyState();

                    activity.clearPendingFor(activity.activeTicketId);

                    activity.rerenderTicket(false);

                    activity.showMessage(activity.closedNotice());

                } else if(activity.replyScreenshots.size() >= 3) {

                    activity.showMessage("You can attach up to 3 screenshots.");

                } else {

                    EditText input = activity.replyInput;

                    if(input != null) {

                        // The typed text is copied into replyDraft, and pickingFiles is set to
                        // true, before the picker is launched.
                        activity.replyDraft = input.getText().toString();

                    }

                    activity.pickingFiles = true;

                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");

                    intent.addCategory("android.intent.category.OPENABLE");

                    intent.setType("image/*");

                    intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);

                    activity.attachmentPicker.launch(intent);

                }

                return;

            }

            case 3: {

                ArrayList screenshots = activity.replyScreenshots;

                // While replyInFlight is true, repeated taps return at once. A null replyInput
                // means there is no reply bar to read from.
                if(activity.replyInFlight || activity.replyInput == null) {

                    return;

                }

                if(!activity.isActiveTicket()) {

                    activity.resetReplyState();

                    activity.clearPendingFor(activity.activeTicketId);

                    activity.rerenderTicket(false);

                    activity.showMessage(activity.closedNotice());

                    return;

                }

                String text = TextHelper.readText(activity.replyInput);

                // A copy is taken because screenshots is cleared further down, while this list
                // must stay intact for pendingAttachments and SupportTask.
                ArrayList attachments = new ArrayList<>(screenshots);

                String replyTo = activity.replyToMessageId;

                JSONObject replyPreview = activity.replyToMessage;

                // A reply needs text, at least one screenshot, or both.
                if(text.isEmpty() && attachments.isEmpty()) {

                    activity.showMessage("Please write a reply or attach a screenshot.");

                    return;

                }

                String ticketId = activity.activeTicketId;

                // A non-empty pendingReplyKey is reused, so a retried send finds and updates its
                // earlier local message instead of adding a second one. Otherwise a fresh random
                // UUID becomes the idempotency key.
                String key = activity.pendingReplyKey.isEmpty() ? UUID.randomUUID().toString() : activity.pendingReplyKey;

                // This is set before anything is queued, so further taps stop at the in-flight
                // guard above.
                activity.replyInFlight = true;

                int attachmentCount = attachments.size();

                // Locally shown messages are kept per ticket until the server confirms them.
                HashMap pending = ContactUsActivity.pendingMessages;

                // The map is static and shared by every instance of the activity. The list for a
                // ticket is created on that ticket's first pending reply.
                ArrayList messages = (ArrayList) pending.get(ticketId);

                if(messages == null) {

                    messages = new ArrayList<>();

                    pending.put(ticketId, messages);

                }

                int count = messages.size();

                JSONObject message = null;

                // A linear search by idempotency_key. A match means this send repeats an earlier
                // key, so that same JSON object is updated in place.
                for(int index = 0; index < count; index++) {

                    JSONObject candidate = (JSONObject) messages.get(index);

                    if(key.equals(ContactUsActivity.optTrimmedString(candidate, "idempotency_key", ""))) {

                        message = candidate;

                        break;

                    }

                }

                try {

                    // A new message gets a message_id of "local_" plus the key (key "abc" gives
                    // "local_abc") and a created_at in whole seconds since the epoch.
                    if(message == null) {

                        message = new JSONObject();

                        message.put("message_id", new StringBuilder().append("local_").append(key).toString());

                        message.put("ticket_id", ticketId);

                        message.put("sender_type", "USER");

                        message.put("source", "ANDROID");

                        message.put("created_at", System.currentTimeMillis() / 1000L);

                        message.put("idempotency_key", key);

                        messages.add(message);

                    }

                    // These fields are written on both new and reused messages, so a retry shows
                    // the latest text and attachment count and is set back to SENDING.
                    message.put("message", text);

                    message.put("local_attachment_count", attachmentCount);

                    message.put("local_state", "SENDING");

                    // The reply reference is added only when replyTo is non-empty, and the preview
                    // only when one is present.
                    if(replyTo != null && !replyTo.isEmpty()) {

                        message.put("reply_to_message_id", replyTo);

                        if(replyPreview != null) {

                            message.put("reply_preview", replyPreview);

                        }

                    }

                } catch (Exception ignored) {

                }

                // The attachment copy is filed under the same key as the local message.
                activity.pendingAttachments.put(key, attachments);

                // The composer is emptied and pendingReplyKey cleared, so the next reply starts
                // blank and draws a new key.
                activity.replyDraft = "";

                activity.replyToMessageId = "";

                activity.replyToMessage = null;

                activity.pendingReplyKey = "";

                screenshots.clear();

                if(activity.replyInput != null) {

                    activity.replyInput.setText("");

                }

                activity.renderReplyBar();

                activity.rerenderTicket(true);

                // The background task receives the same text, ticket id, key, reply target and
                // attachment copy that were recorded locally.
                activity.backgroundExecutor.execute(new SupportTask(activity, text, ticketId, key, replyTo, attachments, 2));

                return;

            }

            case 4: {

                activity.clearBanner();

                // The scroll target is reset to -1 before ContactUsTask2 kind 6 is posted. Posting
                // to the scroll view queues the task on the view's message queue, to run after
                // this click has been handled.
                activity.messageScrollTarget = -1;

                View scroll = activity.bodyScroll;

                if(scroll != null) {

                    scroll.post(new ContactUsTask2(activity, 6));

                }

                return;

            }

            case 5:

                activity.openNotifications();

                return;

            case 6:

                activity.openAttachmentPicker();

                return;

            case 7:

                activity.showReviewStep();

                return;

            case 8:

                activity.openNotifications();

                return;

            case 9: {

                ArrayList tickets = activity.visibleTickets();

                int size = tickets.size();

                String openTicketId = "";

                // Open the first ticket that is neither closed nor resolved.
                for(int index = 0; index < size; index++) {

                    JSONObject ticket = (JSONObject) tickets.get(index);

                    // The status is upper-cased with the US locale, and hyphens and spaces become
                    // underscores. For example, "in-progress" becomes "IN_PROGRESS" and "closed"
                    // becomes "CLOSED". An empty status counts as open.
                    String status = ContactUsActivity.optTrimmedString(ticket, "status", "").toUpperCase(Locale.US).replace("-", "_").replace(" ", "_");

                    if(!"CLOSED".equals(status) && !"RESOLVED".equals(status)) {

                        openTicketId = ContactUsActivity.optTrimmedString(ticket, "ticket_id", "");

                        break;

                    }

                }

                // With no open ticket, a missing category list triggers a ticket reload and a
                // notice, which falls back to fixed text when categoriesNotice is empty. Otherwise
                // the category picker is shown.
                if(!openTicketId.isEmpty()) {

                    activity.openTicket(openTicketId);

                } else if(activity.supportCategories.length() == 0) {

                    activity.loadTickets(true);

                    activity.showMessage(activity.categoriesNotice.isEmpty() ? "Support categories are not available right now." : activity.categoriesNotice);

                } else {

                    activity.showCategories();

                }

                return;

            }

            case 10:

                activity.resetTicketList();

                return;

            case 11:

                activity.resetTicketList();

                return;

            case 12:

                // Screen state 0 closes the activity; any other state steps back one screen.
                if(activity.screenState == 0) {

                    activity.finish();

                } else {

                    activity.goBack();

                }

                return;

            case 13:

                // This cancels the quoted message: the reply target is cleared and the reply bar
                // redrawn.
                activity.replyToMessageId = "";

                activity.replyToMessage = null;

                activity.renderReplyBar();

                return;

            case 14:

                activity.scrollToMessage(activity.replyToMessageId, true);

                return;

            case 15:

                // submitInFlight stops repeated taps from starting a second chat-creation task.
                if(!activity.submitInFlight) {

                    activity.submitInFlight = true;

                    activity.showLoadingDialog("Creating chat, please wait...");

                    activity.backgroundExecutor.execute(new ContactUsTask2(activity, 11));

                }

                return;

            case 16:

                activity.readInputs();

                activity.showLoadingDialog("Loading recent transactions...");

                activity.backgroundExecutor.execute(new ContactUsTask2(activity, 5));

                return;

            case 17:

                activity.openNotifications();

                return;

            case 18:

                activity.goBack();

                return;

            case 19:

                activity.showTicketInfoDialog();

                return;

            case 20:

                activity.showTicketInfoDialog();

                return;

            case 21:

                if(activity.screenState == 0) {

                    activity.finish();

                } else {

                    activity.goBack();

                }

                return;

            case 22:

                activity.openNotifications();

                return;

            case 23:

                activity.readInputs();

                activity.openAttachmentPicker();

                return;

            default:

                activity.openNotifications();

        }

    }

}
