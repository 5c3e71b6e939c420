package widgets;

import android.view.View;
import android.widget.AdapterView;

import com.solriro.app.ForgotActivity;

/**
 * Kind 1 serves ForgotActivity's NID/Passport spinner: the chosen position becomes documentType
 * and the identity field's hint follows it. Position 1 is "Passport" in the adapter built in
 * ForgotActivity.onCreate, the same mapping verifyIdentity and applySessionData use.
 */
public final class IdentityTypeListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object screen;

    public IdentityTypeListener(int kind, Object screen) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (kind != 1) {
            return;
        }
        ForgotActivity activity = (ForgotActivity) screen;
        activity.documentType = position == 1 ? "PASSPORT" : "NID";
        activity.updateIdentityHint();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // A spinner with a fixed two-item adapter always has a selection; the last type stays.
    }
}
