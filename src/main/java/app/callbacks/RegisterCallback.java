/*
 * Handles asynchronous results for RegisterActivity's identity steps: camera, crop, permission and
 * picker results for the selfie and the document, a string callback, and text recognition success
 * or failure. The kind given at construction picks the branch in onActivityResult, while onResult,
 * onSuccess and onFailure ignore it. Results form a chain: a capture result launches the crop
 * screen, and the crop result is decoded, compressed and stored on the activity. For documents,
 * scanDocumentText is then called, and the recognition success path parses a name, a date of birth
 * and a document number into the form. The class holds no state apart from the activity and kind.
 */
package app.callbacks;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.R;
import com.solriro.app.RegisterActivity;
import com.solriro.app.RegisterCropActivity;

import app.core.PermissionUtils2;
import app.core.UriUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.mlkit.vision.text.Text;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegisterCallback implements ActivityResultCallback, ResultCallback2, OnSuccessListener, OnFailureListener {
    public final RegisterActivity activity;
    /**
     * Selects the onActivityResult branch: 0 selfie camera, 1 selfie crop, 5 camera permission, 6
     * document photo saved flag, 7 picked document Uri, and any other value the document crop
     * result.
     */
    public final int kind;

    public RegisterCallback(RegisterActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onResult(String value) {
        RegisterActivity activity = this.activity;
        // The pending flag is cleared before validation, so an invalid value still ends the
        // request; only a value that passes isValidResult reaches applyResult.
        activity.requestPending = false;
        if (RegisterActivity.isValidResult(value)) {
            activity.applyResult(value);
        }
    }

    @Override
    public void onActivityResult(Object result) {
        RegisterActivity activity = this.activity;
        switch (kind) {
            case 0: {
                ActivityResult activityResult = (ActivityResult)result;
                // A cancelled capture and a missing selfieCameraUri are both handled as
                // cancellation.
                if (activityResult.getResultCode() != Activity.RESULT_OK || activity.selfieCameraUri == null) {
                    activity.onSelfieCancelled();
                    return;
                }
                Uri cameraUri = activity.selfieCameraUri;
                // The camera Uri is cleared before the crop is launched, so a second result for
                // the same capture falls into the cancel branch above. The crop screen gets read
                // access through the grant flag, plus the SELFIE mode extra.
                activity.selfieCameraUri = null;
                try {
                    Intent intent = new Intent(activity, RegisterCropActivity.class);
                    intent.setData(cameraUri);
                    intent.putExtra("crop_mode", "SELFIE");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.selfieLauncher.launch(intent);
                    return;
                } catch (Exception e) {
                    activity.showError("Could not open selfie crop screen. Please try again.");
                    return;
                }
            }
            case 1: {
                ActivityResult activityResult = (ActivityResult)result;
                if (activityResult.getResultCode() != Activity.RESULT_OK || activityResult.getData() == null) {
                    activity.onSelfieCancelled();
                    return;
                }
                Intent data = activityResult.getData();
                // The crop screen returns its file as the output_uri string extra. A missing or
                // blank value is handled as cancellation.
                String cropUriText = data.getStringExtra("output_uri");
                if (cropUriText == null || cropUriText.trim().isEmpty()) {
                    activity.onSelfieCancelled();
                    return;
                }
                Uri croppedUri = Uri.parse(cropUriText);
                try {
                    // Decoding and compression run before any field changes, so an exception in
                    // either leaves the previous selfie in place and only shows the retake error.
                    Bitmap bitmap = activity.decodeScaledBitmap(croppedUri, 3200);
                    Uri uploadUri = activity.compressToFile(bitmap, "selfie_upload", 1280, 720);
                    Uri oldUpload = activity.selfieUri;
                    Bitmap oldBitmap = activity.selfieBitmap;
                    // The new bitmap and Uri are installed first. Then the capture file, the
                    // cropped file and the previous upload are deleted, since only the compressed
                    // upload is kept, as selfieUri.
                    activity.selfieBitmap = bitmap;
                    activity.selfieUri = uploadUri;
                    activity.selfieUploaded = false;
                    UriUtils.deleteUri(activity, activity.selfieCaptureUri);
                    UriUtils.deleteUri(activity, croppedUri);
                    UriUtils.deleteUri(activity, oldUpload);
                    activity.selfieCaptureUri = null;
                    // The old bitmap is recycled only when it is a different object that is not
                    // yet recycled, so the bitmap now on show is never recycled.
                    if (oldBitmap != null && oldBitmap != bitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    // The preview loads from the compressed upload file, not from the cropped one.
                    activity.selfiePreviewImage.setImageURI(activity.selfieUri);
                    activity.retakeSelfieButton.setVisibility(View.GONE);
                    activity.updateSelfiePreview();
                    activity.selfieStatusText.setText("Selfie preview ready. Tap the preview to capture again if needed.");
                    activity.scrollToView(activity.submitButton);
                    return;
                } catch (Exception e) {
                    activity.showError("Could not save selfie. Please retake it.");
                    return;
                }
            }
            case 5: {
                Boolean granted = (Boolean)result;
                // If permission was granted, the document camera opens. A permanent denial sends
                // the user to Settings, because the system prompt will not appear again. Otherwise
                // a plain error is shown.
                if (Boolean.TRUE.equals(granted)) {
                    activity.openDocumentCamera();
                } else if (PermissionUtils2.isPermanentlyDenied(activity, Manifest.permission.CAMERA)) {
                    PermissionUtils2.showSettingsDialog(activity, "Camera permission needed", "Allow camera access in Settings to photograph your identity document.");
                } else {
                    activity.showError("Camera permission is required to photograph your document.");
                }
                return;
            }
            case 6: {
                Boolean saved = (Boolean)result;
                // Only a true saved flag with a documentCameraUri still set goes on to cropping.
                // That Uri is nulled first, so the cleanup below does not delete it.
                if (saved) {
                    Uri docUri = activity.documentCameraUri;
                    if (docUri != null) {
                        activity.documentCameraUri = null;
                        activity.startDocumentCrop(docUri);
                        return;
                    }
                }
                // On failure or a missing Uri, the partial capture file is deleted and the field
                // cleared before cancellation is reported.
                UriUtils.deleteUri(activity, activity.documentCameraUri);
                activity.documentCameraUri = null;
                activity.onDocumentCropCancelled();
                return;
            }
            case 7: {
                Uri uri = (Uri)result;
                // A null Uri means the picker was dismissed without a choice.
                if (uri == null) {
                    activity.onDocumentCropCancelled();
                } else {
                    activity.startDocumentCrop(uri);
                }
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult)result;
                if (activityResult.getResultCode() != Activity.RESULT_OK || activityResult.getData() == null) {
                    activity.onDocumentCropCancelled();
                    return;
                }
                Intent data = activityResult.getData();
                String cropUriText = data.getStringExtra("output_uri");
                if (cropUriText == null || cropUriText.trim().isEmpty()) {
                    activity.onDocumentCropCancelled();
                    return;
                }
                Uri croppedUri = Uri.parse(cropUriText);
                try {
                    // A document passes 2048 to decodeScaledBitmap and 1600 and 960 to
                    // compressToFile, where the selfie passes 3200, 1280 and 720.
                    Bitmap bitmap = activity.decodeScaledBitmap(croppedUri, 2048);
                    Uri uploadUri = activity.compressToFile(bitmap, "document_upload", 1600, 960);
                    // readUriFully runs on the new upload before any field changes. If it,
                    // decoding or compression throws, the previous document stays in place and
                    // only the status text reports the error.
                    activity.readUriFully(uploadUri);
                    
                    Uri oldFile = activity.documentFileUri;
                    Uri oldUpload = activity.documentUri;
                    Bitmap oldBitmap = activity.documentBitmap;

                    activity.documentBitmap = bitmap;
                    // Unlike the selfie, the cropped file is kept, as documentFileUri, and drives
                    // the preview, while documentUri holds the compressed upload. The crop source,
                    // the previous cropped file and the previous upload are then deleted.
                    activity.documentFileUri = croppedUri;
                    activity.documentUri = uploadUri;
                    UriUtils.deleteUri(activity, activity.documentCropUri);
                    UriUtils.deleteUri(activity, oldFile);
                    UriUtils.deleteUri(activity, oldUpload);
                    activity.documentCropUri = null;
                    
                    if (oldBitmap != null && oldBitmap != bitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }

                    activity.documentPreviewImage.setImageURI(activity.documentFileUri);
                    activity.captureDocumentButton.setVisibility(View.GONE);
                    activity.retakeDocumentButton.setVisibility(View.GONE);
                    activity.documentStatusText.setText("Document preview ready. Tap preview to change photo. Reading helper is optional.");
                    activity.updateDocumentPreview();
                    // documentUploaded is reset only after the preview update. scanDocumentText
                    // then runs on the new document before the view scrolls to the verify button.
                    activity.documentUploaded = false;
                    
                    activity.scanDocumentText();
                    activity.scrollToView(activity.documentVerifyButton);
                    return;
                } catch (Exception e) {
                    activity.documentStatusText.setText("Could not prepare cropped document. Please choose the photo again.");
                    return;
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        RegisterActivity activity = this.activity;
        // A recognition failure is acted on only while the activity is alive and still on step 4.
        // Then the progress is closed and the not-read dialog shown; otherwise nothing happens.
        if (!(activity.isFinishing() || activity.isDestroyed())) {
            if (activity.step == 4) {
                activity.dismissProgress();
                activity.showDocumentNotReadDialog();
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        Text ocrResult = (Text) result;
        RegisterActivity activity = this.activity;
        // A result that arrives after the activity ends or leaves step 4 is ignored entirely, and
        // the progress is not dismissed here either.
        if (!(activity.isFinishing() || activity.isDestroyed()) && activity.step == 4) {
            boolean fillchanged;
            String dobStr;
            String name;
            String docNo;
            // A null result or blank text leaves all three values empty, which leads to the
            // not-read dialog below.
            if (ocrResult == null) {
                name = "";
                dobStr = "";
                docNo = "";
                fillchanged = false;
            } else {
                String rawText = ocrResult.getText();
                if (rawText == null || rawText.trim().isEmpty()) {
                    name = "";
                    dobStr = "";
                    docNo = "";
                    fillchanged = false;
                } else {
                    name = "";
                    if ("PASSPORT".equals(activity.documentType)) {
                        // Machine-readable zone line: P<, issuing country, then SURNAME<<GIVEN<NAMES
                        String[] textLines = rawText.split("\\r?\\n");
                        for (String textLine : textLines) {
                            // Each line is uppercased and stripped of all whitespace, so OCR
                            // output with stray spaces still fits the pattern.
                            String compact = textLine == null ? "" : textLine.toUpperCase(Locale.US).replaceAll("\\s+", "");
                            if (compact.startsWith("P<") || compact.contains("<<")) {
                                // The anchored pattern needs P<, three country characters, then
                                // letters and < fillers. Example: P<ABCDOE<<JOHN<PAUL<<< gives
                                // names DOE<<JOHN<PAUL<<<, separator 3, surname DOE and given
                                // names JOHN PAUL, so the candidate is JOHN PAUL DOE before
                                // normalizeName.
                                Matcher matcher = Pattern.compile("^P<[A-Z0-9<]{3}([A-Z<]+)").matcher(compact);
                                if (matcher.find()) {
                                    String names = matcher.group(1);
                                    int separator = names.indexOf("<<");
                                    // separator > 0 rejects an empty surname. The first line that
                                    // yields a plausible name ends the loop.
                                    if (separator > 0) {
                                        String surname = names.substring(0, separator).replace('<', ' ').trim();
                                        String candidate = RegisterActivity.normalizeName((names.substring(separator + 2).replace('<', ' ').trim()
                                                + " " + surname).trim());
                                        if (RegisterActivity.isPlausibleName(candidate)) {
                                            name = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Fall back to labelled surname and given-name lines
                        if (name.isEmpty()) {
                            ArrayList lines = RegisterActivity.splitLines(rawText);
                            String givenNames = "";
                            String surname = "";
                            // There is no break here: every line is checked, and a later plausible
                            // surname or given name replaces an earlier one. A label with nothing
                            // after it takes the next line as its value.
                            for (int j = 0; j < lines.size(); j++) {
                                String line = (String) lines.get(j);
                                String upper = line.toUpperCase(Locale.US);
                                if (upper.contains("SURNAME")) {
                                    String value = RegisterActivity.valueAfterLabel(line, new String[]{"SURNAME", "SURNAMES"});
                                    if (value.isEmpty() && j + 1 < lines.size()) {
                                        value = (String) lines.get(j + 1);
                                    }
                                    if (RegisterActivity.isPlausibleName(value)) {
                                        surname = RegisterActivity.normalizeName(value);
                                    }
                                }
                                if (upper.contains("GIVEN") || upper.contains("FORENAME")) {
                                    String value = RegisterActivity.valueAfterLabel(line,
                                            new String[]{"GIVEN NAMES", "GIVEN NAME", "GIVEN", "FORENAME"});
                                    if (value.isEmpty() && j + 1 < lines.size()) {
                                        value = (String) lines.get(j + 1);
                                    }
                                    if (RegisterActivity.isPlausibleName(value)) {
                                        givenNames = RegisterActivity.normalizeName(value);
                                    }
                                }
                            }
                            // Either part alone is enough. The parts are joined given names first,
                            // and the result is dropped if it is not plausible.
                            name = RegisterActivity.normalizeName((givenNames + " " + surname).trim());
                            if (!RegisterActivity.isPlausibleName(name)) {
                                name = "";
                            }
                        }
                    }
                    // The generic NAME label search runs for every document type; for passports it
                    // runs only when both passport searches found nothing.
                    if (name.isEmpty()) {
                        ArrayList lines = RegisterActivity.splitLines(rawText);
                        for (int j = 0; j < lines.size(); j++) {
                            String line = (String) lines.get(j);
                            if (line != null
                                    && line.toUpperCase(Locale.US).matches(".*\\b" + Pattern.quote("NAME") + "\\b.*")) {
                                String value = RegisterActivity.valueAfterLabel(line, new String[]{"NAME"});
                                if (value.isEmpty() && j + 1 < lines.size()) {
                                    value = (String) lines.get(j + 1);
                                }
                                if (RegisterActivity.isPlausibleName(value)) {
                                    name = RegisterActivity.normalizeName(value);
                                    break;
                                }
                            }
                        }
                    }

                    dobStr = "";
                    ArrayList dobLines = RegisterActivity.splitLines(rawText);
                    for (int j = 0; j < dobLines.size(); j++) {
                        String line = (String) dobLines.get(j);
                        String upper = line.toUpperCase(Locale.US);
                        // BIRTH as a substring already covers DATE OF BIRTH, so any line that
                        // mentions birth is a candidate, while DOB must stand as a separate word.
                        if (upper.contains("DATE OF BIRTH") || upper.matches(".*\\bDOB\\b.*") || upper.contains("BIRTH")) {
                            String value = RegisterActivity.valueAfterLabel(line, new String[]{"DATE OF BIRTH", "DOB", "BIRTH"});
                            if (value.isEmpty() && j + 1 < dobLines.size()) {
                                value = (String) dobLines.get(j + 1);
                            }
                            if (value != null) {
                                // Numeric dates in either order, or day, month name and year
                                Matcher matcher = Pattern.compile("\\b(\\d{1,2}[/-]\\d{1,2}[/-]\\d{4}|\\d{4}[/-]\\d{1,2}[/-]\\d{1,2}|\\d{1,2}\\s+[A-Za-z]{3,9}\\s+\\d{4})\\b",
                                        Pattern.CASE_INSENSITIVE).matcher(value);
                                // The first accepted date ends the search. If normalizeDateInput
                                // turns a match into an empty string, scanning goes on with later
                                // lines.
                                if (matcher.find()) {
                                    dobStr = RegisterActivity.normalizeDateInput(matcher.group(1));
                                    if (!dobStr.isEmpty()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    docNo = "";
                    if ("PASSPORT".equals(activity.documentType)) {
                        ArrayList lines = RegisterActivity.splitLines(rawText);
                        for (int j = 0; j < lines.size(); j++) {
                            String line = (String) lines.get(j);
                            String upper = line.toUpperCase(Locale.US);
                            // The bare word NO also counts as a label, so any line that has NO as
                            // a separate word is searched.
                            if (upper.contains("PASSPORT NO") || upper.contains("PASSPORT NUMBER")
                                    || upper.matches(".*\\bNO\\b.*")) {
                                String value = RegisterActivity.valueAfterLabel(line,
                                        new String[]{"PASSPORT NO", "PASSPORT NUMBER", "NO"});
                                if (value.isEmpty() && j + 1 < lines.size()) {
                                    value = (String) lines.get(j + 1);
                                }
                                // Takes the first run of 6 to 12 letters or digits in the
                                // uppercased value, e.g. AB1234567 with 9 characters. A longer
                                // unbroken run fails the word boundaries and is skipped.
                                Matcher matcher = Pattern.compile("\\b[A-Z0-9]{6,12}\\b")
                                        .matcher(value.toUpperCase(Locale.US));
                                if (matcher.find()) {
                                    docNo = matcher.group(0);
                                    break;
                                }
                            }
                        }
                    } else {
                        ArrayList lines = RegisterActivity.splitLines(rawText);
                        for (int j = 0; j < lines.size(); j++) {
                            String line = (String) lines.get(j);
                            String upper = line.toUpperCase(Locale.US);
                            if (upper.contains("ID NO") || upper.contains("NID") || upper.contains("IDENTITY NO")) {
                                String value = RegisterActivity.valueAfterLabel(line, new String[]{"ID NO", "NID", "IDENTITY NO"});
                                if (value.isEmpty() && j + 1 < lines.size()) {
                                    value = (String) lines.get(j + 1);
                                }
                                // National ID numbers are 10, 13 or 17 digits long
                                String digits = value.replaceAll("\\D+", "");
                                // All non-digits are stripped before the length test, so
                                // 12345-67890 becomes 1234567890, which has ten digits and is
                                // accepted.
                                if (digits.length() == 10 || digits.length() == 13 || digits.length() == 17) {
                                    docNo = digits;
                                    break;
                                }
                            }
                        }
                    }

                    fillchanged = false;
                    if (!name.isEmpty()) {
                        // The name and the document number fill only empty inputs, so anything the
                        // user has already typed is kept.
                        if (activity.nameInput.getText().toString().trim().isEmpty()) {
                            activity.nameInput.setText(name);
                            fillchanged = true;
                        }
                    }
                    if (!dobStr.isEmpty()) {
                        // The date is normalized a second time and, unlike the other two values,
                        // is written even when dobInput already holds text.
                        String normalized = RegisterActivity.normalizeDateInput(dobStr);
                        if (!normalized.isEmpty()) {
                            activity.dobInput.setText(normalized);
                            fillchanged = true;
                        }
                    }
                    if (!docNo.isEmpty()) {
                        if (activity.documentNumberInput.getText().toString().trim().isEmpty()) {
                            activity.documentNumberInput.setText(docNo);
                            fillchanged = true;
                        }
                    }
                    // A detected name or number counts as success even when its input was already
                    // filled and nothing was written.
                    if (fillchanged || !name.isEmpty() || !docNo.isEmpty()) {
                        fillchanged = true;
                    } else {
                        fillchanged = false;
                    }
                }
            }
            // The progress is dismissed once, before either dialog is shown.
            activity.dismissProgress();
            if (fillchanged) {
                // Whenever the dialog branch runs, the next line replaces this status text
                // straight away.
                activity.documentStatusText.setText("Document OCR filled some fields. Please review and correct if needed.");
                if (activity.step == 4 && !activity.isFinishing()) {
                    activity.documentStatusText.setText("Document details were detected. Please continue and review your details.");
                    Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Because the dialog is not cancelable, back presses and outside taps leave it
                    // open; the Continue button, handled by RegisterDialogListener with kind 0, is
                    // the way to move on.
                    dialog.setCancelable(false);
                    LinearLayout dialogLayout = new LinearLayout(activity);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Padding, margins and button height are given in dp and converted with
                    // dpToPx.
                    dialogLayout.setPadding(activity.dpToPx(22), activity.dpToPx(22), activity.dpToPx(22), activity.dpToPx(22));
                    dialogLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                    TextView titleView = new TextView(activity);
                    titleView.setText("Document Read");
                    titleView.setTextColor(Color.parseColor("#32E686"));
                    titleView.setTextSize(19.0f);
                    titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
                    titleView.setGravity(Gravity.CENTER);
                    dialogLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    TextView messageView = new TextView(activity);
                    messageView.setText("Document details were detected. Please continue and review your details.");
                    messageView.setTextColor(-1);
                    messageView.setTextSize(15.0f);
                    messageView.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    messageParams.topMargin = activity.dpToPx(12);
                    dialogLayout.addView(messageView, messageParams);
                    Button button = new Button(activity);
                    button.setAllCaps(false);
                    button.setText("Continue");
                    button.setTextColor(Color.parseColor("#08203F"));
                    button.setTextSize(15.0f);
                    button.setTypeface(button.getTypeface(), Typeface.BOLD);
                    button.setBackgroundResource(R.drawable.bg_primary_button);
                    button.setOnClickListener(new RegisterDialogListener(activity, dialog, 0));
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(52));
                    buttonParams.topMargin = activity.dpToPx(18);
                    dialogLayout.addView(button, buttonParams);
                    dialog.setContentView(dialogLayout);
                    activity.showStyledDialog(dialog);
                }
            } else {
                // When no fields were detected, including the case of empty OCR text, the not-read
                // dialog is shown.
                activity.showDocumentNotReadDialog();
            }
        }
    }
}
