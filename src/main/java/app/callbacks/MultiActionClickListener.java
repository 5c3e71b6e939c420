/*
 * Handles clicks for many screens with one class: the int kind picks a branch, and two untyped
 * Object slots carry that branch's inputs. onClick casts each slot to the type its branch expects,
 * so the caller must pass matching objects or a ClassCastException follows. Branches mostly clear
 * stale selection state on the target activity and move it to the next step. Others open another
 * screen or an outside app, or dismiss a dialog and then run a follow-up. Guard flags on the
 * activities (infoOpening, referralOpening, isReady, checkingReceiver) stop repeated taps from
 * launching the same screen or lookup twice.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.BkashSendMoneyActivity;
import com.solriro.app.BundleActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.HistoryActivity;
import com.solriro.app.InfoActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.NagadSendMoneyActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.ReferralActivity;
import com.solriro.app.ToolsActivity;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import app.core.DialogUi;

import java.util.ArrayList;
import java.util.Locale;

public final class MultiActionClickListener implements View.OnClickListener {
    /**
     * Kinds 0 to 15 have their own branches. Any other value takes default, which expects a
     * TransferActivity in primary and a ScrollView in secondary.
     */
    public final int kind;

    public final Object primary;

    public final Object secondary;

    // The dialog is the primary object, the host activity the secondary one.
    public MultiActionClickListener(ActivityHost host, Dialog dialog, int className) {
        this.kind = className;
        this.secondary = host;
        this.primary = dialog;
    }

    /**
     * Arguments go in the order kind, primary, secondary, and each branch below names the type it
     * casts each slot to.
     */
    public MultiActionClickListener(int className, Object primary, Object secondary) {
        this.kind = className;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            // The dialog is dismissed before the optional follow-up runs. A null Runnable just
            // closes the dialog.
            case 0: {
                Dialog dialog = (Dialog)this.primary;
                Runnable action = (Runnable)this.secondary;
                dialog.dismiss();
                if (action != null) {
                    action.run();
                }

                return;
            }
            case 1: {
                // Picking a bundle clears every per-purchase field (number, preview, request id,
                // PIN and both verification flags), so nothing from an earlier offer carries into
                // the number-entry step. A null offer is ignored.
                BundleActivity bundleActivity = (BundleActivity)this.primary;
                BundleOffer offer = (BundleOffer)this.secondary;
                if (offer != null) {
                    bundleActivity.selectedBundle = offer;
                    bundleActivity.previewJson = null;
                    bundleActivity.pendingRequestId = "";
                    bundleActivity.mobileNumber = "";
                    bundleActivity.previewNumber = "";
                    bundleActivity.pinText = "";
                    bundleActivity.pinVerified = false;
                    bundleActivity.previewReference = "";
                    bundleActivity.fingerprintVerified = false;
                    bundleActivity.resetSelectionState();
                    bundleActivity.pendingNumberLabel = "";
                    bundleActivity.showNumberEntry();
                }

                return;
            }
            case 2: {
                BundleActivity bundleActivity = (BundleActivity)this.primary;
                RecipientDetails recipient = (RecipientDetails)this.secondary;
                // The favorite's number is normalized before it is stored and written into the
                // input, and the cursor is placed at the end of the text.
                bundleActivity.mobileNumber = BundleActivity.normalizeNumber(recipient.accountNumber);
                bundleActivity.previewNumber = recipient.label;
                bundleActivity.previewJson = null;
                bundleActivity.pendingRequestId = "";
                bundleActivity.pinVerified = false;
                bundleActivity.previewReference = "";
                bundleActivity.fingerprintVerified = false;
                bundleActivity.pinText = "";
                bundleActivity.resetSelectionState();
                bundleActivity.hideKeyboard();
                if (bundleActivity.numberInput != null) {
                    bundleActivity.numberInput.setText(bundleActivity.mobileNumber);
                    bundleActivity.numberInput.setSelection(bundleActivity.numberInput.getText().length());
                }

                // A number that does not match the chosen operator only triggers a warning; it
                // stays filled in.
                if (!BundleActivity.matchesOperator(bundleActivity.selectedOperator, bundleActivity.mobileNumber)) {
                    DialogUi.showErrorDialog(bundleActivity, "This favorite number does not match the selected operator.");
                }

                return;
            }
            case 3: {
                BundleActivity bundleActivity = (BundleActivity)this.primary;
                String operator = (String)this.secondary;
                ArrayList offers = bundleActivity.bundleOffers;
                // Changing operator is refused while a PIN prompt request is pending.
                if (bundleActivity.pendingPinPrompt) {
                    DialogUi.showErrorDialog(bundleActivity, "Please wait until the request finishes.");
                } else {
                    boolean sameOperator = operator.equals(bundleActivity.selectedOperator);
                    bundleActivity.selectedOperator = operator;
                    bundleActivity.selectedBundle = null;
                    bundleActivity.previewJson = null;
                    bundleActivity.pendingRequestId = "";
                    bundleActivity.mobileNumber = "";
                    bundleActivity.pinText = "";
                    bundleActivity.pinVerified = false;
                    bundleActivity.previewReference = "";
                    bundleActivity.fingerprintVerified = false;
                    bundleActivity.resetSelectionState();
                    bundleActivity.pendingNumberLabel = "";
                    // The PIN input and continue button references are dropped, so the next render
                    // creates fresh views. screenState 2 marks the bundle-list step.
                    bundleActivity.pinInput = null;
                    bundleActivity.continueButton = null;
                    bundleActivity.screenState = 2;
                    // Reuse the loaded offers when the same operator is picked again.
                    if (sameOperator && !offers.isEmpty()) {
                        bundleActivity.showBundleList();
                    } else {
                        // The old operator's offers are cleared before the loading placeholders
                        // for the new operator are shown.
                        offers.clear();
                        bundleActivity.showLoadingPlaceholders(bundleActivity.selectedOperator);
                    }
                }

                return;
            }
            case 4: {
                ContactUsActivity contactActivity = (ContactUsActivity)this.secondary;
                Dialog dialog = (Dialog)this.primary;
                // The dialog closes first, then the draft is reset and the ticket list refreshed.
                dialog.dismiss();
                contactActivity.resetDraft();
                contactActivity.refreshTickets();
                return;
            }
            case 5: {
                // The callback's own kind picks the channel: 2 dials, 3 writes an email, and any
                // other value opens a messaging web link.
                AttachmentCallback callback = (AttachmentCallback)this.primary;
                String contact = (String)this.secondary;
                ContactUsActivity contactActivity;
                switch (callback.kind) {
                    case 2:
                        contactActivity = callback.contactScreen;

                        try {
                            // Uri.fromParts builds a tel URI from the trimmed number. If no app
                            // can handle it, the exception is caught and a message is shown.
                            contactActivity.startActivity(new Intent("android.intent.action.DIAL", Uri.fromParts("tel", contact.trim(), (String)null)));
                        } catch (Exception e) {
                            contactActivity.showMessage("Dialer could not be opened.");
                        }

                        return;
                    case 3:
                        contactActivity = callback.contactScreen;

                        try {
                            contactActivity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse("mailto:".concat(contact))));
                        } catch (Exception e) {
                            contactActivity.showMessage("Email app could not be opened.");
                        }

                        return;
                    default:
                        contactActivity = callback.contactScreen;
                        // Every non-digit is stripped, so "+12 345-67" becomes "1234567" before it
                        // is appended to the link.
                        String digits = contact.replaceAll("\\D+", "");

                        try {
                            contactActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/" + digits)));
                        } catch (Exception e) {
                            contactActivity.showMessage("WhatsApp could not be opened.");
                        }

                        return;
                }
            }
            case 6: {
                MainActivity mainActivity = (MainActivity)this.primary;
                Runnable action = (Runnable)this.secondary;
                // The action is handed to the activity's runWhenReady rather than run directly.
                mainActivity.runWhenReady(action);
                return;
            }
            case 7: {
                MainActivity mainActivity = (MainActivity)this.secondary;
                Dialog dialog = (Dialog)this.primary;
                // The dialog closes before the home screen reloads with false.
                dialog.dismiss();
                mainActivity.loadHome(false);
                return;
            }
            case 8: {
                MainActivity mainActivity = (MainActivity)this.primary;
                FourStrings item = (FourStrings)this.secondary;
                // The key is the item's first string, or its upper-cased second string when the
                // first is empty; the first string is used exactly as given. Checks run in order
                // and the first match wins. For example, "TOPUP_BUNDLE" opens top-up, not bundles.
                // Unmatched keys show the item's third string with " is coming soon."
                String key = item.first.isEmpty() ? item.second.toUpperCase(Locale.US) : item.first;
                if (key.contains("ADD_MONEY")) {
                    mainActivity.openScreen(AddMoneyActivity.class);
                } else if (key.contains("TOPUP") || key.contains("TOP_UP")) {
                    mainActivity.openScreen(TopUpActivity.class);
                } else if (key.contains("BUNDLE")) {
                    mainActivity.openScreen(BundleActivity.class);
                } else if (!key.contains("BKASH") && !key.contains("NAGAD")) {
                    if (MainActivity.isToolsKey(key)) {
                        mainActivity.openScreen(ToolsActivity.class);
                    } else if (!key.contains("SHOPPING") && !key.contains("SHOP")) {
                        if (!key.contains("REFERRAL") && !key.contains("REFER")) {
                            if (key.contains("HISTORY")) {
                                mainActivity.openScreen(HistoryActivity.class);
                            } else if (key.contains("PROFILE")) {
                                mainActivity.openProfile();
                            } else if (key.contains("TRANSFER")) {
                                mainActivity.openScreen(TransferActivity.class);
                            } else if (!key.contains("CONTACT") && !key.contains("SUPPORT")) {
                                if (!key.contains("INFO") && !key.contains("ABOUT")) {
                                    DialogUi.showErrorDialog(mainActivity, item.third.concat(" is coming soon."));
                                } else if (!mainActivity.infoOpening) {
                                    mainActivity.infoOpening = true;
                                    mainActivity.startActivity(new Intent(mainActivity, InfoActivity.class));
                                    mainActivity.rootView.postDelayed(new MainUiTask(mainActivity, 24), 700L);
                                }
                            } else {
                                mainActivity.openScreen(ContactUsActivity.class);
                            }
                        } else if (!mainActivity.referralOpening) {
                            // This works like the info branch above: referralOpening blocks repeat
                            // launches, and a MainUiTask of kind 25 is posted 700 ms later.
                            mainActivity.referralOpening = true;
                            mainActivity.startActivity(new Intent(mainActivity, ReferralActivity.class));
                            mainActivity.rootView.postDelayed(new MainUiTask(mainActivity, 25), 700L);
                        }
                    } else {
                        // This opens a fixed web address. Only ActivityNotFoundException is caught
                        // and turned into an error dialog.
                        try {
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://storefront.example")));
                        } catch (ActivityNotFoundException e) {
                            DialogUi.showErrorDialog(mainActivity, "Unable to open StoreFront on this device.");
                        }
                    }
                } else {
                    // NAGAD is tested first, so a key containing both send-money names opens the
                    // NAGAD screen.
                    mainActivity.openScreen(key.contains("NAGAD") ? NagadSendMoneyActivity.class : BkashSendMoneyActivity.class);
                }

                return;
            }
            case 9: {
                MfsActivity mfsActivity = (MfsActivity)this.primary;
                FavoriteDraft draft = (FavoriteDraft)this.secondary;
                // The favorite's number becomes the receiver. Amount options are loaded first when
                // no wallet currency is known yet; otherwise the flow goes straight to the amount
                // step.
                mfsActivity.receiverNumber = draft.number;
                mfsActivity.hideKeyboard();
                if (mfsActivity.walletCurrency.isEmpty()) {
                    mfsActivity.loadAmountOptions();
                } else {
                    mfsActivity.showAmountStep();
                }

                return;
            }
            case 10: {
                MfsActivity mfsActivity = (MfsActivity)this.primary;
                ScrollView scroll = (ScrollView)this.secondary;
                // Scrolls the given ScrollView to the reference input.
                mfsActivity.scrollToInput(scroll, mfsActivity.referenceInput);
                return;
            }
            case 11: {
                ProfileActivity profileActivity = (ProfileActivity)this.secondary;
                Dialog dialog = (Dialog)this.primary;
                // commit() writes the preference synchronously and reports success. On failure the
                // dialog stays open so the user can try again.
                boolean saved = profileActivity.prefStore.prefs.edit().putBoolean("biometric_enabled", false).commit();
                if (!saved) {
                    profileActivity.showErrorToast("Fingerprint setting could not be saved. Please try again.");
                } else {
                    dialog.dismiss();
                    profileActivity.renderProfile("");
                    DialogUi.showSuccessDialog(profileActivity, "Disabled", "Fingerprint has been disabled on this phone.", (Runnable)null);
                }

                return;
            }
            case 12: {
                ReferralActivity referralActivity = (ReferralActivity)this.primary;
                ImageButton button = (ImageButton)this.secondary;
                // isReady, together with disabling the button, keeps repeated taps from opening
                // the notification center twice. A UiTask of kind 12 is posted on the button 700
                // ms later.
                if (!referralActivity.isReady) {
                    referralActivity.isReady = true;
                    button.setEnabled(false);
                    referralActivity.startActivity(new Intent(referralActivity, NotificationCenterActivity.class));
                    button.postDelayed(new UiTask(12, referralActivity, button), 700L);
                }

                return;
            }
            case 13: {
                Operator operator = (Operator)this.secondary;
                TopUpActivity topUp = (TopUpActivity)this.primary;
                // Choosing an operator by hand marks it and the mode "MANUAL", and clears any
                // chosen code and offer.
                topUp.selectedOperator = operator.withRemark("MANUAL");
                topUp.selectionMode = "MANUAL";
                topUp.selectedCode = "";
                topUp.selectedOffer = null;
                topUp.renderOptions();
                return;
            }
            case 14: {
                TopUpActivity topUp = (TopUpActivity)this.primary;
                RecipientEntry entry = (RecipientEntry)this.secondary;
                // The country is set before the number is normalized and validated, because both
                // steps depend on it.
                topUp.selectedCountry = CountryInfo.fromCode(entry.countryCode);
                topUp.phoneNumber = entry.mobile;
                topUp.accountName = entry.label;
                topUp.favoriteSelected = true;
                topUp.selectedCode = "";
                topUp.selectedOffer = null;
                topUp.resetSelection();
                topUp.phoneNumber = TopUpActivity.normalizeNumber(topUp.phoneNumber, topUp.selectedCountry);
                // Checks run in order: the number, the loaded config, then operator errors for the
                // country. Each failure sets the mode to "NONE" and clears the operator, and only
                // an invalid number returns to step one.
                if (!TopUpActivity.isValidNumber(topUp.phoneNumber, topUp.selectedCountry)) {
                    topUp.selectionMode = "NONE";
                    topUp.selectedOperator = null;
                    topUp.showStepOne();
                    DialogUi.showErrorDialog(topUp, TopUpActivity.invalidNumberMessage(topUp.selectedCountry));
                } else if (!TopUpActivity.isValidConfig(topUp.config)) {
                    topUp.selectionMode = "NONE";
                    topUp.selectedOperator = null;
                    topUp.showMessage("Top-up options could not be loaded. Please retry.");
                } else {
                    String error = topUp.operatorError(topUp.selectedCountry);
                    if (error != null) {
                        topUp.selectionMode = "NONE";
                        topUp.selectedOperator = null;
                        topUp.showMessage(error);
                    } else {
                        CountryInfo country = topUp.selectedCountry;
                        // The favorite's operator is looked up by name for the country. If none is
                        // found, the operator stays null, the options are redrawn and an error is
                        // shown. Otherwise the operator is tagged "FAVORITE".
                        Operator operator = topUp.findOperator(entry.operator, country);
                        topUp.selectedOperator = operator;
                        if (operator == null) {
                            topUp.selectionMode = "NONE";
                            topUp.renderOptions();
                            DialogUi.showErrorDialog(topUp, "This operator is currently unavailable. Please select another operator.");
                        } else {
                            topUp.selectionMode = "FAVORITE";
                            topUp.selectedOperator = operator.withRemark("FAVORITE");
                            topUp.renderFavorite();
                        }
                    }
                }

                return;
            }
            case 15: {
                TransferActivity transfer = (TransferActivity)this.primary;
                FavoriteContact contact = (FavoriteContact)this.secondary;
                // The masked number is kept for display and the raw number for the input, and any
                // scanned QR payload is cleared so it cannot override the favorite.
                transfer.receiverMasked = TransferActivity.maskPhone(contact.detail);
                transfer.receiverPhone = contact.detail;
                transfer.senderName = contact.label;
                transfer.scannedQrPayload = "";
                if (transfer.phoneInput != null) {
                    transfer.phoneInput.setText(transfer.receiverPhone);
                    transfer.phoneInput.setSelection(transfer.phoneInput.getText().length());
                }

                transfer.hideKeyboard();
                String receiver = transfer.receiverPhone;
                // Only one receiver lookup runs at a time.
                if (!transfer.checkingReceiver) {
                    transfer.checkingReceiver = true;
                    transfer.showLoading("Checking receiver...");
                    transfer.backgroundExecutor.execute(new RecipientLookupTask(transfer, receiver, 0));
                }

                return;
            }
            default: {
                TransferActivity transfer = (TransferActivity)this.primary;
                ScrollView scroll = (ScrollView)this.secondary;
                // This is the fallback for unlisted kinds: it scrolls the ScrollView to the memo
                // input.
                transfer.scrollToFocusedInput(scroll, transfer.memoInput);
                return;
            }
        }
    }
}
