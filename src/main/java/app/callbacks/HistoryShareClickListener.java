/*
 * Handles a click on a history transaction by mode. Mode 0 opens the detail dialog, mode 1 opens
 * the receipt link held in the record's memo, and any other mode renders the receipt as a PNG and
 * offers it through the share chooser.
 */
package app.callbacks;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.solriro.app.HistoryActivity;

import app.core.DialogUi;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The link must pass ApiUrlValidator.validateUrl, and failing to start a viewer shows the same
 * error as an empty link. Sharing overwrites one fixed file in the cache folder history_share and
 * recycles the bitmap after writing. It grants read access to the FileProvider URI, whose
 * authority is the package name plus .fileprovider. Any exception shows a share error.
 */
public final class HistoryShareClickListener implements View.OnClickListener {  public final HistoryActivity activity;  public final TransactionRecord record;  public final int mode;     public HistoryShareClickListener(HistoryActivity activity,TransactionRecord record,int mode) { this.mode = mode; this.activity = activity; this.record = record; }     @Override public void onClick(View v) { final TransactionRecord r = record; switch (mode) { case 0: activity.showDetailDialog(r); break; case 1: String receiptUrl = ApiUrlValidator.validateUrl(r.memo); if (receiptUrl.isEmpty()) { DialogUi.showErrorDialog(activity, "Receipt link is unavailable."); return; } try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(receiptUrl))); } catch (Exception error) { DialogUi.showErrorDialog(activity, "Receipt link is unavailable."); } break; default: try { File directory = new File(activity.getCacheDir(), "history_share"); if (directory.exists() || directory.mkdirs()) { File output = new File(directory, "brightwave_history_share.png"); Bitmap bitmap = activity.renderReceiptBitmap(r); try (FileOutputStream stream = new FileOutputStream(output)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); } bitmap.recycle(); Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",output); Intent share = new Intent(Intent.ACTION_SEND); share.setType("image/png"); share.putExtra(Intent.EXTRA_STREAM, uri); share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); share.setClipData(ClipData.newUri(activity.getContentResolver(), "Brightwave history",uri)); activity.startActivity(Intent.createChooser(share, "Share transaction")); } else { DialogUi.showErrorDialog(activity, "Transaction image could not be prepared."); } } catch (Exception error) { DialogUi.showErrorDialog(activity, "Transaction image could not be shared."); } }    }
}
