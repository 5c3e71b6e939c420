/*
 * Ends the loading state of a profile request and passes the response to the shared error handler.
 * Both mode branches do the same steps: clear loadInProgress, stop the pull-to-refresh spinner,
 * dismiss the loading dialog and drop its reference, then call ApiErrorHandler.handleError with
 * prefStore.
 */
package app.callbacks;

import com.solriro.app.ProfileActivity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.DialogUi;

public final class ProfileRefreshTask implements Runnable
{
    public final int mode;
    public final ProfileActivity activity;
    public final ApiResponse response;

    public ProfileRefreshTask(ProfileActivity act, ApiResponse resp, int m)
    {
        mode = m; activity = act; response = resp;
    }

    @Override
    public void run()
    {
        switch (mode)
        {
            case 0 ->
            {
                    ProfileActivity act = activity;
        ApiResponse resp = response;
        act.loadInProgress = false;
        act.refreshLayout.setRefreshing(false);
        DialogUi.dismissDialog(act.loadingDialog);
        // The reference is cleared after dismissing, so the field no longer points at a closed
        // dialog.
        act.loadingDialog = null;
        ApiErrorHandler.handleError(act, act.prefStore, resp);
                    }
            default ->
            {
                    ProfileActivity act = activity;
        ApiResponse resp = response;
        act.loadInProgress = false;
        act.refreshLayout.setRefreshing(false);
        DialogUi.dismissDialog(act.loadingDialog);
        act.loadingDialog = null;
        ApiErrorHandler.handleError(act, act.prefStore, resp);
                    }
        }
    }
}
