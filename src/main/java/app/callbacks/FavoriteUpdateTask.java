/*
 * When run, reports a failed favorite-number change on the bundle screen, passing the two buttons
 * and the message view to the screen's error method.
 */
package app.callbacks;

import android.widget.Button;
import android.widget.TextView;

import com.solriro.app.BundleActivity;

public final class FavoriteUpdateTask implements Runnable
{
    public final BundleActivity activity;

    public final TextView messageView;

    public final Button button;

    public final Button otherButton;

    // 0 reports a failed removal, anything else a failed update
    public final int kind;

    /**
     * Parameters come as button, otherButton, messageView, which differs from the order the fields
     * are declared in.
     */
    public FavoriteUpdateTask(final BundleActivity activity,
                              final Button button,
                              final Button otherButton,
                              final TextView messageView,
                              final int kind)
    {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
        this.otherButton = otherButton;
        this.messageView = messageView;
    }

    @Override
    public void run()
    {
        final int mode = kind;

        BundleActivity screen = activity;

        final Button first = button;

        final Button second = otherButton;

        final TextView message = messageView;

        // Kind 0 goes to the removal error, and every other value, not only 1, goes to the
        // validation error with null as its last argument.
        switch(mode)
        {
            case 0:
            {

                screen.showRemoveError("Favorite number could not be removed. Please try again.", first, second, message);

                return;
            }

            case 1: default:
            {

                screen.showValidationError("Favorite number could not be updated. Please try again.", first, second, message, null);

                return;
            }
        }
    }
}
