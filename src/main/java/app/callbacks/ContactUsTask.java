/*
 * Runs one of three jobs, picked by mode, against a ContactUsActivity. Mode 0 fetches a support
 * ticket's details with an authenticated request and hands either the response or a failure back
 * through runOnUiThread. Mode 1 scrolls to the message matching the trimmed text, and any other
 * mode scrolls using the text as given.
 */
package app.callbacks;

import android.net.Uri;

import androidx.emoji2.text.UiThreadTask;

import app.api.ApiResponse;

import com.solriro.app.ContactUsActivity;


public final class ContactUsTask
implements Runnable {
    public final int mode;
    public final ContactUsActivity activity;
    public final String text;

    public ContactUsTask(ContactUsActivity contactUsActivity, String string2, int n) {
        this.mode = n;
        this.activity = contactUsActivity;
        this.text = string2;
    }

    @Override
    public final void run() {
        int n = this.mode;
        String string2 = this.text;
        ContactUsActivity contactUsActivity = this.activity;
        switch (n) {
            case 0: {
                try {
                    // Uri.encode escapes the ticket id so that characters such as & or spaces
                    // cannot break the query string.
                    ApiResponse apiResponse = contactUsActivity.apiClient.getAuthenticated("support/details.php?ticket_id=" + Uri.encode(string2));
                    contactUsActivity.runOnUiThread(new UiThreadTask(contactUsActivity, apiResponse, string2, 18));
                }
                catch (Exception exception) {
                    // Any exception, whether from the request or from posting the result, posts
                    // this failure task instead, still carrying the ticket id.
                    contactUsActivity.runOnUiThread(new app.messaging.ActivityTask(3, contactUsActivity, string2, false));
                }
                break;
            }
            case 1: {
                contactUsActivity.scrollToMessage(string2.trim(), false);
                break;
            }
            default: {
                contactUsActivity.scrollToMessage(string2, false);
            }
        }
    }
}
