/*
 * Submits a password change from the profile screen and hands the outcome back to the UI thread.
 * run builds a JSON body from the three entered passwords and posts it to user/change_password.php
 * through the activity's session store. It then passes the response, with the dialogs, message
 * view, button and fields, to a PasswordPinUpdateTask of kind 0. run waits on postJson and touches
 * no view itself, so every view change goes through runOnUiThread.
 */
package app.callbacks;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.ProfileActivity;

import app.api.ApiResponse;

import org.json.JSONObject;

public final class PasswordChangeTask implements Runnable
{
    public final ProfileActivity activity;

    public final Dialog progressDialog;

    public final String currentPassword;

    public final String newPassword;

    public final String confirmPassword;

    public final Dialog dialog;

    public final TextView messageView;

    public final Button submitButton;

    public final EditText currentField;

    public final EditText newField;

    public final EditText confirmField;

    /**
     * The three passwords come before the two dialogs here, unlike the order of the fields.
     */
    public PasswordChangeTask(final ProfileActivity activity,
                              final String currentPassword,
                              final String newPassword,
                              final String confirmPassword,
                              final Dialog progressDialog,
                              final Dialog dialog,
                              final TextView messageView,
                              final Button submitButton,
                              final EditText currentField,
                              final EditText newField,
                              final EditText confirmField)
    {
        this.activity = activity;
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
        this.progressDialog = progressDialog;
        this.dialog = dialog;
        this.messageView = messageView;
        this.submitButton = submitButton;
        this.currentField = currentField;
        this.newField = newField;
        this.confirmField = confirmField;
    }

    @Override
    public void run()
    {
        final ProfileActivity owner = activity;

        String current = currentPassword;

        String updated = newPassword;

        String confirmed = confirmPassword;

        Dialog progress = progressDialog;

        Dialog form = dialog;

        TextView message = messageView;

        Button submit = submitButton;

        EditText currentInput = currentField;

        EditText newInput = newField;

        EditText confirmInput = confirmField;

        UserProfile simpleCache = ProfileActivity.cachedProfile;

        try
        {
            JSONObject body = new JSONObject();

            body.put("current_password", current);

            body.put("new_password", updated);

            body.put("confirm_password", confirmed);

            // continue_session is always sent as true, whatever the inputs.
            body.put("continue_session", true);

            final ApiResponse response = activity.sessionStore.postJson("user/change_password.php", body, 15000);

            // The response is passed on unexamined; judging success or failure is left to the
            // posted task.
            activity.runOnUiThread(new PasswordPinUpdateTask(owner, response, progress, form, message, submit, currentInput, newInput, confirmInput, 0));

            return;
        }
        catch(Exception e)
        {
            // Any exception, whether from building the body or from the request, posts a
            // ProfileRetryTask instead of the update task.
            activity.runOnUiThread(new ProfileRetryTask(owner, form, progress, submit, currentInput, newInput, confirmInput, message, 0));

            return;
        }
    }
}
