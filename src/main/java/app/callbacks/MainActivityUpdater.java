package app.callbacks;

import com.solriro.app.MainActivity;

import app.api.ApiResponse;

import org.json.JSONObject;

/**
 * Mode 0 applies the unread-count response and other modes apply the profile response. Auth
 * failures go to the shared error handler in both cases.
 */
public final class MainActivityUpdater implements Runnable
{
    public final int mode;
    public final MainActivity activity;
    public final ApiResponse response;

    public MainActivityUpdater(MainActivity act, ApiResponse resp, int m)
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
                    MainActivity act = activity;
        // The in-flight flag is cleared before the result is checked, so a new request can start
        // whatever the outcome.
        act.notificationsLoading = false;
        ApiResponse resp = response;
        if (app.core.ApiErrorHandler.isAuthFailure(resp))
        {
        app.core.ApiErrorHandler.handleError(act, act.session, resp);
        } else if (resp != null && resp.success)
        {
        JSONObject data = resp.data;
        if (data != null)
        {
            // A missing "unread_count" reads as 0.
            act.updateUnreadCount(data.optInt("unread_count", 0));
        }
        }
                    }
            default ->
            {
                    MainActivity act = activity;
        act.profileLoading = false;
        ApiResponse resp = response;
        if (app.core.ApiErrorHandler.isAuthFailure(resp))
        {
        app.core.ApiErrorHandler.handleError(act, act.session, resp);
        } else if (resp.success)
        {
            JSONObject data = resp.data;
        if (data != null)
        {
            // Each field takes the first key present among its alternatives, with the current
            // value passed as the fallback.
            act.profileName = MainActivity.preferValue(MainActivity.firstString(data, "name", "full_name"), act.profileName);
            act.profilePhone = MainActivity.preferValue(MainActivity.firstString(data, "phone", "mobile", "mobile_number"), act.profilePhone);
            act.profileAccountType = MainActivity.preferValue(MainActivity.firstString(data, "role", "account_type"), act.profileAccountType);
            act.profileStatus = MainActivity.preferValue(MainActivity.firstString(data, "account_status", "status"), act.profileStatus);
            act.profileCountry = MainActivity.preferValue(MainActivity.firstString(data, "pricing_country", "market_country", "service_country"), act.profileCountry);
            act.profileCurrency = MainActivity.preferValue(MainActivity.firstString(data, "wallet_currency", "currency"), act.profileCurrency);
            // A blank pricing country is derived from the wallet currency.
            if (MainActivity.isBlank(act.profileCountry))
            {
            act.profileCountry = MainActivity.countryForCurrency(act.profileCurrency);
            }
            act.profilePhotoUrl = MainActivity.preferValue(MainActivity.firstString(data, "profile_photo_url", "profile_photo", "photo_url", "avatar_url"), act.profilePhotoUrl);
            // Views are refreshed only when data was present.
            act.updateProfileViews();
        }
        }
                    }
        }
    }
}
