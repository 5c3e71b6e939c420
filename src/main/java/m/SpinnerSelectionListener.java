package m;

import android.view.View;
import android.widget.AdapterView;

import com.solriro.app.znews.ZNewsCreatePostActivity;

/**
 * Spinner selection listeners by kind. Kind 3: the ZNews category spinner, whose choice decides
 * whether the device specification panel shows.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public SpinnerSelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (kind == 3) {
            ((ZNewsCreatePostActivity) target).updateSpecsVisibility();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        if (kind == 3) {
            ((ZNewsCreatePostActivity) target).updateSpecsVisibility();
        }
    }
}
