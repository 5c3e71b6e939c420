package app.callbacks;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.DialogUi;

/**
 * The receipt or tracking link in a success dialog: mode 0 opens it in a browser, any other mode
 * copies it to the clipboard. The link was already checked by ApiUrlValidator, so an empty link
 * means there is none to offer.
 */
public final class ShareLinkClickListener implements View.OnClickListener {
    public final Activity activity;
    public final String link;
    public final int mode;

    public ShareLinkClickListener(Activity activity, String link, int mode) {
        this.activity = activity;
        this.link = link == null ? "" : link.trim();
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        if (this.link.isEmpty()) {
            DialogUi.showErrorDialog(this.activity, "Tracking link is not available for this transfer.");
            return;
        }
        switch (this.mode) {
            case 0:
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.link)));
                } catch (Exception exception) {
                    DialogUi.showErrorDialog(this.activity, "No app can open this link.");
                }
                break;
            default:
                ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    DialogUi.showErrorDialog(this.activity, "Link could not be copied.");
                    return;
                }
                clipboard.setPrimaryClip(ClipData.newPlainText("Transfer link", this.link));
                DialogUi.showSuccessDialog(this.activity, "Copied", "Tracking link copied.", null);
                break;
        }
    }
}
