/*
 * Builds and shows a favorite details dialog when a saved favorite is long-pressed, with one
 * branch per screen chosen by kind. Kind 0 expects a BundleActivity and a RecipientDetails, 1 an
 * MfsActivity and a FavoriteDraft, and 2 a TopUpActivity and a RecipientEntry. Any other value
 * expects a TransferActivity and a FavoriteContact. target and payload are cast to those types, so
 * kind must match what was passed in. Each branch lays out a card with a title, the favorite's
 * fields and Edit/Remove buttons whose listeners receive the dialog and payload, then shows it.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.BundleActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.R;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import com.solriro.app.base.ActivityHost;

/**
 * Holds only the three constructor values, so one instance can fire repeatedly, each long-press
 * building a fresh Dialog and views.
 */
public final class FavoriteLongClickListener implements View.OnLongClickListener {
    /**
     * Selects the branch in onLongClick and so the runtime types expected of target and payload; a
     * mismatch throws ClassCastException at the cast on the first long-press.
     */
    public final int kind;
    public final ActivityHost target;
    /**
     * The favorite record shown in the dialog and handed unchanged to the Edit and Remove
     * listeners.
     */
    public final Object payload;

    public FavoriteLongClickListener(ActivityHost target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Every case returns true, consuming the long-press so no click is delivered to the same
        // view afterwards.
        switch (this.kind) {
            case 0:
                BundleActivity bundleActivity = (BundleActivity) this.target;
                RecipientDetails recipient = (RecipientDetails) this.payload;
                // Bundle branch: cancellable by back and by touching outside, and displayed
                // through the activity's showStyledDialog rather than show(). Kinds 1 and default
                // instead call show() and size the window themselves.
                Dialog bundleDialog = new Dialog(bundleActivity);
                // The window feature must be requested before setContentView, or the dialog
                // throws.
                bundleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                bundleDialog.setCancelable(true);
                bundleDialog.setCanceledOnTouchOutside(true);
                LinearLayout bundleLayout = new LinearLayout(bundleActivity);
                bundleLayout.setOrientation(LinearLayout.VERTICAL);
                bundleLayout.setPadding(bundleActivity.dp(18), bundleActivity.dp(14), bundleActivity.dp(18), bundleActivity.dp(18));
                bundleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                bundleLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                // The close control is a TextView with a click listener that dismisses this dialog
                // through DismissClickListener; of the two setGravity calls below, the later END
                // one is what takes effect.
                TextView bundleClose = bundleActivity.createTextView(11, Color.parseColor("#32E686"), "X", true);
                bundleClose.setGravity(Gravity.CENTER);
                bundleClose.setPadding(bundleActivity.dp(8), bundleActivity.dp(5), bundleActivity.dp(8), bundleActivity.dp(5));
                bundleClose.setTextSize(18.0F);
                bundleClose.setGravity(Gravity.END);
                bundleClose.setOnClickListener(new DismissClickListener(bundleDialog, 1));
                bundleLayout.addView(bundleClose, BundleActivity.bottomMarginParams(bundleActivity.dp(4)));
                TextView bundleTitle = bundleActivity.createTextView(20, -1, "Favorite Number", true);
                bundleTitle.setGravity(Gravity.CENTER);
                bundleLayout.addView(bundleTitle, BundleActivity.bottomMarginParams(bundleActivity.dp(14)));
                String operatorName = recipient.phone;
                // Fall back to the display name of the operator code when no name was stored
                String operatorLabel = operatorName.isEmpty() ? bundleActivity.operatorDisplayName(recipient.currency) : operatorName;
                // Country is fixed text in this branch, whereas the top-up branch resolves it from
                // the entry's country code.
                String bundleText = "Name: " + recipient.label + "\nNumber: " + recipient.accountNumber + "\nCountry: Bangladesh\nOperator: " + operatorLabel;
                TextView bundleDetails = bundleActivity.createTextView(16, -1, bundleText, false);
                bundleDetails.setGravity(Gravity.START);
                // Adds dp(5) extra pixels between the four detail lines, with a line-height
                // multiplier of 1.0.
                bundleDetails.setLineSpacing((float) bundleActivity.dp(5), 1.0F);
                bundleLayout.addView(bundleDetails, BundleActivity.bottomMarginParams(bundleActivity.dp(16)));
                LinearLayout bundleButtons = new LinearLayout(bundleActivity);
                bundleButtons.setOrientation(LinearLayout.HORIZONTAL);
                Button bundleEdit = bundleActivity.createSecondaryButton("Edit");
                bundleEdit.setTextSize(14.0F);
                // Both buttons get a FavoriteDialogClickListener2 with the same dialog and
                // recipient; only the trailing 0 (Edit) or 1 (Remove) differs, so swapping them
                // swaps the buttons' actions.
                bundleEdit.setOnClickListener(new FavoriteDialogClickListener2(bundleActivity, bundleDialog, recipient, 0));
                // Width 0 with weight 1.0 on both buttons splits the row equally; the 8dp start
                // margin on Remove is taken from the row before the remaining space is shared.
                ViewGroup.LayoutParams bundleEditParams = new LinearLayout.LayoutParams(0, bundleActivity.dp(46), 1.0F);
                bundleButtons.addView(bundleEdit, bundleEditParams);
                Button bundleRemove = bundleActivity.createSecondaryButton("Remove");
                bundleRemove.setTextSize(14.0F);
                bundleRemove.setTextColor(Color.parseColor("#FF9D9D"));
                bundleRemove.setOnClickListener(new FavoriteDialogClickListener2(bundleActivity, bundleDialog, recipient, 1));
                ViewGroup.MarginLayoutParams bundleRemoveParams = new LinearLayout.LayoutParams(0, bundleActivity.dp(46), 1.0F);
                bundleRemoveParams.setMarginStart(bundleActivity.dp(8));
                bundleButtons.addView(bundleRemove, bundleRemoveParams);
                bundleLayout.addView(bundleButtons, BundleActivity.bottomMarginParams(0));
                // The content is attached after the window feature request at the start of this
                // branch, as that request requires.
                bundleDialog.setContentView(bundleLayout);
                bundleActivity.showStyledDialog(bundleDialog);
                return true;
            case 1:
                // MFS branch: unlike kinds 0 and 2, no title feature or cancel settings are set
                // here, so the Dialog defaults apply.
                MfsActivity mfsActivity = (MfsActivity) this.target;
                FavoriteDraft favorite = (FavoriteDraft) this.payload;
                Dialog mfsDialog = new Dialog(mfsActivity);
                LinearLayout mfsLayout = new LinearLayout(mfsActivity);
                mfsLayout.setOrientation(LinearLayout.VERTICAL);
                mfsLayout.setPadding(mfsActivity.dp(22), mfsActivity.dp(18), mfsActivity.dp(22), mfsActivity.dp(20));
                mfsLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView mfsClose = mfsActivity.makeLabel(18, -1, "X", true);
                mfsClose.setGravity(Gravity.END);
                mfsClose.setOnClickListener(new DismissClickListener(mfsDialog, 9));
                // Rows are spaced with paramsWithTopMargin, so each value is the gap above that
                // row; the close X sits flush at the top with 0.
                mfsLayout.addView(mfsClose, MfsActivity.paramsWithTopMargin(0));
                TextView mfsTitle = mfsActivity.makeLabel(20, -1, "Favorite Number", true);
                mfsTitle.setGravity(Gravity.CENTER);
                mfsLayout.addView(mfsTitle, MfsActivity.paramsWithTopMargin(mfsActivity.dp(10)));
                View nameRow = mfsActivity.makeDetailRow("Name", favorite.name);
                mfsLayout.addView(nameRow, MfsActivity.paramsWithTopMargin(mfsActivity.dp(8)));
                View numberRow = mfsActivity.makeDetailRow("Number", favorite.number);
                mfsLayout.addView(numberRow, MfsActivity.paramsWithTopMargin(mfsActivity.dp(8)));
                // The provider row shows the activity's current providerName, not a field of the
                // favorite.
                View providerRow = mfsActivity.makeDetailRow("Provider", mfsActivity.providerName);
                mfsLayout.addView(providerRow, MfsActivity.paramsWithTopMargin(mfsActivity.dp(12)));
                LinearLayout mfsButtons = new LinearLayout(mfsActivity);
                mfsButtons.setOrientation(LinearLayout.HORIZONTAL);
                mfsButtons.setGravity(Gravity.CENTER);
                // The button row is added to the card before its buttons exist; buttons added to
                // it later still appear because it is the same view object.
                mfsLayout.addView(mfsButtons, MfsActivity.paramsWithTopMargin(mfsActivity.dp(6)));
                // Edit is held as a View and Remove as a Button; the boolean passed to makeButton
                // is true for Edit and false for Remove.
                View mfsEdit = mfsActivity.makeButton("Edit", true);
                // Both buttons get a FavoriteDialogListener with the same dialog and favorite; 0
                // marks Edit and 1 marks Remove.
                mfsEdit.setOnClickListener(new FavoriteDialogListener(mfsActivity, mfsDialog, favorite, 0));
                ViewGroup.LayoutParams mfsEditParams = new LinearLayout.LayoutParams(0, mfsActivity.dp(50), 1.0F);
                mfsButtons.addView(mfsEdit, mfsEditParams);
                Button mfsRemove = mfsActivity.makeButton("Remove", false);
                mfsRemove.setTextColor(Color.parseColor("#FF8AA0"));
                mfsRemove.setOnClickListener(new FavoriteDialogListener(mfsActivity, mfsDialog, favorite, 1));
                ViewGroup.MarginLayoutParams mfsRemoveParams = new LinearLayout.LayoutParams(0, mfsActivity.dp(50), 1.0F);
                mfsRemoveParams.setMarginStart(mfsActivity.dp(10));
                mfsButtons.addView(mfsRemove, mfsRemoveParams);
                mfsDialog.setContentView(mfsLayout);
                // The window is restyled after show(), and setAttributes applies the new size to
                // the dialog already on screen.
                mfsDialog.show();
                Window mfsWindow = mfsDialog.getWindow();
                // When getWindow() returns null, the default background and size stay, and the
                // long-press is still consumed.
                if (mfsWindow != null) {
                    // A transparent ColorDrawable replaces the default window background, so the
                    // card background set on the layout is what shows.
                    mfsWindow.setBackgroundDrawable(new ColorDrawable(0));
                    WindowManager.LayoutParams mfsWindowParams = new WindowManager.LayoutParams();
                    // copyFrom starts from the current attributes, so only width and height are
                    // changed.
                    mfsWindowParams.copyFrom(mfsWindow.getAttributes());
                    // Width is 88% of the display width in pixels, truncated, then capped at
                    // dp(400). For example, a 1080 px wide screen gives 950 (from 950.4), and 950
                    // is used wherever dp(400) exceeds it.
                    mfsWindowParams.width = Math.min((int) ((float) mfsActivity.getResources().getDisplayMetrics().widthPixels * 0.88F), mfsActivity.dp(400));
                    // The height follows the content rows.
                    mfsWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    mfsWindow.setAttributes(mfsWindowParams);
                    return true;
                }
                return true;
            case 2:
                // Top-up branch: same card layout and cancel settings as the bundle branch, but
                // country and operator come from the entry's codes.
                TopUpActivity topUpActivity = (TopUpActivity) this.target;
                RecipientEntry entry = (RecipientEntry) this.payload;
                Dialog topUpDialog = new Dialog(topUpActivity);
                topUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                topUpDialog.setCancelable(true);
                topUpDialog.setCanceledOnTouchOutside(true);
                LinearLayout topUpLayout = new LinearLayout(topUpActivity);
                topUpLayout.setOrientation(LinearLayout.VERTICAL);
                topUpLayout.setPadding(topUpActivity.dp(18), topUpActivity.dp(14), topUpActivity.dp(18), topUpActivity.dp(18));
                topUpLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                topUpLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView topUpClose = topUpActivity.createTextView(11, Color.parseColor("#32E686"), "X", true);
                topUpClose.setGravity(Gravity.CENTER);
                topUpClose.setPadding(topUpActivity.dp(8), topUpActivity.dp(5), topUpActivity.dp(8), topUpActivity.dp(5));
                topUpClose.setTextSize(18.0F);
                topUpClose.setGravity(Gravity.END);
                topUpClose.setOnClickListener(new DismissClickListener(topUpDialog, 21));
                topUpLayout.addView(topUpClose, TopUpActivity.marginParams(topUpActivity.dp(4)));
                TextView topUpTitle = topUpActivity.createTextView(20, -1, "Favorite Number", true);
                topUpTitle.setGravity(Gravity.CENTER);
                topUpLayout.addView(topUpTitle, TopUpActivity.marginParams(topUpActivity.dp(14)));
                CountryInfo country = CountryInfo.fromCode(entry.countryCode);
                // The operator lookup uses both the entry's operator code and the country resolved
                // from its country code.
                Operator operator = Operator.ofCode(entry.operator, country);
                // When Operator.ofCode returns null, entry.email is shown as the operator text.
                String topUpText = new StringBuilder("Name: ").append(entry.label).append("\nNumber: ").append(entry.mobile)
                        .append("\nCountry: ").append((String) country.name).append("\nOperator: ")
                        .append(operator == null ? entry.email : operator.label).toString();
                TextView topUpDetails = topUpActivity.createTextView(16, -1, topUpText, false);
                topUpDetails.setGravity(Gravity.START);
                topUpDetails.setLineSpacing((float) topUpActivity.dp(5), 1.0F);
                topUpLayout.addView(topUpDetails, TopUpActivity.marginParams(topUpActivity.dp(16)));
                LinearLayout topUpButtons = new LinearLayout(topUpActivity);
                topUpButtons.setOrientation(LinearLayout.HORIZONTAL);
                Button topUpEdit = topUpActivity.createSecondaryButton("Edit");
                topUpEdit.setTextSize(14.0F);
                // FavoriteDialogClickListener gets the top-up dialog and entry; 0 is passed for
                // Edit and 1 for Remove.
                topUpEdit.setOnClickListener(new FavoriteDialogClickListener(topUpActivity, topUpDialog, entry, 0));
                ViewGroup.LayoutParams topUpEditParams = new LinearLayout.LayoutParams(0, topUpActivity.dp(46), 1.0F);
                topUpButtons.addView(topUpEdit, topUpEditParams);
                Button topUpRemove = topUpActivity.createSecondaryButton("Remove");
                topUpRemove.setTextSize(14.0F);
                topUpRemove.setTextColor(Color.parseColor("#FF9D9D"));
                topUpRemove.setOnClickListener(new FavoriteDialogClickListener(topUpActivity, topUpDialog, entry, 1));
                ViewGroup.MarginLayoutParams topUpRemoveParams = new LinearLayout.LayoutParams(0, topUpActivity.dp(46), 1.0F);
                topUpRemoveParams.setMarginStart(topUpActivity.dp(8));
                topUpButtons.addView(topUpRemove, topUpRemoveParams);
                topUpLayout.addView(topUpButtons, TopUpActivity.marginParams(0));
                topUpDialog.setContentView(topUpLayout);
                // As in the bundle branch, display goes through showStyledDialog rather than
                // show().
                topUpActivity.showStyledDialog(topUpDialog);
                return true;
            default:
                // Default branch: any kind other than 0, 1 or 2 treats target as a
                // TransferActivity, and no close X is added to this card.
                TransferActivity transferActivity = (TransferActivity) this.target;
                FavoriteContact contact = (FavoriteContact) this.payload;
                Dialog transferDialog = new Dialog(transferActivity);
                LinearLayout transferLayout = new LinearLayout(transferActivity);
                transferLayout.setOrientation(LinearLayout.VERTICAL);
                transferLayout.setPadding(transferActivity.dp(22), transferActivity.dp(18), transferActivity.dp(22), transferActivity.dp(20));
                transferLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView transferTitle = transferActivity.createTextView(20, -1, "Favorite Account", true);
                transferTitle.setGravity(Gravity.CENTER);
                transferLayout.addView(transferTitle, TransferActivity.createTopMarginParams(transferActivity.dp(10)));
                // The card shows contact.label as Name and contact.detail as Account.
                View accountNameRow = transferActivity.createDetailRow("Name", contact.label);
                transferLayout.addView(accountNameRow, TransferActivity.createTopMarginParams(transferActivity.dp(8)));
                View accountRow = transferActivity.createDetailRow("Account", contact.detail);
                transferLayout.addView(accountRow, TransferActivity.createTopMarginParams(transferActivity.dp(8)));
                LinearLayout transferButtons = new LinearLayout(transferActivity);
                transferButtons.setOrientation(LinearLayout.HORIZONTAL);
                transferButtons.setGravity(Gravity.CENTER);
                transferLayout.addView(transferButtons, TransferActivity.createTopMarginParams(transferActivity.dp(12)));
                View transferEdit = transferActivity.createCompactButton("Edit", true);
                // Edit and Remove are told apart only by constructor argument order: (activity,
                // dialog, contact) for Edit and (activity, contact, dialog) for Remove.
                transferEdit.setOnClickListener(new TransferFavoriteListener(transferActivity, transferDialog, contact));
                ViewGroup.LayoutParams transferEditParams = new LinearLayout.LayoutParams(0, transferActivity.dp(50), 1.0F);
                transferButtons.addView(transferEdit, transferEditParams);
                Button transferRemove = transferActivity.createCompactButton("Remove", false);
                transferRemove.setTextColor(Color.parseColor("#FF8AA0"));
                transferRemove.setOnClickListener(new TransferFavoriteListener(transferActivity, contact, transferDialog));
                ViewGroup.MarginLayoutParams transferRemoveParams = new LinearLayout.LayoutParams(0, transferActivity.dp(50), 1.0F);
                transferRemoveParams.setMarginStart(transferActivity.dp(10));
                transferButtons.addView(transferRemove, transferRemoveParams);
                transferDialog.setContentView(transferLayout);
                transferDialog.show();
                Window transferWindow = transferDialog.getWindow();
                if (transferWindow != null) {
                    transferWindow.setBackgroundDrawable(new ColorDrawable(0));
                    WindowManager.LayoutParams transferWindowParams = new WindowManager.LayoutParams();
                    transferWindowParams.copyFrom(transferWindow.getAttributes());
                    // Same sizing rule as the MFS branch: 88% of the display width, truncated,
                    // capped at dp(400), with the height wrapping the content.
                    transferWindowParams.width = Math.min((int) ((float) transferActivity.getResources().getDisplayMetrics().widthPixels * 0.88F), transferActivity.dp(400));
                    transferWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    transferWindow.setAttributes(transferWindowParams);
                    return true;
                }
                return true;
        }
    }
}
