/*
 * Applies the result of a background load to a screen, as a Runnable that carries a kind code, a
 * target screen, a payload and a boolean. run() switches on the kind, casts the target and payload
 * to the types that case expects, and calls back into that screen's fields and methods. The
 * boolean's meaning depends on the case: for most it marks a follow-up or paged load rather than a
 * first load, and for the login case it marks fingerprint mode. Whoever builds a task must pair
 * the kind with a matching target and payload type, or the casts in run() throw
 * ClassCastException.
 */
package app.messaging;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.R;
import com.solriro.app.ReferralActivity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.DialogUi;


import com.solriro.app.base.ActivityHost;



import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    /**
     * Selects the case in run(); any value other than 2 to 5 is handled by the referral history
     * case.
     */
    public final int kind;
    public final Object target;
    /**
     * Read per case: an append or follow-up load flag for most cases, fingerprint mode for the
     * login case.
     */
    public final boolean flag;
    public final Object payload;

    public ActivityTask(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }
    /**
     * Same fields as the four-argument constructor, but the arguments come in a different order,
     * with the append flag passed before the kind.
     */
    public ActivityTask(ActivityHost activity, ApiResponse res, boolean append, int kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = res;
        this.flag = append;
    }
    @Override
    public final void run() {
        // Kinds 2 to 5 have their own cases, and every other kind falls through to the referral
        // history case. Kinds 0 and 1 (notification delegate, camera capture) are left out with
        // their only callers, NotificationDelegate and RetentionCallback (see README).
        switch (this.kind) {
            case 2: {
                AddMoneyActivity activity = (AddMoneyActivity) this.target;
                ApiResponse res = (ApiResponse) this.payload;
                boolean append = this.flag;
                // Only a first load clears the loading state, so a follow-up load leaves the
                // screen's indicator as it is.
                if (!append) {
                    activity.setLoading("", false);
                }
                if (ApiErrorHandler.isAuthError(res)) {
                    // The static profile and its key are cleared together under the class lock
                    // before the auth handler runs, so neither can outlive the other.
                    synchronized (AddMoneyActivity.class) {
                        AddMoneyActivity.cachedProfile = null;
                        AddMoneyActivity.cachedUserKey = "";
                    }
                    ApiErrorHandler.handleAuthError(activity, activity.sessionStore, res);
                } else if (!res.success || res.data == null) {
                    if (!append) {
                        String msg = res.message.isEmpty() ? "Add Money options could not be loaded. Please try again." : res.message;
                        DialogUi.showErrorDialog(activity, msg);
                    }
                } else {
                    JSONObject d = res.data;
                    String key = activity.buildCacheKey();
                    synchronized (AddMoneyActivity.class) {
                        try {
                            // The data is stored as a copy made by round-tripping through a
                            // string, so later changes to d made by applyProfile do not reach the
                            // cache. If copying fails, both cache fields are reset and the profile
                            // is still applied.
                            AddMoneyActivity.cachedProfile = new JSONObject(d.toString());
                            AddMoneyActivity.cachedUserKey = key;
                        } catch (Exception ex) {
                            AddMoneyActivity.cachedProfile = null;
                            AddMoneyActivity.cachedUserKey = "";
                        }
                    }
                    activity.applyProfile(d);
                }
                return;
            }
            case 3: {
                ContactUsActivity a = (ContactUsActivity) this.target;
                boolean append = this.flag;
                String ticketId = (String) this.payload;
                if (!append) {
                    a.dismissLoading();
                }
                // The error appears only on a first load while the screen is still in state 5
                // showing this same ticket, so a late failure for a ticket that is no longer open
                // changes nothing. The payload must not be null, because equals is called on it.
                if (!append && a.screenState == 5 && ticketId.equals(a.activeTicketId)) {
                    a.showMessage("Ticket could not be loaded.");
                    a.showTicketList();
                }
                return;
            }
            case 4: {
                LoginActivity a = (LoginActivity) this.target;
                ApiResponse res = (ApiResponse) this.payload;
                boolean fingerprintMode = this.flag;
                // The dialog is dismissed before any check, so every outcome below leaves it
                // closed.
                a.dismissLoadingDialog();
                // Checks run in a fixed order: account state, then rate limit, then session error.
                // The first one that handles the response stops the rest, and only when none
                // applies is the login data itself examined.
                if (!a.handleAccountState(res)) {
                    if (LoginActivity.isRateLimited(res)) {
                        a.showError(LoginActivity.rateLimitMessage(res));
                    } else if (!a.handleSessionError(res)) {
                        JSONObject data = res.data;
                        if (!res.success || data == null) {
                            a.showError(a.errorMessageFor("Fingerprint login failed. Please use your PIN.", res));
                            // A failed fingerprint login with no saved session sends the user back
                            // to the phone-number step, because a PIN login has nothing to fall
                            // back on there.
                            if (fingerprintMode && !a.sessionStore.hasSavedSession()) {
                                a.showPhoneStep();
                            }
                        } else {
                            // A successful login resets the stored local PIN attempt counter to 0
                            // before the data is handed on.
                            a.sessionStore.prefs.edit().putInt("local_pin_attempts", 0).apply();
                            a.handleLoginResponse("", data);
                        }
                    }
                }
                return;
            }
            case 5: {
                NotificationCenterActivity a = (NotificationCenterActivity) this.target;
                boolean append = this.flag;
                String notificationId = (String) this.payload;
                a.onLoadResult(notificationId, append);
                return;
            }

            default: {
                ReferralActivity a = (ReferralActivity) this.target;
                ArrayList<JSONObject> local = a.historyList;
                ApiResponse res = (ApiResponse) this.payload;
                boolean append = this.flag;

                // The loading flag and the see-more button are restored before any early return,
                // so an auth error or a failure cannot leave paging stuck or the button disabled.
                a.isLoadingMore = false;
                if (append) {
                    a.seeMoreButton.setEnabled(true);
                    a.seeMoreButton.setText("See more...");
                }
                if (ApiErrorHandler.isAuthError(res)) {
                    ApiErrorHandler.handleAuthError(a, a.sessionPrefs, res);
                    return;
                }

                if (!res.success || res.data == null) {
                    String msg = ReferralActivity.messageOrDefault(res.message, "Reward history could not be loaded.");
                    // A failed first load shows the retry placeholder only when no rows are held,
                    // so rows already on screen stay visible. A failed paged load reports the
                    // error in a dialog instead.
                    if (!append && local.isEmpty()) {
                        a.showHistoryPlaceholder("Reward history could not be loaded. Pull down to retry.");
                    }
                    if (append) {
                        DialogUi.showErrorDialog(a, msg);
                    }
                    return;
                }

                JSONObject data = res.data;

                // A missing history object counts as empty. A missing items array leaves rows
                // null, and the loop condition below then skips it.
                JSONObject history = data.optJSONObject("history");
                if (history == null) {
                    history = new JSONObject();
                }

                JSONArray rows = history.optJSONArray("items");

                // A first load replaces the list and a paged load extends it.
                if (!append) {
                    local.clear();
                }

                // Seeded with the payout ids already held so that rows repeated across pages are
                // dropped. For example, if the list holds A and B and the page returns B, C and a
                // row with no id, then C and the id-less row are added.
                HashSet<String> loaded = new HashSet<>();
                for (int i = 0; i < local.size(); i++) {
                    loaded.add(local.get(i).optString("payout_id", ""));
                }

                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row == null) {
                        continue;
                    }

                    String payoutId = row.optString("payout_id", "");
                    // Rows without an id are always added, because the empty check runs before the
                    // set lookup.
                    if (payoutId.isEmpty() || loaded.add(payoutId)) {
                        local.add(row);
                    }
                }

                // The paging state comes from the latest page. When it is absent, paging stops
                // with hasMore false, a 0 page value and an empty cursor.
                a.hasMore = history.optBoolean("has_more", false);
                a.nextPage = history.optLong("next_before", 0);
                a.nextCursor = history.optString("next_before_id", "");

                // The container is rebuilt from the whole list on every load, not only from the
                // rows that are new.
                a.historyContainer.removeAllViews();

                if (local.isEmpty()) {
                    a.showHistoryPlaceholder("No referral rewards yet.");
                } else {
                    for (JSONObject row : local) {
                        ViewGroup container = a.historyContainer;
                        LinearLayout rowLayout = new LinearLayout(a);
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                        rowLayout.setPadding(a.dp(14), a.dp(13), a.dp(14), a.dp(13));
                        rowLayout.setBackgroundResource(R.drawable.bg_dashboard_mini_tile);

                        LinearLayout textColumn = new LinearLayout(a);
                        textColumn.setOrientation(LinearLayout.VERTICAL);
                        String payoutType = row.optString("payout_type", "").toUpperCase(Locale.US);
                        String provider = row.optString("provider", "").toUpperCase(Locale.US);
                        // The payout type is checked first. Otherwise the provider picks one of
                        // two labels, and any unknown or missing provider gets the second one.
                        // Both values are upper-cased, so the comparison ignores case.
                        String title = "BD_ONETIME".equals(payoutType) ? "Bangladesh referral reward"
                                : ("NAGAD".equals(provider) ? "Nagad" : "bKash").concat(" success commission");
                        textColumn.addView(a.createText(14, -1, title, true));

                        // The completion time is preferred, with the creation time as the
                        // fallback. A value of 0 or less is shown as "-".
                        long timestamp = row.optLong("completed_at", row.optLong("created_at", 0L));
                        String name = row.optString("referred_name_masked", "Example Wallet user");
                        String when;
                        if (timestamp <= 0L) {
                            when = "-";
                        } else {
                            // values this small are seconds, not milliseconds
                            if (timestamp < 100000000000L) {
                                // For example, 1700000000 is below the threshold, so it becomes
                                // 1700000000000 ms, while a value that is already in milliseconds
                                // is left unchanged.
                                timestamp *= 1000L;
                            }
                            when = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(timestamp));
                        }
                        String subtitle = name + "  |  " + when;
                        TextView subtitleView = a.createText(12, a.getColor(R.color.zpay_text_muted), subtitle, false);
                        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        subtitleParams.bottomMargin = a.dp(3);
                        textColumn.addView(subtitleView, subtitleParams);
                        // A width of 0 with weight 1 lets the text column take the remaining
                        // space, which keeps the amount pinned to the end.
                        rowLayout.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                        // A status of COMPLETED, in any case, colours the amount green, and every
                        // other status colours it amber.
                        boolean completed = "COMPLETED".equals(row.optString("status", "").toUpperCase(Locale.US));
                        TextView amountView = a.createText(15,
                                a.getColor(completed ? R.color.zpay_green : R.color.zpay_amber),
                                ReferralActivity.formatAmount(row.optDouble("amount", 0.0), row.optString("currency", "")),
                                true);
                        amountView.setGravity(Gravity.END);
                        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        amountParams.leftMargin = a.dp(10);
                        rowLayout.addView(amountView, amountParams);

                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.bottomMargin = a.dp(8);
                        container.addView(rowLayout, rowParams);
                    }
                }

                // The button is hidden whenever the last page reported no more rows, including
                // after an empty first load.
                a.seeMoreButton.setVisibility(a.hasMore ? View.VISIBLE : View.GONE);
                return;
            }
        }
    }
}
