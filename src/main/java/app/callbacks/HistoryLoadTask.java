/*
 * Loads history items and posts the outcome to the UI thread (mode 0); for an exception other than
 * ApiException it queues itself in mode 1 to show cached items or an error instead. The query
 * string is the cache key captured when the load started, and both paths pass it back so the
 * activity can check whether the filter changed meanwhile.
 */
package app.callbacks;

import com.solriro.app.HistoryActivity;

import java.util.ArrayList;

public final class HistoryLoadTask implements Runnable
{
    public final int mode;
    public final HistoryActivity activity;
    public final String query;

    public HistoryLoadTask(HistoryActivity act, String q, int m)
    {
        mode = m; activity = act; query = q;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0 ->
            {
                    HistoryActivity act = activity;
        String key = query;
        try
        {
        ArrayList items = act.loadHistoryItems();
        // Results and ApiException are handed to the activity with the same key the load began
        // with.
        act.runOnUiThread(() -> act.applyLoadedItems(key, items));
        } catch (ApiException apiErr)
        {
        act.runOnUiThread(() -> act.applyLoadError(key, apiErr));
        } catch (Exception ignored)
        {
        // Any other exception is not passed on; mode 1 handles it with cached data or a generic
        // message.
        act.runOnUiThread(new HistoryLoadTask(act, key, 1));
        }
                    }
            default ->
            {
                    HistoryActivity act = activity;
        String key = query;
        // Nothing is shown if the activity is closing or onCacheKeyChanged returns true for the
        // captured key.
        if (act.isFinishing() || act.isDestroyed() || act.onCacheKeyChanged(key))
        {
        return;
        }
        act.setLoadingState(false, false);
        String current = act.buildCacheKey();
        ArrayList fallback = null;
        // Cached items are copied under the class lock, and only when history was loaded for the
        // same filter as the current cache key.
        synchronized (HistoryActivity.class)
        {
        if (HistoryActivity.historyLoaded && current.equals(HistoryActivity.savedFilter))
        {
            fallback = new ArrayList<>(HistoryActivity.cachedItems);
        }
        }
        if (fallback != null)
        {
            act.showItems(fallback, false);
            app.core.DialogUi.showErrorDialog(act, "History could not be refreshed. Please try again.");
        } else
        {
            act.listContainer.removeAllViews();
            act.listContainer.addView(act.makeInfoText("History could not be loaded. Please swipe down to retry."));
            app.core.DialogUi.showErrorDialog(act, "History could not be loaded. Please try again.");
        }
        // A refresh requested while this load ran is started now, once, with the flag cleared
        // first.
        if (act.pendingRefresh && !act.isFinishing() && !act.isDestroyed())
        {
        act.pendingRefresh = false;
        act.refreshHistory(false);
        }
                    }
        }
    }
}
