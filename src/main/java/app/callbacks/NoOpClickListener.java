package app.callbacks;

import android.view.View;

/**
 * Setting this listener makes a view clickable, so its taps are consumed.
 */
public final class NoOpClickListener implements View.OnClickListener{

    @Override
    public void onClick(View view) {
        // Clicks are consumed without any action.
    }
}
