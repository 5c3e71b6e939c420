/*
 * Carries Android result and refresh callbacks back into one screen: kind picks the branch, and
 * target is the screen whose public fields and methods that branch reads and writes.
 * onActivityResult checks a picked receipt file for kind 0 and handles a camera permission answer
 * for kind 8. It reads a picked contact for kind 1, kind 5 and every kind without its own case.
 * onRefresh reloads history for kind 3, notifications for kind 6 and referral data otherwise,
 * while onResult applies a detected country. In the picker branches, values are checked and
 * written into the target's fields before the input views are filled from them.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.BundleActivity;
import com.solriro.app.ForgotActivity;
import com.solriro.app.HistoryActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.R;
import com.solriro.app.ReferralActivity;
import com.solriro.app.SelfieCaptureActivity;
import com.solriro.app.TopUpActivity;

import app.core.DialogUi;
import app.core.PermissionUtils2;
import app.scheduling.ActionRunnable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;


/**
 * Serves many callback interfaces from one class. Each method casts target to the type its branch
 * expects, so a target that does not match the kind throws ClassCastException. onResult always
 * expects a ForgotActivity, whatever the kind.
 */
public final class CallbackDispatcher implements ActivityResultCallback, ResultCallback2, SwipeRefreshLayout.OnRefreshListener
{
    // selects which screen and which handler this instance serves
    public final int kind;

    /**
     * Each branch casts this to the screen it expects, and the expected class for one kind can
     * differ between methods: kind 0 needs an AddMoneyActivity in onActivityResult but a
     * ReferralActivity in onRefresh.
     */
    public final Object target;

