package app.callbacks;

import com.solriro.app.MainActivity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Forwards a swipe refresh to the main screen.
 */
public final class MainRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MainActivity mainScreen;

    public MainRefreshListener(MainActivity a) { this.mainScreen = a; }

    @Override
    public void onRefresh() {
        // A swipe is a full (not silent) reload, so a failure still shows its error.
        mainScreen.loadHome(false);
    }
}
