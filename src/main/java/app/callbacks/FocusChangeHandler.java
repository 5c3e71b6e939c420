/*
 * One focus listener serves several screens. The constructor binds a host activity, a target view
 * and a mode, and each focus change dispatches on mode to restyle or scroll that target. The mode
 * fixes which activity and view types are expected, because each branch casts host and view; a
 * mismatch throws ClassCastException on the first focus event. Modes 0, 2, 4 and 5 restyle a
 * layout whether focus is gained or lost, and mode 1 styles an input. Mode 3 and any other value
 * only scroll, and only when focus is gained.
 */
package app.callbacks;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solriro.app.BundleActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import com.solriro.app.base.ActivityHost;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final ActivityHost host;
    public final View view;

    public FocusChangeHandler(ActivityHost host, View view, int mode) {
        this.mode = mode;
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The callback's own view argument is ignored. Every branch acts on the bound view field
        // instead.
        switch (mode) {
            case 0 -> {
                BundleActivity activity = (BundleActivity) this.host;
                LinearLayout linearLayout = (LinearLayout) this.view;
                linearLayout.setBackground(
                    activity.createCardBackground(
                        hasFocus
                    )
                );
            }

            case 1 -> {
                ContactUsActivity activity = (ContactUsActivity) this.host;
                EditText editText = (EditText) this.view;
                activity.styleInput(editText, hasFocus);
            }

            case 2 -> {
                MfsActivity activity = (MfsActivity) this.host;
                LinearLayout linearLayout = (LinearLayout) this.view;
                activity.styleCard(linearLayout, hasFocus);
            }

            case 3 -> {
                MfsActivity activity = (MfsActivity) this.host;
                ScrollView scrollView = (ScrollView) this.view;
                // Only gaining focus scrolls, bringing referenceInput into view inside the bound
                // ScrollView; losing focus does nothing.
                if (hasFocus) {
                    activity.scrollToInput(
                        scrollView,
                        activity.referenceInput
                    );
                }
            }

            case 4 -> {
                TopUpActivity activity = (TopUpActivity) this.host;
                LinearLayout linearLayout = (LinearLayout) this.view;
                linearLayout.setBackground(
                    activity.createSelectorBackground(
                        hasFocus
                    )
                );
            }

            case 5 -> {
                TransferActivity activity = (TransferActivity) this.host;
                LinearLayout linearLayout = (LinearLayout) this.view;
                activity.styleCardBackground(linearLayout, hasFocus);
            }

            // Every mode above 5, and any negative mode, lands here and needs a TransferActivity
            // host and a ScrollView view.
            default -> {
                TransferActivity activity = (TransferActivity) this.host;
                ScrollView scrollView = (ScrollView) this.view;
                if (hasFocus) {
                    activity.scrollToFocusedInput(
                        scrollView,
                        activity.memoInput
                    );
                }
            }
        }
    }
}
