package app.callbacks;

import com.solriro.app.MainActivity;

import refresh.ActionCallback;
import refresh.RefreshListener;

/**
 * Forwards a swipe refresh to the main screen.
 */
public final class MainRefreshListener implements ActionCallback, RefreshListener {
    public final MainActivity mainScreen;

    public MainRefreshListener(MainActivity a) { this.mainScreen = a; }

    @Override
    public void onRefresh() {
        // The refresh is tagged with the "swipe_refresh" string.
        mainScreen.refresh("swipe_refresh");
    }
}
