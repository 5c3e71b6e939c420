package app.callbacks;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;

import app.core.PermissionUtils2;

import com.google.mlkit.vision.barcode.internal.zzh;
import com.solriro.app.TransferActivity;

import app.core.ya;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * One class serves several callback interfaces. The index chooses the behaviour inside c and f; b
 * does not read it.
 */
public final class TransferCallbacks implements e.b_2, r5.f, r5.e_2, a0.l0_2 {
    public final int index;
    public final TransferActivity transferActivity;

    public TransferCallbacks(TransferActivity transferActivity, int i) {
        this.index = i;
        this.transferActivity = transferActivity;
    }

    @Override
    public void b(a0.y1_2 frame) {
        a0.k1_2 imageSource = frame.U;
        TransferActivity transferActivity = this.transferActivity;
        // Frames are scanned only on step 6 while scanning is unlocked. Every early return closes
        // the frame.
        if (transferActivity.scanLocked || transferActivity.currentStep != 6) {
            frame.close();
            return;
        }
        if (imageSource.x() == null) {
            frame.close();
            return;
        }
        Image image = imageSource.x();
        int rotation = frame.X.e();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        u4.t_2.g(image, "Please provide a valid image");
        f8.a_2.c(rotation);
        // 256 and 35 are the ImageFormat values for JPEG and YUV_420_888, the two formats the
        // branches below expect.
        u4.t_2.a("Only JPEG and YUV_420_888 are supported now", image.getFormat() == 256 || image.getFormat() == 35);
        Image.Plane[] planes = image.getPlanes();
        int limit;
        f8.a_2 inputImage;
        if (image.getFormat() == 256) {
            limit = image.getPlanes()[0].getBuffer().limit();
            u4.t_2.a("Only JPEG is supported now", image.getFormat() == 256);
            Image.Plane[] jpegPlanes = image.getPlanes();
            if (jpegPlanes == null || jpegPlanes.length != 1) {
                throw new IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane");
            }
            ByteBuffer buffer = jpegPlanes[0].getBuffer();
            ((Buffer) buffer).rewind();
            int remaining = buffer.remaining();
            byte[] bytes = new byte[remaining];
            buffer.get(bytes);
            // JPEG bytes are decoded to a Bitmap first. The rotation is passed along with the
            // bitmap's width and height.
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bytes, 0, remaining);
            inputImage = new f8.a_2(ya.c(decodeByteArray, rotation, decodeByteArray.getWidth(), decodeByteArray.getHeight()));
        } else {
            // Each plane is rewound for the same reason. Planes without a buffer are skipped.
            for (Image.Plane plane : planes) {
                if (plane.getBuffer() != null) {
                    ((Buffer) plane.getBuffer()).rewind();
                }
            }
            int width = image.getWidth();
            int height = image.getHeight();
            inputImage = new f8.a_2(image, width, height, rotation);
            // This is a size estimate for a 4:2:0 frame: the first plane's limit times 3/2. For
            // example, 307200 gives 307200 * 3 / 2 = 460800.
            limit = image.getPlanes()[0].getBuffer().limit() * 3 / 2;
        }
        f8.a_2.d(image.getFormat(), 5, elapsedRealtime, image.getHeight(), image.getWidth(), limit, rotation);
        zzh scanner = transferActivity.barcodeScanner;
        r5.n_2 scanTask = scanner.h(inputImage);
        int imageWidth = inputImage.c;
        int imageHeight = inputImage.d;
        x7.c_2 barcodeScanTask = new x7.c_2(scanner, imageWidth, imageHeight);
        scanTask.getClass();
        i0.g_2 executor = r5.j.a;
        r5.n_2 task = new r5.n_2();
        r5.l_2 taskCallbackBridge = new r5.l_2(executor, barcodeScanTask, task);
        scanTask.b.p(taskCallbackBridge);
        scanTask.q();
        // Index 6 sends results to the default branch of f. The first non-blank value is handled,
        // and an empty result shows no error.
        task.d(executor, new TransferCallbacks(transferActivity, 6));
        // Closes the analyzed frame once the scan has finished.
        CallbackDispatcher callbackDispatcher = new CallbackDispatcher(10, frame);
        r5.l_2 closeBridge = new r5.l_2(executor, callbackDispatcher);
        task.b.p(closeBridge);
        task.q();
    }

    @Override
    public void c(Object obj) {
        int i = this.index;
        TransferActivity transferActivity = this.transferActivity;
        switch (i) {
            case 0: {
                e.a_2 activityResult = (e.a_2) obj;
                int mode = TransferActivity.DEFAULT_MODE;
                // -1 is Activity.RESULT_OK. Cancelled picks and results without a data URI do
                // nothing.
                if (activityResult.T == -1) {
                    Intent resultIntent = activityResult.U;
                    Uri contactUri = resultIntent == null ? null : resultIntent.getData();
                    if (contactUri != null) {
                        try {
                            Cursor query = transferActivity.getContentResolver().query(contactUri, null, null, null, null);
                            if (query != null) {
                                try {
                                    if (query.moveToFirst()) {
                                        // data1 holds the number for a phone row; if that column
                                        // is absent, nothing is changed. A missing display_name
                                        // stores an empty string in lastError.
                                        int columnIndex = query.getColumnIndex("data1");
                                        if (columnIndex >= 0) {
                                            String normalizePhone = TransferActivity.normalizePhone(query.getString(columnIndex));
                                            int columnIndex2 = query.getColumnIndex("display_name");
                                            transferActivity.lastError = columnIndex2 >= 0 ? query.getString(columnIndex2) : "";
                                            transferActivity.receiverPhone = normalizePhone;
                                            transferActivity.receiverMasked = TransferActivity.maskPhone(normalizePhone);
                                            EditText editText = transferActivity.phoneInput;
                                            if (editText != null) {
                                                editText.setText(transferActivity.receiverPhone);
                                                EditText phoneInput = transferActivity.phoneInput;
                                                // Places the caret after the inserted number.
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
                int mode = TransferActivity.DEFAULT_MODE;
                transferActivity.getClass();
                // Boolean.TRUE.equals treats null as not granted. Both other paths show the
                // permission screen, and the rationale dialog is added only when hasPermission
                // returns true.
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
                e.a_2 activityResult = (e.a_2) obj;
                int mode = TransferActivity.DEFAULT_MODE;
                int resultCode = activityResult.T;
                Intent resultIntent = activityResult.U;
                Uri imageUri = resultIntent == null ? null : resultIntent.getData();
                // Only a successful pick with an image URI is scanned; anything else is silently
                // ignored.
                if (resultCode != -1 || imageUri == null) {
                    return;
                }
                try {
                    f8.a_2 fromUri = f8.a_2.a(transferActivity, imageUri);
                    // A scanner is created here if none exists yet.
                    if (transferActivity.barcodeScanner == null) {
                        transferActivity.barcodeScanner = g8.c_2.a();
                    }
                    zzh scanner = transferActivity.barcodeScanner;
                    r5.n_2 scanTask = scanner.h(fromUri);
                    int imageWidth = fromUri.c;
                    int imageHeight = fromUri.d;
                    x7.c_2 barcodeScanTask = new x7.c_2(scanner, imageWidth, imageHeight);
                    scanTask.getClass();
                    i0.g_2 executor = r5.j.a;
                    r5.n_2 task = new r5.n_2();
                    r5.l_2 taskCallbackBridge = new r5.l_2(executor, barcodeScanTask, task);
                    scanTask.b.p(taskCallbackBridge);
                    scanTask.q();
                    // Index 3 selects the branch of f that shows an error when no code is found,
                    // unlike the live-frame path.
                    task.d(executor, new TransferCallbacks(transferActivity, 3));
                    task.c(new TransferCallbacks(transferActivity, 4));
                    return;
                } catch (Exception e) {
                    transferActivity.showError("Invalid Acme QR");
                    return;
                }
            }
        }
    }

    @Override
    public void d(Exception exc) {
        // Any exception delivered here shows the same message as a scan that found no code.
        int mode = TransferActivity.DEFAULT_MODE;
        this.transferActivity.showError("Invalid Acme QR");
    }

    @Override
    public void f(Object obj) {
        int i = this.index;
        TransferActivity transferActivity = this.transferActivity;
        List list = (List) obj;
        switch (i) {
            case 3: {
                int mode = TransferActivity.DEFAULT_MODE;
                transferActivity.getClass();
                // The first barcode with a non-blank raw value wins, trimmed, and later ones are
                // ignored. An empty list or only blank values shows the error.
                Iterator it = list.iterator();
                String payload = "";
                while (true) {
                    if (it.hasNext()) {
                        d8.a_2 barcode = ((c8.a_2) it.next()).a;
                        if (barcode.k() != null && !barcode.k().trim().isEmpty()) {
                            payload = barcode.k().trim();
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
                int mode = TransferActivity.DEFAULT_MODE;
                transferActivity.getClass();
                // This uses the same first-match rule as index 3, but with no match nothing is
                // shown.
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    String rawValue = ((c8.a_2) iterator.next()).a.k();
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
