package ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import app.api.ApiResponse;
import app.api.UploadPart;
import app.core.ApiErrorHandler;
import app.core.DialogUi;

import callbacks.ColorClickListener;

import com.solriro.app.znews.ZNewsCreatePostActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import text.TextHelper;

/**
 * The ZNews editor's buttons by kind: 0 add or replace the image, 1 publish (or save an edit),
 * 2 back, 3 bold the selected text.
 */
public final class ViewClickListener implements View.OnClickListener {
    /** Uploads can be several MiB on a slow network, so the read timeout is generous. */
    private static final int PUBLISH_TIMEOUT_MS = 60000;

    public final ZNewsCreatePostActivity activity;
    public final int kind;

    public ViewClickListener(ZNewsCreatePostActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                activity.pickImageLauncher.launch("image/*");
                return;
            case 1:
                publish();
                return;
            case 2:
                // No back callback is registered on this screen, so this simply closes it, the same
                // as the system back gesture.
                activity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case 3:
                toggleBold();
                return;
            default:
        }
    }

    /**
     * Bolds the selection, or takes bold off when all of it is bold already. Bold is rebuilt from
     * a per-character map, so ranges never overlap and neighbours merge into one range.
     */
    private void toggleBold() {
        Editable text = activity.bodyField.getText();
        int selectionStart = activity.bodyField.getSelectionStart();
        int selectionEnd = activity.bodyField.getSelectionEnd();
        int start = Math.max(0, Math.min(selectionStart, selectionEnd));
        int end = Math.min(text.length(), Math.max(selectionStart, selectionEnd));
        if (end <= start) {
            activity.statusText.setText("Select some text in the post first, then tap B.");
            return;
        }
        int length = text.length();
        boolean[] bold = new boolean[length];
        for (StyleSpan span : text.getSpans(0, length, StyleSpan.class)) {
            if (span.getStyle() != Typeface.BOLD) {
                continue;
            }
            for (int index = Math.max(0, text.getSpanStart(span)); index < Math.min(length, text.getSpanEnd(span)); index++) {
                bold[index] = true;
            }
            text.removeSpan(span);
        }
        boolean allBold = true;
        for (int index = start; index < end; index++) {
            allBold &= bold[index];
        }
        Arrays.fill(bold, start, end, !allBold);
        int runStart = 0;
        while (runStart < length) {
            int runEnd = runStart + 1;
            while (runEnd < length && bold[runEnd] == bold[runStart]) {
                runEnd++;
            }
            if (bold[runStart]) {
                text.setSpan(new StyleSpan(Typeface.BOLD), runStart, runEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            runStart = runEnd;
        }
        activity.statusText.setText("");
    }

    /**
     * Gathers the form on the UI thread, then sends it as one multipart request on the I/O
     * executor: znews/create.php for a new post, znews/update.php when the screen was opened with a
     * post id. The image is sent only when a new one was picked; otherwise remove_image says
     * whether the current one goes.
     */
    private void publish() {
        String title = TextHelper.readText(activity.titleField).trim();
        if (title.isEmpty()) {
            activity.titleField.setError("Add a title");
            activity.titleField.requestFocus();
            activity.statusText.setText("Add a title before publishing.");
            return;
        }
        // Position 0 is the spinner's prompt: no category is sent then.
        int categoryPosition = activity.categorySpinner.getSelectedItemPosition();
        String category = categoryPosition >= 1 && categoryPosition <= 7 ? PostOptions.categoryKeys[categoryPosition - 1] : "";
        String deviceType = "";
        JSONArray specs = new JSONArray();
        if (PostOptions.usesDeviceSpecs(category)) {
            specs = activity.buildSpecsJson();
            // An old post saved before device types existed keeps having none, unless the author
            // now fills in specifications; otherwise saving it untouched would label it with the
            // spinner's first type.
            if (!(activity.isLegacyPost && specs.length() == 0)) {
                int typePosition = Math.max(0, activity.deviceTypeSpinner.getSelectedItemPosition());
                deviceType = PostOptions.deviceTypeKeys[Math.min(typePosition, PostOptions.deviceTypeKeys.length - 1)];
            }
        }
        Editable body = activity.bodyField.getText();
        // The body is sent as typed (not trimmed), so the range offsets stay valid.
        String postText = String.valueOf(body);
        JSONArray formattingRuns = colorRuns(body);
        JSONArray boldRanges = boldRanges(body);
        final Uri newImage = activity.imageUri;
        boolean removeImage = newImage == null && activity.removeImageCheckBox.isChecked();
        final boolean editing = !activity.postId.isEmpty();

        final JSONObject payload = new JSONObject();
        try {
            if (editing) {
                payload.put("post_id", activity.postId);
                // Lets the server refuse a save over a newer version of the post.
                payload.put("updated_at", activity.updatedAt);
                if (newImage == null && !removeImage && !activity.mediaId.isEmpty()) {
                    payload.put("media_id", activity.mediaId);
                }
            }
            payload.put("post_title", title);
            payload.put("post_text", postText);
            payload.put("formatting_runs", formattingRuns.toString());
            payload.put("bold_ranges", boldRanges.toString());
            payload.put("category", category);
            payload.put("device_type", deviceType);
            payload.put("device_specs", specs.toString());
            payload.put("remove_image", removeImage);
        } catch (Exception ignored) {
            // put only fails for non-finite numbers, and none are sent.
        }

        activity.titleField.setError(null);
        activity.setBusy(editing ? "Saving changes..." : "Publishing...", true);
        final String endpoint = editing ? "znews/update.php" : "znews/create.php";
        activity.ioExecutor.execute(() -> {
            ApiResponse response = null;
            String failure = null;
            try {
                ArrayList<UploadPart> parts = new ArrayList<>();
                if (newImage != null) {
                    ContentResolver resolver = activity.getContentResolver();
                    String type = resolver.getType(newImage);
                    if (type == null || type.trim().isEmpty()) {
                        type = "image/jpeg";
                    }
                    parts.add(new UploadPart("image", newImage, type, displayName(resolver, newImage)));
                }
                response = activity.apiClient.postMultipart(endpoint, payload, parts, PUBLISH_TIMEOUT_MS);
            } catch (Exception e) {
                failure = newImage != null && e instanceof SecurityException
                        ? "The selected image can no longer be read. Please choose it again."
                        : "Network error. Check your connection and try again.";
            }
            final ApiResponse result = response;
            final String networkFailure = failure;
            activity.runOnUiThread(() -> showResult(result, networkFailure, editing));
        });
    }

    private void showResult(ApiResponse response, String networkFailure, boolean editing) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (response == null) {
            activity.setBusy("", false);
            activity.statusText.setText(networkFailure);
            showDialog("Could not publish", networkFailure, null);
            return;
        }
        if (ApiErrorHandler.isGlobalError(response)) {
            ApiErrorHandler.handle(activity, activity.apiClient.session, response);
            return;
        }
        if (!response.success) {
            String message = response.message == null || response.message.trim().isEmpty()
                    ? "Your post could not be saved. Please try again."
                    : response.message.trim();
            activity.setBusy("", false);
            activity.statusText.setText(message);
            showDialog(editing ? "Could not save changes" : "Could not publish", message, null);
            return;
        }
        JSONObject data = response.data == null ? new JSONObject() : response.data;
        String status = data.optString("status", "").trim().toUpperCase(Locale.ROOT);
        boolean underReview = data.optBoolean("review_required", false)
                || status.contains("REVIEW") || status.contains("PENDING");
        String postId = data.optString("post_id", activity.postId).trim();
        String message = underReview
                ? "Your post was saved. Its image is being checked and the post appears once the safety review is done."
                : editing ? "Your changes are live." : "Your post is live.";
        activity.statusText.setText(message);
        Intent result = new Intent();
        result.putExtra("znews_post_id", postId);
        result.putExtra("znews_post_status", status);
        activity.setResult(Activity.RESULT_OK, result);
        // The form stays locked: the only way on is the dialog's button, which closes the screen.
        showDialog(editing ? "Changes saved" : "Post published", message, activity::finish);
    }

    /** The dialog is kept on the screen so onDestroy can dismiss it. */
    private void showDialog(String title, String message, Runnable onOk) {
        DialogUi.dismissDialog(activity.dialog);
        activity.dialog = DialogUi.createActionDialog(activity, title, message, "OK", true, onOk);
    }

    /** formatting_runs: [{start, end, color}] in text order, from the colour swatches' spans. */
    private static JSONArray colorRuns(Editable text) {
        JSONArray runs = new JSONArray();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        Arrays.sort(spans, (first, second) -> Integer.compare(text.getSpanStart(first), text.getSpanStart(second)));
        for (ForegroundColorSpan span : spans) {
            String key = ColorClickListener.keyFor(span.getForegroundColor());
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (key == null || start < 0 || end <= start) {
                continue;
            }
            try {
                runs.put(new JSONObject().put("start", start).put("end", end).put("color", key));
            } catch (Exception ignored) {
            }
        }
        return runs;
    }

    /** bold_ranges: [{start, end}] in text order. */
    private static JSONArray boldRanges(Editable text) {
        JSONArray ranges = new JSONArray();
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        Arrays.sort(spans, (first, second) -> Integer.compare(text.getSpanStart(first), text.getSpanStart(second)));
        for (StyleSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (span.getStyle() != Typeface.BOLD || start < 0 || end <= start) {
                continue;
            }
            try {
                ranges.put(new JSONObject().put("start", start).put("end", end));
            } catch (Exception ignored) {
            }
        }
        return ranges;
    }

    /** The picked file's name, so the server keeps its extension; a generic name otherwise. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    return name.trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "znews_image.jpg";
    }
}
