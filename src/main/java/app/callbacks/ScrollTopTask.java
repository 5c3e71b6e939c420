/*
 * Jumps the given ScrollView to its top-left when run. Both modes do the same thing, so the mode
 * value has no effect on the result.
 */
package app.callbacks;

import android.widget.ScrollView;

public final class ScrollTopTask implements Runnable {
    public final int mode;public final ScrollView scrollView;

    public ScrollTopTask(ScrollView scrollView, int mode) {
        this.mode = mode;this.scrollView = scrollView;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                scrollView.scrollTo(0, 0);
                return;
            }
            default: {
                scrollView.scrollTo(0, 0);
                return;
            }
        }
    }
}