    /**
     * Both values are stored without being checked against each other, so a wrong pairing only
     * shows when a callback fires.
     */
    public CallbackDispatcher(final int kind, final Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Each case makes one reload call on the target and returns; the refresh indicator itself is
     * not touched here.
     */
    @Override
    public void onRefresh()
    {
        final int mode = kind;

        Object owner = target;

        switch(mode)
        {
            case 3:
            {
                HistoryActivity history = (HistoryActivity)owner;

                final ArrayList simpleCache6 = HistoryActivity.cachedItems;

                history.refreshHistory(true);

                return;
            }

            case 6:
            {
                final NotificationCenterActivity notifications = (NotificationCenterActivity)owner;

                final LinkedHashMap simpleCache2 = NotificationCenterActivity.imageCache;

                notifications.fetchPage(true, true);

                return;
            }

            // Every kind other than 3 and 6 lands here, so for those kinds target must be a
            // ReferralActivity.
            default:
            {
                ReferralActivity referral = (ReferralActivity)owner;

                referral.loadReferralData(true, false);

                return;
            }
        }
    }

    @Override
    public void onResult(final String country)
    {
        ForgotActivity forgot = (ForgotActivity)target;

        // The flag is cleared before the country check, so it is reset even when the country turns
        // out to be unsupported.
        forgot.locationRequested = false;

        String detected = country;

        // An unsupported country leaves the screen's current country as it was and shows nothing.
        if(ForgotActivity.isSupportedCountry(detected))
        {
            forgot.setCountry(detected);

            return;
        }
    }

    /**
     * The runtime type of value depends on kind: a Uri for 0, a Boolean for 8 and an
     * ActivityResult for every other kind; a mismatch throws ClassCastException at the cast.
     */
    @Override
    public void onActivityResult(final Object value)
    {
        int mode = kind;

        Object owner = target;

        switch(mode)
        {
            case 0:
            {
                AddMoneyActivity addMoney = (AddMoneyActivity)owner;

                final Uri uri = (Uri)value;

                // A null Uri ends the branch with no message and no field change.
                if(uri != null)
                {
                    long size = -1L;

                    // A null MIME type becomes the empty string, which leaves acceptance to the
                    // file-name extension check below.
                    final String type = addMoney.getContentResolver().getType(uri);

                    String mimeType = type == null ? "" : type.trim().toLowerCase(Locale.US);

                    String displayName = "";

                    // The provider is queried twice, once for the name and once for the size, and
                    // a failure in either query only loses that one value.
                    try(Cursor cursor = addMoney.getContentResolver().query(uri, null, null, null, null))
                    {
                        if(cursor != null)
                        {
                            if(cursor.moveToFirst())
                            {
                                // _display_name is the OpenableColumns name column; when it is
                                // missing the name stays empty and acceptance rests on the MIME
                                // type alone.
                                int nameColumn = cursor.getColumnIndex("_display_name");

                                displayName = nameColumn >= 0 ? cursor.getString(nameColumn) : "";
                            }
                        }
                    }
                    catch(Exception exception)
                    {
                        displayName = "";
                    }

                    // getString can return null for a present column, so the name is made non-null
                    // before trim is called on it below.
                    displayName = displayName == null ? "" : displayName;

                    try(Cursor cursor = addMoney.getContentResolver().query(uri, null, null, null, null))
                    {
                        if(cursor != null)
                        {
                            if(cursor.moveToFirst())
                            {
                                // A missing _size column leaves size at -1, which sends the branch
                                // to the byte count below.
                                final int col = cursor.getColumnIndex("_size");

                                if(col >= 0)
                                {
                                    size = cursor.getLong(col);
                                }
                            }
                        }
                    }
                    catch(Exception exception)
                    {
                        size = -1L;
                    }

                    // no usable size from the provider: count the bytes, stopping past the 5 MB limit
                    if(size <= 0L)
                    {
                        size = -1L;

                        try
                        {
                            final InputStream stream = addMoney.getContentResolver().openInputStream(uri);

                            if(stream != null)
                            {
                                long total = 0L;

                                try
                                {
                                    final byte[] buffer = new byte[8192];

                                    int bytesRead = stream.read(buffer);

                                    while(bytesRead != -1)
                                    {
                                        total += bytesRead;

                                        // A 20 MB file is therefore read only to about 5 MB plus
                                        // one buffer, and that total still fails the size check
                                        // below.
                                        if(total > 5242880L)
                                        {
                                            break;
                                        }

                                        bytesRead = stream.read(buffer);
                                    }
                                }
                                catch(Throwable readError)
                                {
                                    // On a read failure the stream is still closed, with any close
                                    // failure attached as suppressed; an Exception then reaches
                                    // the outer catch and size stays -1.
                                    try
                                    {
                                        stream.close();
                                    }
                                    catch(Throwable closeError)
                                    {
                                        readError.addSuppressed(closeError);
                                    }

                                    throw readError;
                                }

                                stream.close();

                                size = total;
                            }
                        }
                        catch(Exception exception)
                        {
                            ;
                        }
                    }

                    String normalizedType = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US);

                    String lowerName = displayName.trim().toLowerCase(Locale.US);

                    // && binds tighter than ||, so the extension test applies only when the type
                    // is empty or application/octet-stream. Example: octet-stream with name
                    // Scan.PDF is accepted, while text/plain with name photo.jpg is rejected.
                    if("image/jpeg".equals(normalizedType) || "image/jpg".equals(normalizedType) || "image/png".equals(normalizedType) || "image/webp".equals(normalizedType) || "application/pdf".equals(normalizedType) || (normalizedType.isEmpty() || "application/octet-stream".equals(normalizedType)) && (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png") || lowerName.endsWith(".webp") || lowerName.endsWith(".pdf")))
                    {
                        // The limit is inclusive: exactly 5,242,880 bytes passes and 5,242,881 is
                        // refused.
                        if(size > 5242880L)
                        {
                            DialogUi.showErrorDialog(addMoney, "Receipt file is too large. Maximum size is 5 MB.");

                            return;
                        }

                        // Reached when neither the provider nor the byte count gave a positive
                        // size, for example when the stream could not be opened.
                        if(size <= 0L)
                        {
                            DialogUi.showErrorDialog(addMoney, "Receipt file could not be read. Please choose another file.");

                            return;
                        }

                        try
                        {
                            // Providers that offer no persistable grant throw here, and the pick
                            // still goes ahead.
                            addMoney.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        catch(Exception exception)
                        {
                            ;
                        }

                        // Uri, type and name are stored only after every check has passed, so a
                        // rejected pick keeps the previous receipt.
                        addMoney.receiptUri = uri;

                        addMoney.receiptMimeType = mimeType;

                        String fileName = null;

                        // With an empty name, the type check can only have passed on one of the
                        // five MIME types, so the final else covers image/jpeg and image/jpg.
                        if(lowerName.isEmpty())
                        {
                            if("application/pdf".equalsIgnoreCase(mimeType))
                            {
                                fileName = "receipt.pdf";
                            }
                            else if("image/png".equalsIgnoreCase(mimeType))
                            {
                                fileName = "receipt.png";
                            }
                            else if("image/webp".equalsIgnoreCase(mimeType))
                            {
                                fileName = "receipt.webp";
                            }
                            else
                            {
                                fileName = "receipt.jpg";
                            }
                        }
                        else
                        {
                            fileName = displayName.trim();
                        }

                        addMoney.receiptFileName = fileName;

                        // Clears the key kept from any earlier pick whenever a new receipt is
                        // accepted.
                        addMoney.idempotencyKey = "";

                        // The extension is tested too, because a file accepted by name can carry
                        // an empty or generic stored type.
                        if("application/pdf".equalsIgnoreCase(addMoney.receiptMimeType) || fileName.trim().toLowerCase(Locale.US).endsWith(".pdf"))
                        {
                            addMoney.receiptPreview.setImageResource(R.drawable.ic_add_money_receipt);
                        }
                        else
                        {
                            addMoney.receiptPreview.setImageResource(R.drawable.ic_add_money_receipt);

                            // Only non-PDF files queue work on the activity's executor with the
                            // Uri; PDFs keep just the placeholder icon.
                            addMoney.executor.execute(new ActionRunnable(17, addMoney, uri));
                        }

                        String sizeText = "";

                        if(size > 0L)
                        {
                            // Example: 3,145,728 bytes gives 3145728 / 1024 / 1024 = 3.0, shown as
                            // Selected: receipt.jpg - 3.0 MB.
                            sizeText = " - " + String.format(Locale.US, "%.1f MB", size / 1024.00f / 1024.00f);
                        }

                        addMoney.receiptText.setText("Selected: " + fileName + sizeText);

                        return;
                    }

                    // Any type outside the accepted set lands here and leaves the earlier receipt
                    // fields untouched.
                    DialogUi.showErrorDialog(addMoney, "Unsupported file type. Please upload JPG, PNG, WEBP or PDF.");
                }

                return;
            }

            // Unlike the kind 5 and default branches, a missing number column shows an error here
            // instead of ending silently.
            case 1:
            {
                BundleActivity bundle = (BundleActivity)owner;

                final ActivityResult result = (ActivityResult)value;

                // Any code other than RESULT_OK, a missing intent or a missing Uri is ignored
                // without a message.
                if(result.getResultCode() != Activity.RESULT_OK)
                {
                    return;
                }

                final Intent intent = result.getData();

                if(intent == null)
                {
                    return;
                }

                final Uri contactUri = intent.getData();

                if(contactUri == null)
                {
                    return;
                }

                try(Cursor cursor = bundle.getContentResolver().query(contactUri, null, null, null, null))
                {
                    if(cursor == null)
                    {
                        return;
                    }

                    // An empty cursor leaves every field unchanged and shows nothing.
                    if(cursor.moveToFirst())
                    {
                        // data1 holds the number of a phone row from the contacts provider, and
                        // display_name holds the contact's name.
                        final int numberColumn = cursor.getColumnIndex("data1");

                        if(numberColumn < 0)
                        {
                            DialogUi.showErrorDialog(bundle, "Could not read the selected contact number.");

                            return;
                        }

                        // The number is normalized and stored before any check, so a rejected pick
                        // still replaces the old number and appears in the field.
                        bundle.mobileNumber = BundleActivity.normalizeNumber(cursor.getString(numberColumn));

                        final int nameColumn = cursor.getColumnIndex("display_name");

                        final String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;

                        // previewNumber receives the trimmed contact name, or an empty string when
                        // the column or value is missing.
                        bundle.previewNumber = name == null ? "" : name.trim();

                        // A new contact discards the earlier preview, request id, reference, PIN
                        // text and both verification flags, even when the same number is picked
                        // again.
                        bundle.previewJson = null;

                        bundle.pendingRequestId = "";

                        bundle.pinVerified = false;

                        bundle.previewReference = "";

                        bundle.fingerprintVerified = false;

                        bundle.pinText = "";

                        bundle.resetSelectionState();

                        // With no input view, only the fields change; otherwise the cursor is
                        // placed after the last character.
                        if(bundle.numberInput != null)
                        {
                            bundle.numberInput.setText(bundle.mobileNumber);

                            bundle.numberInput.setSelection(bundle.numberInput.getText().length());
                        }

                        // The Bangladesh format check comes first, so a number in the wrong format
                        // never reaches the operator test.
                        if(!BundleActivity.isBangladeshMobile(bundle.mobileNumber))
                        {
                            DialogUi.showErrorDialog(bundle, "Please select a valid Bangladesh mobile number.");

                            return;
                        }

                        if(!BundleActivity.matchesOperator(bundle.selectedOperator, bundle.mobileNumber))
                        {
                            DialogUi.showErrorDialog(bundle, "This contact number does not match the selected operator.");

                            return;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception from the query or the code inside it shows the same read error
                    // as a missing column.
                    DialogUi.showErrorDialog(bundle, "Could not read the selected contact number.");

                    return;
                }

                return;
            }

            // Here a missing number column or an empty cursor ends silently, and read failures
            // show a toast rather than a dialog.
            case 5:
            {
                MfsActivity mfs = (MfsActivity)owner;

                final ActivityResult result = (ActivityResult)value;

                if(result.getResultCode() != Activity.RESULT_OK)
                {
                    return;
                }

                final Intent intent = result.getData();

                if(intent == null)
                {
                    return;
                }

                final Uri contactUri = intent.getData();

                if(contactUri == null)
                {
                    return;
                }

                try(Cursor cursor = mfs.getContentResolver().query(contactUri, null, null, null, null))
                {
                    if(cursor == null)
                    {
                        return;
                    }

                    if(cursor.moveToFirst())
                    {
                        final int numberColumn = cursor.getColumnIndex("data1");

                        if(numberColumn < 0)
                        {
                            return;
                        }

                        String number = MfsActivity.normalizeNumber(cursor.getString(numberColumn));

                        final int nameColumn = cursor.getColumnIndex("display_name");

                        // pendingNote takes the contact name untrimmed; it is empty when the
                        // column is missing and null when the stored value is null.
                        mfs.pendingNote = nameColumn >= 0 ? cursor.getString(nameColumn) : "";

                        // Amount, reference and preview are cleared only when the normalized
                        // number differs from the current receiver, so picking the same contact
                        // again keeps them.
                        if(!number.equals(mfs.receiverNumber))
                        {
                            mfs.amountText = "";

                            mfs.amountMyrText = "";

                            mfs.reference = "";

                            mfs.preview = null;

                            mfs.previewToken = "";
                        }

                        mfs.receiverNumber = number;

                        if(mfs.receiverInput != null)
                        {
                            mfs.receiverInput.setText(number);

                            mfs.receiverInput.setSelection(mfs.receiverInput.getText().length());
                        }
                    }
                }
                catch(Exception e)
                {
                    mfs.showToast("Could not read the selected contact number.");

                    return;
                }

                return;
            }

            // A granted permission starts the front camera, a permanent denial points to Settings,
            // and a plain denial offers to try again.
            case 8:
            {
                SelfieCaptureActivity selfie = (SelfieCaptureActivity)owner;

                final Boolean granted = (Boolean)value;

                if(granted)
                {
                    selfie.startFrontCamera();

                    return;
                }

                // Permanent denial is checked before the lifecycle check, so the settings dialog
                // call is made even while the screen is finishing.
                if(PermissionUtils2.isPermanentlyDenied(selfie, "android.permission.CAMERA"))
                {
                    PermissionUtils2.showSettingsDialog(selfie, "Camera permission needed", "Allow camera access in Settings to capture your selfie.");

                    return;
                }

                // Nothing more is shown on a screen that is finishing or destroyed.
                if(selfie.isFinishing() || selfie.isDestroyed())
                {
                    return;
                }

                selfie.statusText.setText("Camera permission is required to capture your selfie.");

                final AlertDialog.Builder builder = new AlertDialog.Builder(selfie);

                builder.setTitle("Camera permission needed");

                builder.setMessage("Allow camera access to continue selfie verification.");

                // Both buttons use the same listener class, told apart by the ints 1 and 2.
                builder.setPositiveButton("Try again", new SelfieDialogClickListener(selfie, 1));

                builder.setNegativeButton("Cancel", new SelfieDialogClickListener(selfie, 2));

                builder.show();

                return;
            }

            // Every kind without its own case is treated as a top-up contact pick, so for those
            // kinds target must be a TopUpActivity.
            default:
            {
                TopUpActivity topUp = (TopUpActivity)owner;

                final ActivityResult result = (ActivityResult)value;

                if(result.getResultCode() != Activity.RESULT_OK)
                {
                    return;
                }

                final Intent intent = result.getData();

                if(intent == null)
                {
                    return;
                }

                final Uri contactUri = intent.getData();

                if(contactUri == null)
                {
                    return;
                }

                try(Cursor cursor = topUp.getContentResolver().query(contactUri, null, null, null, null))
                {
                    if(cursor == null)
                    {
                        return;
                    }

                    if(cursor.moveToFirst())
                    {
                        final int numberColumn = cursor.getColumnIndex("data1");

                        if(numberColumn < 0)
                        {
                            return;
                        }

                        // Normalization takes the selected country, so the same contact can give a
                        // different number under another country.
                        String number = TopUpActivity.normalizeNumber(cursor.getString(numberColumn), topUp.selectedCountry);

                        // A changed number drops the chosen offer and resets selectionMode to
                        // NONE; the same number keeps both.
                        if(!number.equals(topUp.phoneNumber))
                        {
                            topUp.selectedOffer = null;

                            topUp.selectionMode = "NONE";
                        }

                        topUp.phoneNumber = number;

                        final int nameColumn = cursor.getColumnIndex("display_name");

                        final String name = nameColumn >= 0 ? cursor.getString(nameColumn) : "";

                        // accountName is always trimmed and never null.
                        topUp.accountName = name == null ? "" : name.trim();

                        if(topUp.phoneInput != null)
                        {
                            topUp.phoneInput.setText(topUp.phoneNumber);

                            topUp.phoneInput.setSelection(topUp.phoneInput.getText().length());
                        }
                    }
                }
                catch(Exception e)
                {
                    // Query failures show a dialog here, where kind 5 shows a toast.
                    DialogUi.showErrorDialog(topUp, "Could not read the selected contact number.");

                    return;
                }

                return;
            }
        }
    }
}
