/*
 * Focus listener for registration fields: on gaining focus, kind 0 scrolls the field into view,
 * and any other kind opens the date picker and then scrolls. Losing focus does nothing.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.RegisterActivity;

public final class RegisterFocusListener implements View.OnFocusChangeListener {

    public final int kind;
    public final RegisterActivity activity;



    public RegisterFocusListener(RegisterActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind){
            case 0: {
                if (hasFocus) {
                    activity.scrollToView(view);
                }
                break;
            }
            default: {
                if (hasFocus) {
                    // The date picker is shown before scrolling, on every focus gain of this
                    // field.
                    activity.showDatePicker();
                    activity.scrollToView(view);
                }
            }
        }
    }
}
