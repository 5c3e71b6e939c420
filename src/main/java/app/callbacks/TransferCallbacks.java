/*
 * Bridges contact picking, the camera permission, live camera scanning and gallery-image scanning
 * back into TransferActivity. In onActivityResult, a contact-pick result fills the receiver phone
 * fields, a permission result shows the scanner or the permission screen, and any other result is
 * treated as an image pick and scanned with ML Kit. Live frames come through analyze, which scans
 * only while the activity is on step 6 and not locked. Both scan paths build new instances of this
 * class as listeners, whose index routes each result through onSuccess or onFailure to
 * handleQrPayload or showError.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.Image;
import android.net.Uri;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import app.core.PermissionUtils2;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.solriro.app.TransferActivity;

import java.util.Iterator;
import java.util.List;

/**
 * One class serves several callback interfaces. The index chooses the behaviour inside
 * onActivityResult and onSuccess; analyze does not read it.
 */
public final class TransferCallbacks implements ActivityResultCallback, OnSuccessListener, OnFailureListener, ImageAnalysis.Analyzer {
    /**
     * In onActivityResult, 0 is a contact pick, 1 a permission result and any other value an image
     * pick; in onSuccess, 3 is the image-pick result and any other value a live-frame result.
     */
    public final int index;
    public final TransferActivity transferActivity;

    public TransferCallbacks(TransferActivity transferActivity, int i) {
        this.index = i;
        this.transferActivity = transferActivity;
    }

    @Override
    @androidx.annotation.OptIn(markerClass = ExperimentalGetImage.class)
    public void analyze(ImageProxy frame) {
        TransferActivity transferActivity = this.transferActivity;
        // Every early return closes the frame, because CameraX delivers no further frames to the
        // analyzer until the current one is closed.
        if (transferActivity.scanLocked || transferActivity.currentStep != 6) {
            frame.close();
            return;
        }
        // getImage is null when the proxy wraps no media image; a scanner not yet created on the
        // activity also causes the frame to be skipped.
        if (frame.getImage() == null || transferActivity.barcodeScanner == null) {
            frame.close();
            return;
        }
        Image image = frame.getImage();
        int rotation = frame.getImageInfo().getRotationDegrees();
        // ML Kit takes the camera image as it is (JPEG or YUV_420_888) with its rotation.
        InputImage inputImage = InputImage.fromMediaImage(image, rotation);
        BarcodeScanner scanner = transferActivity.barcodeScanner;
        // Index 6 sends results to the default branch of onSuccess. The first non-blank value is
        // handled, and an empty result shows no error. The analyzed frame is closed once the scan
        // has finished, which lets CameraX deliver the next one.
        scanner.process(inputImage)
                .addOnSuccessListener(new TransferCallbacks(transferActivity, 6))
                .addOnCompleteListener(task -> frame.close());
    }

    @Override
    public void onActivityResult(Object obj) {
        int i = this.index;
        TransferActivity transferActivity = this.transferActivity;
        switch (i) {
            case 0: {
                ActivityResult activityResult = (ActivityResult) obj;
                // Cancelled picks and results without a data URI do nothing.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = activityResult.getData();
                    Uri contactUri = resultIntent == null ? null : resultIntent.getData();
                    if (contactUri != null) {
                        try {
                            // The query has no projection, so all columns come back and are looked
                            // up by name below.
                            Cursor query = transferActivity.getContentResolver().query(contactUri, null, null, null, null);
                            if (query != null) {
                                try {
                                    if (query.moveToFirst()) {
                                        // data1 is the number column of a phone data row; if it is
                                        // missing, the receiver fields are left unchanged.
                                        int columnIndex = query.getColumnIndex("data1");
                                        if (columnIndex >= 0) {
                                            String normalizePhone = TransferActivity.normalizePhone(query.getString(columnIndex));
                                            int columnIndex2 = query.getColumnIndex("display_name");
                                            // The contact's display name, or an empty string when
                                            // that column is missing, is stored in lastError.
                                            transferActivity.lastError = columnIndex2 >= 0 ? query.getString(columnIndex2) : "";
                                            transferActivity.receiverPhone = normalizePhone;
                                            transferActivity.receiverMasked = TransferActivity.maskPhone(normalizePhone);
                                            EditText editText = transferActivity.phoneInput;
                                            if (editText != null) {
                                                editText.setText(transferActivity.receiverPhone);
                                                EditText phoneInput = transferActivity.phoneInput;
                                                // The cursor is placed after the last character, so
                                                // further typing appends to the number.
                                                phoneInput.setSelection(phoneInput.getText().length());
                                            }
                                        }
                                    }
                                } catch (Throwable error) {
                                    try {
                                        query.close();
                                    } catch (Throwable closeError) {
                                        error.addSuppressed(closeError);
                                    }
                                    throw error;
                                }
                            }
                            // On the normal path the cursor is closed here, including when
                            // moveToFirst found no row.
                            if (query != null) {
                                query.close();
                                return;
                            }
                            return;
                        } catch (Exception e) {
                            transferActivity.showError("Could not read the selected contact number.");
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 1: {
                Boolean bool = (Boolean) obj;
                transferActivity.getClass();
                // true means the permission was granted. When it was not granted but the
                // permission is nevertheless held, the rationale dialog pointing to Settings
                // appears over the permission screen.
                if (Boolean.TRUE.equals(bool)) {
                    transferActivity.showScanner();
                    return;
                } else if (!PermissionUtils2.hasPermission(transferActivity, "android.permission.CAMERA")) {
                    transferActivity.showCameraPermissionScreen();
                    return;
                } else {
                    transferActivity.showCameraPermissionScreen();
                    PermissionUtils2.showRationale(transferActivity, "Camera permission needed", "Allow camera access in Settings to scan payment QR codes.");
                    return;
                }
            }
            default: {
                ActivityResult activityResult = (ActivityResult) obj;
                int resultCode = activityResult.getResultCode();
                Intent resultIntent = activityResult.getData();
                Uri imageUri = resultIntent == null ? null : resultIntent.getData();
                // A cancelled pick or a result without a URI returns quietly and shows no error.
                if (resultCode != Activity.RESULT_OK || imageUri == null) {
                    return;
                }
                try {
                    InputImage fromUri = InputImage.fromFilePath(transferActivity, imageUri);
                    // The scanner is created here if absent and kept on the activity, where
                    // analyze also reads it.
                    if (transferActivity.barcodeScanner == null) {
                        transferActivity.barcodeScanner = BarcodeScanning.getClient();
                    }
                    BarcodeScanner scanner = transferActivity.barcodeScanner;
                    // Index 3 selects the branch of onSuccess that shows an error when no code is
                    // found, unlike the live-frame path.
                    scanner.process(fromUri)
                            .addOnSuccessListener(new TransferCallbacks(transferActivity, 3))
                            .addOnFailureListener(new TransferCallbacks(transferActivity, 4));
                    return;
                } catch (Exception e) {
                    transferActivity.showError("Invalid Acme QR");
                    return;
                }
            }
        }
    }

    @Override
    public void onFailure(Exception exc) {
        // Used as the image-pick scan's failure listener; the index is not read here.
        this.transferActivity.showError("Invalid Acme QR");
    }

    @Override
    public void onSuccess(Object obj) {
        int i = this.index;
        TransferActivity transferActivity = this.transferActivity;
        List list = (List) obj;
        switch (i) {
            case 3: {
                transferActivity.getClass();
                Iterator it = list.iterator();
                String payload = "";
                // Takes the first barcode whose trimmed raw value is not blank; for raw values
                // null, "  " and " ABC " the payload is "ABC".
                while (true) {
                    if (it.hasNext()) {
                        Barcode barcode = (Barcode) it.next();
                        if (barcode.getRawValue() != null && !barcode.getRawValue().trim().isEmpty()) {
                            payload = barcode.getRawValue().trim();
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (payload.isEmpty()) {
                    transferActivity.showError("Invalid Acme QR");
                    return;
                } else {
                    transferActivity.handleQrPayload(payload);
                    return;
                }
            }
            default: {
                transferActivity.getClass();
                Iterator iterator = list.iterator();
                // An empty list, or one with only blank values, does nothing, so live frames
                // without a code are skipped without an error.
                while (iterator.hasNext()) {
                    String rawValue = ((Barcode) iterator.next()).getRawValue();
                    if (rawValue != null && !rawValue.trim().isEmpty()) {
                        transferActivity.handleQrPayload(rawValue.trim());
                        return;
                    }
                }
                return;
            }
        }
    }
}
