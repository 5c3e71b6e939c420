/*
 * Runs one of thirteen jobs, chosen by taskType, for the profile, referral, registration, tools,
 * transfer and session code. Each job reads its inputs from three untyped argument slots and casts
 * them to the types it expects, so a caller that puts the wrong object in a slot gets a
 * ClassCastException from run(). Jobs that do network or file work return their results by
 * building another runnable and posting it with runOnUiThread. The tools screen chains jobs: the
 * video list (9) queues thumbnail fetches (6), each fetch posts its image (8), and the statement
 * download (5) posts its file to the viewer step (7). A taskType outside 0 to 12 matches no case,
 * so run() does nothing.
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solriro.app.ProfileActivity;
import com.solriro.app.R;
import com.solriro.app.ReferralActivity;
import com.solriro.app.RegisterActivity;
import com.solriro.app.ToolsActivity;
import com.solriro.app.TransferActivity;
import app.api.ApiClient;
import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.BiometricKeyHelper;
import app.core.DialogUi;
import app.session.SessionManager;
import text.TextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    // Selects the branch that run() executes
    public final int taskType;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * The general constructor puts its second parameter in thirdArg and its third in secondArg.
     * Every case is written for this order: for example, new TaskRunnable(activity, button, file,
     * 7) gives case 7 the File in secondArg and the Button in thirdArg. Swapping the assignments
     * would break every caller of this constructor.
     */
    public TaskRunnable(Object first, Object second, Object third, int taskType) {
        this.taskType    = taskType;
        this.firstArg  = first;
        this.thirdArg = second;
        this.secondArg  = third;
    }


    /**
     * Fixes taskType to 3, the registration location check, and stores the arguments in declared
     * order: the location in secondArg and the note in thirdArg. A null location is allowed; case
     * 3 then sends the request without GPS fields.
     */
    public TaskRunnable(RegisterActivity activity, Location location,
        String optionalNote) {
        this.taskType    = 3;
        this.firstArg  = activity;
        this.secondArg  = location;
        this.thirdArg = optionalNote;
    } 

    /**
     * Fixes taskType to 10, biometric key registration. The PIN goes in thirdArg and the client
     * and session in the first two slots, which is the layout case 10 casts from.
     */
    public TaskRunnable(String biometricPin, ApiClient client, SessionManager session) {
        this.taskType    = 10;
        this.thirdArg = biometricPin;
        this.firstArg  = client;
        this.secondArg = session;
    } 


    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                ProfileActivity activity = (ProfileActivity) firstArg;
                String url   = (String) thirdArg;
                Bitmap bitmap = (Bitmap)secondArg;
                ImageView photoView = activity.photoView;
                // The tag check drops the result when the view has since been given a different
                // URL, or when the view is gone. A late bitmap therefore never replaces a newer
                // photo, and the static cache is only updated when the bitmap is actually shown.
                if (photoView != null && url.equals(photoView.getTag())) {
                    // Static fields, so the URL and bitmap pair outlives this activity instance
                    // and is shared by every ProfileActivity.
                    ProfileActivity.cachedPhotoUrl    = url;
                    ProfileActivity.cachedPhotoBitmap = bitmap;
                    photoView.setImageBitmap(bitmap);
                    photoView.setVisibility(View.VISIBLE);
                    activity.initialsView.setVisibility(View.GONE);
                }
                break;
            }


            case 1: {
                ReferralActivity activity = (ReferralActivity) firstArg;
                String referralCode = (String)thirdArg;
                String  deviceKey = (String)secondArg;
                try {
                    JSONObject body = new JSONObject();
                    body.put("referral_code", referralCode);
                    body.put("referral_device_key", deviceKey);
                    // Sends the code together with the device key in one claim request. Any
                    // exception, including a failure while building the JSON, goes to the error
                    // runnable instead of the response handler.
                    ApiResponse response = activity.rewardStore.post("referral/claim.php", body, 15000);
                    // The reply, successful or not, goes to UiTask type 13 on the UI thread. All
                    // checks on the reply happen there.
                    activity.runOnUiThread(new UiTask(13, activity, response));
                } catch (Exception unused) {
                    activity.runOnUiThread(new ReferralErrorTask(activity, 1));
                }
                break;
            }

            case 2: {
                ReferralActivity                activity     = (ReferralActivity) firstArg;
                ApiResponse overviewResponse   = (ApiResponse)thirdArg;
                ApiResponse claimResponse = (ApiResponse)secondArg;
                // The fetch flag, refresh spinner and loading dialog are cleared before any result
                // check, so every exit from this case leaves the screen ready for another
                // pull-to-refresh.
                activity.isFetching = false;
                activity.refreshLayout.setRefreshing(false);
                DialogUi.dismissDialog(activity.loadingDialog);
                activity.loadingDialog = null;

                // Either response can count as an error. The overview response takes priority when
                // both are errors, and the handler sees only one of them. In this case the claim
                // response is only used for this check.
                if (ApiErrorHandler.isError(overviewResponse) || ApiErrorHandler.isError(claimResponse)) {
                    ApiErrorHandler.handle(activity, activity.sessionPrefs, ApiErrorHandler.isError(overviewResponse) ? overviewResponse : claimResponse);
                    break;
                }

                if (!overviewResponse.success || overviewResponse.data == null) {
                    String msg = ReferralActivity.sanitizeMessage(overviewResponse.message, "Referral details could not be loaded.");
                    // The placeholder is shown only when no history rows are loaded yet, so
                    // history from an earlier successful load stays visible behind the error
                    // dialog.
                    if (activity.historyList.isEmpty()) {
                        activity.showHistoryPlaceholder("Referral details are unavailable. Pull down to retry.");
                    }
                    DialogUi.showErrorDialog(activity, msg);
                    break;
                }

                JSONObject data = overviewResponse.data;
                // Absent fields fall back to defaults: enabled is true and the country is MY. The
                // country is trimmed and upper-cased, so " bd" is treated as BD.
                boolean enabled = data.optBoolean("enabled", true);
                String country = data.optString("country", "MY").trim()
                        .toUpperCase(Locale.US);
                // The currency default depends on the country. With no reward_currency field, BD
                // gives BDT and any other country gives MYR.
                String currency = data.optString("reward_currency", 
                        "BD".equals(country) ? "BDT" : "MYR");
                activity.pendingCode = ReferralActivity.normalizeCode(
                        data.optString("referral_code", ""));
                activity.pendingNote = data.optString("share_url", "").trim();

                activity.totalEarnedText.setText(ReferralActivity.formatAmount(
                        data.optDouble("total_earned", 0d), currency));
                // Math.max clamps negative counts to 0, so a value of -3 is shown as "0".
                activity.peopleCountText.setText(String.valueOf(
                        Math.max(0, data.optInt("referred_count", 0))));
                activity.rewardedCountText.setText(String.valueOf(
                        Math.max(0, data.optInt("rewarded_count", 0))));
                activity.codeText.setText(activity.pendingCode.isEmpty() ? "Unavailable" : 
                        activity.pendingCode);
                activity.historyCurrencyText.setText(currency);
                // Copy needs a non-empty code and share needs a non-empty share URL. A disabled
                // button is also dimmed to 55% alpha, so its state is visible as well as enforced.
                activity.copyButton.setEnabled(!activity.pendingCode.isEmpty());
                activity.shareButton.setEnabled(!activity.pendingNote.isEmpty());
                activity.copyButton.setAlpha(activity.pendingCode.isEmpty() ? 0.55f : 1f);
                activity.shareButton.setAlpha(activity.pendingNote.isEmpty() ? 0.55f : 1f);

                if ("BD".equals(country)) {
                    activity.programTitleText.setText("Invite once. Earn a BDT reward.");
                    activity.programSubtitleText.setText("Your reward is credited after this phone verifies an eligible referral.");
                } else {
                    activity.programTitleText.setText("Invite friends. Earn on every success.");
                    activity.programSubtitleText.setText("Earn commission when a referred user's bKash or Nagad request succeeds.");
                }

                JSONObject relation = data.optJSONObject("relation");
                if (relation == null) relation = new JSONObject();
                JSONObject claim = data.optJSONObject("claim");
                if (claim == null) claim = new JSONObject();
                // A missing relation or claim object is replaced with an empty one, so the checks
                // below never see null. Their fields then read as "" or false.
                String relationStatus = relation.optString("status", "").trim().toUpperCase(Locale.US);
                // An empty relation object counts as no relation at all.
                boolean hasRelation = relation.length() > 0;
                // The claim panel appears only when all three hold: the program is enabled, no
                // relation exists, and the claim is marked eligible. The device panel depends only
                // on the PENDING_DEVICE status.
                activity.claimPanel.setVisibility(enabled && !hasRelation &&
                        claim.optBoolean("eligible", false) ? View.VISIBLE : View.GONE);
                activity.devicePanel.setVisibility("PENDING_DEVICE".equals(relationStatus)
                        ? View.VISIBLE : View.GONE);

                // The checks run in a fixed order and the first match wins: program disabled,
                // blocked device, active, pending device, then not eligible. If none match, the
                // status line is hidden. A disabled program shows its message even when the
                // relation is ACTIVE.
                if (!enabled) {
                    activity.showStatus(activity.getColor(R.color.zpay_amber), "The referral program is currently unavailable.");
                } else if ("BLOCKED_DEVICE".equals(relationStatus)) {
                    activity.showStatus(activity.getColor(R.color.zpay_error), "This phone is already linked to another account, so this account cannot receive referral rewards.");
                } else if ("ACTIVE".equals(relationStatus)) {
                    activity.showStatus(activity.getColor(R.color.zpay_green), "Referral verified. Rewards are active for this account.");
                } else if ("PENDING_DEVICE".equals(relationStatus)) {
                    activity.showStatus(activity.getColor(R.color.zpay_amber), "Referral linked. Device verification is still pending.");
                } else if (!claim.optBoolean("eligible", false)) {
                    String claimMsg = ReferralActivity.sanitizeMessage(claim.optString("message", ""), 
                            "You can still share your referral code.");
                    activity.showStatus(activity.getColor(R.color.zpay_text_muted), claimMsg);
                } else {
                    activity.statusText.setText("");
                    activity.statusText.setVisibility(View.GONE);
                }

                // The old rows are removed before the null check, so the rules section is rebuilt
                // from scratch on every load, even when no rules object is returned.
                JSONObject rules = data.optJSONObject("rules");
                activity.rulesContainer.removeAllViews();
                if (rules == null) rules = new JSONObject();

                // BD accounts get a fixed set of one-time-reward rows. The amount comes from
                // bd_reward_bdt, and 0 is shown when it is absent.
                if ("BD".equals(country)) {
                    activity.addRow("One-time reward", ReferralActivity.formatAmount(
                            rules.optDouble("bd_reward_bdt", 0d), "BDT"));
                    activity.addRow("Reward timing", "After Android verification");
                    activity.addRow("Eligibility", "New account + unused phone");
                    activity.addRow("Recurring commission", "Not applicable");
                    activity.rulesHintText.setText("One-time reward " + ReferralActivity.formatAmount(
                            rules.optDouble("bd_reward_bdt", 0d), "BDT"));
                } else {
                    JSONArray tiersJson = rules.optJSONArray("my_tiers");
                    // Without a tier list, build the tiers from the flat fee and commission maps
                    if (tiersJson == null || tiersJson.length() <= 0) {
                        tiersJson = new JSONArray();
                        JSONObject feesJson = rules.optJSONObject("my_fees");
                        JSONObject commissionsJson = rules.optJSONObject("my_commissions");
                        if (feesJson == null) feesJson = new JSONObject();
                        if (commissionsJson == null) commissionsJson = new JSONObject();
                        // The band limits are fixed here, not taken from the response. The .01
                        // lower bounds keep the bands from overlapping: after ceil, 50000.01
                        // becomes 50,001, so the second band reads "50,001 – 70,000".
                        double[][] ranges = {
                            {500, 50000},
                            {50000.01, 70000},
                            {70000.01, 100000}
                        };
                        // Builds TIER1 to TIER3. The fee for each tier and role is read from
                        // my_fees[TIERn][ROLE], and the commission from
                        // my_commissions[ROLE][TIERn]; the two maps are nested in opposite orders.
                        for (int index = 0; index < 3; index++) {
                            try {
                                String tierId = "TIER" + (index + 1);
                                JSONObject tierFeeSet = feesJson.optJSONObject(tierId);
                                if (tierFeeSet == null) tierFeeSet = new JSONObject();
                                JSONObject syntheticTier = new JSONObject();
                                syntheticTier.put("tier_id", tierId);
                                syntheticTier.put("min_bdt", ranges[index][0]);
                                syntheticTier.put("max_bdt", ranges[index][1]);
                                for (String key : new String[]{"USER", "RETAILER"}) {
                                    JSONObject commissionSet = commissionsJson.optJSONObject(key);
                                    double fee = tierFeeSet.optDouble(key, 0d);
                                    double commission = commissionSet == null ? 0d :
                                            commissionSet.optDouble(tierId, 0d);
                                    JSONObject values = new JSONObject();
                                    values.put("fee", fee);
                                    // A commission larger than its fee is replaced with 0. For
                                    // example, fee 2.0 with commission 2.5 stores commission 0,
                                    // while fee 2.0 with commission 1.5 keeps 1.5.
                                    values.put("commission", commission <= fee ? commission :
                                            0d);
                                    syntheticTier.put(key, values);
                                }
                                tiersJson.put(syntheticTier);
                            } catch (JSONException ignored) {
                                break;
                            }
                        }
                    }

                    // The trailing true marks this as the header row. Every row after it passes
                    // false.
                    activity.addHistoryRow("Amount (BDT)", "Friend is User", "", 
                            "Friend is Retailer", "", true);
                    // Tracks the highest commission over both roles and all tiers, which sets the
                    // hint text below. If every commission is 0, the hint reads that commission is
                    // paused.
                    double maxCommission = 0d;
                    for (int index = 0; index < tiersJson.length(); index++) {
                        JSONObject tierJson = tiersJson.optJSONObject(index);
                        if (tierJson == null) continue;
                        JSONObject userTier = tierJson.optJSONObject("USER");
                        JSONObject retailerTier = tierJson.optJSONObject("RETAILER");
                        if (userTier == null) userTier = new JSONObject();
                        if (retailerTier == null) retailerTier = new JSONObject();
                        maxCommission = Math.max(maxCommission, Math.max(
                                userTier.optDouble("commission", 0d), 
                                retailerTier.optDouble("commission", 0d)));
                        // Bounds are rounded inward and grouped by thousands. For example, min
                        // 70000.01 and max 100000 become "70,001 – 100,000".
                        String range = String.format(Locale.US, "%,d – %,d", 
                                (long) Math.ceil(tierJson.optDouble("min_bdt", 0d)), 
                                (long) Math.floor(tierJson.optDouble("max_bdt", 0d)));
                        activity.addHistoryRow(range, ReferralActivity.formatAmount(
                                userTier.optDouble("commission", 0d), "MYR"), 
                                "fee " + ReferralActivity.formatAmount(userTier.optDouble("fee", 0d), "MYR"), 
                                ReferralActivity.formatAmount(retailerTier.optDouble("commission", 0d), "MYR"), 
                                "fee " + ReferralActivity.formatAmount(retailerTier.optDouble("fee", 0d), "MYR"), 
                                false);
                    }
                    activity.rulesHintText.setText(maxCommission > 0d ? "Earn up to " + 
                            ReferralActivity.formatAmount(maxCommission, "MYR") + " per successful request" : "Commission is paused");
                    // With no providers object, both providers are listed. Each flag defaults to
                    // true when absent, and "Paused" appears only when both are explicitly false.
                    JSONObject providers = rules.optJSONObject("providers");
                    String providerText;
                    if (providers == null) {
                        providerText = "bKash & Nagad";
                    } else {
                        ArrayList<String> providerList = new ArrayList<>();
                        if (providers.optBoolean("BKASH", true)) providerList.add("bKash");
                        if (providers.optBoolean("NAGAD", true)) providerList.add("Nagad");
                        providerText = providerList.isEmpty() ? "Paused" : String.join(" & ", providerList);
                    }
                    activity.addRow("Eligible services", providerText);
                }

                // The claim window defaults to 7 days and is at least 1 day, so a value of 0 or
                // less is shown as "1 days after signup".
                activity.addRow("Claim period", Math.max(1, rules.optInt("claim_window_days", 7)) + " days after signup");
                activity.addRow("Device policy", "One reward account per phone");
                // The history list is loaded only after the overview has been applied. The false
                // argument is passed straight through to loadMore.
                activity.loadMore(false);
                break;
            }

            case 3: {
                RegisterActivity activity = (RegisterActivity) firstArg;
                Location location = (Location) secondArg;
                String   note    = (String) thirdArg;
                try {
                    // The GPS fields are added only when a location was obtained. Otherwise the
                    // payload sent is just what baseJson returns.
                    JSONObject payload = activity.baseJson();
                    if (location != null) {
                        payload.put("gps_lat",      location.getLatitude());
                        payload.put("gps_lng",      location.getLongitude());
                        payload.put("gps_accuracy", location.getAccuracy());
                    }
                    // This check allows 60000, while the other requests in this class pass 15000.
                    ApiResponse response = activity.documentHelper.post(
                            "auth/user_register_location_check.php", payload, 60000);
                    // The reply goes to the same-named class in app.analysis, type 5, along with
                    // the note and location, not back into this class.
                    activity.runOnUiThread(new app.analysis.TaskRunnable(activity, note, response, location, 5));
                } catch (Exception exception) {
                    // Any failure, from building the payload or from the request, is reported
                    // through RegisterActionTask type 4 instead.
                    activity.runOnUiThread(new RegisterActionTask(activity, 4));
                }
                break;
            }

            case 4: {
                SessionManager sessionManager   = (SessionManager) firstArg;
                ExecutorService executor = (ExecutorService) secondArg;
                Context context    = (Context) thirdArg;

                // Marks this device's token inactive on the server. It uses a new ApiClient built
                // from the passed context rather than any existing client, and any failure is
                // swallowed without notice.
                try {
                    JSONObject request = new JSONObject();
                    request.put("action",      "DEACTIVATE");
                    request.put("device_id",   sessionManager.getDeviceId());
                    request.put("app_version", "1.20");
                    new ApiClient(context).post("user/device_token.php", request, 15000);
                } catch (Exception ignored) {
                } finally {
                    // Shutting the executor down in finally happens whether the request succeeded
                    // or threw. It stops the executor from taking new tasks, while work already
                    // submitted may still finish.
                    executor.shutdown();
                }
                break;
            }

            case 5: {
                ToolsActivity activity = (ToolsActivity) firstArg;
                String month = (String) thirdArg;
                Button button    = (Button) secondArg;
                // The one-element array carries the result out of the try block. It stays null
                // whenever no valid file was written.
                File[] holder = new File[1];

                try {
                    // The month is URL-encoded before it is appended to the query, so reserved
                    // characters in it cannot change the query string.
                    byte[] bytes    = activity.apiClient.downloadBytes(30000, 5 * 1024 * 1024, "user/statement.php?format=pdf&month=" + Uri.encode(month));
                    // Only keep the download if it starts with the "%PDF" signature
                    if (bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') {
                        // Files go into a fixed subfolder of the app cache, which is created when
                        // it is missing. If it cannot be created, no file is written and the
                        // result stays null.
                        File dir = new File(activity.getCacheDir(), "statement_share");
                        if (dir.isDirectory() || dir.mkdirs()) {
                            // Only digits and hyphens from the month are kept in the file name, so
                            // slashes or other path characters cannot reach the name.
                            File file = new File(dir, "Nimbus-Statement-" + month.replaceAll("[^0-9-]", "") + ".pdf");
                            
                            FileOutputStream stream = null;
                            try {
                                stream = new FileOutputStream(file);
                                stream.write(bytes);
                                // The file is recorded only after the write succeeds.
                                holder[0] = file;
                            } finally {
                                if (stream != null) stream.close();
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // This also covers a close() that fails after the write, which has already
                    // recorded the file. Resetting to null means a file that may be incomplete is
                    // never handed on.
                    holder[0] = null;
                }

                // Case 7 receives the file, or null, and re-enables the button in both cases.
                activity.runOnUiThread(new TaskRunnable(activity, button, holder[0], 7));
                break;
            }

            case 6: {
                ToolsActivity activity = (ToolsActivity) firstArg;
                String videoUrl        = (String) thirdArg;
                ImageView     imageView       = (ImageView) secondArg;
                HttpURLConnection connection      = null;
                Bitmap          bitmap          = null;

                try {
                    connection = (HttpURLConnection) (new URL(videoUrl)).openConnection();
                    // Redirects are not followed, so a 3xx reply fails the HTTP_OK check and no
                    // image is loaded.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);

                    // The size cap is 512 KiB. getContentLengthLong returns -1 when the server
                    // sends no length, and -1 also passes this check.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getContentLengthLong() <= 512L * 1024) {
                        InputStream stream = connection.getInputStream();
                        
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888,
                            // and drops alpha. That is acceptable for opaque thumbnails.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        } finally {
                            if (stream != null) stream.close();
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                }

                // decodeStream returns null for data it cannot decode. A failed fetch leaves the
                // thumbnail view showing the gradient placeholder, and nothing is posted.
                if (bitmap != null) {
                    activity.runOnUiThread(new TaskRunnable(activity, imageView, bitmap, 8));
                }
                break;
            }

            case 7: {
                ToolsActivity activity = (ToolsActivity) firstArg;
                File document = (File) secondArg;
                Button triggerButton  = (Button) thirdArg;
                // The UI steps below all skip their view work when the activity is finishing or
                // destroyed. This one also leaves the button disabled in that case.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // The button is re-enabled before the result is checked, so the user can retry
                    // after a failure.
                    triggerButton.setEnabled(true);
                    
                    if (document == null) {
                        Toast.makeText(activity, "The PDF could not be loaded. Please try again.", Toast.LENGTH_LONG).show();
                    } else {
                        // The authority must be the package name plus ".fileprovider". It has to
                        // match a FileProvider declared for the cache path, or getUriForFile
                        // throws IllegalArgumentException, which is not caught here.
                        Uri uri     = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", document);
                        // The content URI is readable only because of the grant flag. Without it,
                        // the chosen viewer would be refused access to the file.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        
                        try {
                            // The chooser lets the user pick any PDF viewer. If no app handles
                            // PDFs, a toast is shown instead of a crash.
                            activity.startActivity(Intent.createChooser(intent, "Open statement"));
                        } catch (ActivityNotFoundException exception) {
                            Toast.makeText(activity, "No app found to open PDF files.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 8: {
                ToolsActivity activity = (ToolsActivity) firstArg;
                Bitmap bitmap = (Bitmap) secondArg;
                ImageView targetView    = (ImageView) thirdArg;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    targetView.setImageBitmap(bitmap);
                }
                break;
            }

            case 9: {
                ToolsActivity activity         = (ToolsActivity) firstArg;
                ApiResponse response       = (ApiResponse)secondArg;
                LinearLayout        containerLayout      = (LinearLayout) thirdArg;
                // The list is rebuilt only while the help tab is still selected. A reply that
                // arrives after the user switched tabs is dropped, so it cannot overwrite another
                // tab's content.
                if (!activity.isFinishing() && !activity.isDestroyed() && "help".equals(activity.selectedTab)) {
                    containerLayout.removeAllViews();
                    // A missing response, missing data or missing "videos" array all lead to the
                    // "could not be loaded" message below.
                    JSONArray videosArray = (response == null || response.data == null) ? null : response.data.optJSONArray("videos");
                    
                    if (response != null && response.success && videosArray != null) {
                        int addedCount = 0;

                        for (int index = 0; index < videosArray.length(); index++) {
                            JSONObject videoJson = videosArray.optJSONObject(index);
                            String sourceUrl;
                            if (videoJson != null) {
                                String videoType = videoJson.optString("type");
                                String videoSource = videoJson.optString("source");
                                // A "youtube" entry becomes a watch URL only when its source
                                // matches validCodePattern. An entry of any type whose source
                                // matches videoPathPattern is treated as a site path. Everything
                                // else gets an empty URL and is skipped.
                                if ("youtube".equals(videoType) && videoSource != null
                                        && ToolsActivity.validCodePattern.matcher(videoSource).matches()) {
                                    sourceUrl = "https://www.youtube.com/watch?v=".concat(videoSource);
                                } else if (videoSource != null && ToolsActivity.videoPathPattern.matcher(videoSource).matches()) {
                                    sourceUrl = "https://nimbus.example".concat(videoSource);
                                } else {
                                    sourceUrl = "";
                                }
                            } else {
                                sourceUrl = "";
                            }
                            
                            // Entries without a usable URL add no card and are not counted. If
                            // every entry is skipped, the empty-state message is shown.
                            if (sourceUrl.isEmpty()) continue;

                            // Only "bn" gets the Bengali label. Any other or missing language code
                            // shows English.
                            String language = "bn".equals(videoJson.optString("language")) ? "বাংলা" : "English";
                            String titleText = videoJson.optString("description", "");
                            String rawTitle = videoJson.optString("title", "Video");
                            String subtitle = language + (titleText.isEmpty() ? "" : " · " + titleText);

                            String type = videoJson.optString("type");
                            String source  = videoJson.optString("source");
                            // Only YouTube entries with a valid id get a thumbnail URL. Site-path
                            // videos keep the empty URL, so no fetch is queued and their cards
                            // show just the gradient.
                            String thumbUrl = "youtube".equals(type) && source != null &&
                                    ToolsActivity.validCodePattern.matcher(source).matches() ?
                                    TextHelper.concat("https://i.ytimg.com/vi/", source, "/hqdefault.jpg") : "";

                            LinearLayout card = new LinearLayout(activity);
                            card.setOrientation(LinearLayout.VERTICAL);
                            card.setBackground(activity.createRoundedBackground(activity.getColor(R.color.zpay_input), 18));
                            card.setClipToOutline(true);

                            FrameLayout thumbContainer = new FrameLayout(activity);
                            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-15581057, -16112304});
                            gradient.setCornerRadius((float) activity.dp(0));
                            thumbContainer.setBackground(gradient);

                            ImageView thumbView = new ImageView(activity);
                            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            thumbContainer.addView(thumbView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                            TextView playIcon = activity.createText(18, -1, "▶", true);
                            playIcon.setGravity(Gravity.CENTER);
                            playIcon.setBackground(activity.createRoundedBackground(-337239785, 12));

                            FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(activity.dp(58), activity.dp(40), Gravity.CENTER);
                            thumbContainer.addView(playIcon, playParams);

                            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels - activity.dp(68);
                            // The thumbnail height is 9/16 of the usable width, with a floor of
                            // dp(120). For example, a usable width of 876 px gives round(492.75) =
                            // 493 px, which is used when dp(120) is smaller.
                            LinearLayout.LayoutParams thumbParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(activity.dp(120), Math.round((float) screenWidth * 9.0F / 16.0F)));
                            card.addView(thumbContainer, thumbParams);

                            LinearLayout textContainer = new LinearLayout(activity);
                            textContainer.setOrientation(LinearLayout.VERTICAL);
                            textContainer.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(14));
                            textContainer.addView(activity.createText(15, -1, rawTitle, true));

                            TextView subLabel = activity.createText(12, activity.getColor(R.color.zpay_text_muted), subtitle, false);
                            subLabel.setPadding(0, activity.dp(4), 0, 0);
                            textContainer.addView(subLabel);
                            card.addView(textContainer);

                            // Tapping the card passes sourceUrl to ToolsClickListener mode 0. That
                            // is the same URL that decided whether the entry was shown.
                            card.setOnClickListener(new ToolsClickListener(activity, sourceUrl, 0));

                            ViewGroup.MarginLayoutParams cardParams = ToolsActivity.matchWidthParams();
                            cardParams.setMargins(0, activity.dp(10), 0, 0);
                            card.setLayoutParams(cardParams);

                            if (!thumbUrl.isEmpty()) {
                                // The thumbnail runs on the activity's background executor as case
                                // 6, which posts case 8 to set the image.
                                activity.backgroundExecutor.execute(new TaskRunnable(activity, thumbUrl, thumbView, 6));
                            }

                            containerLayout.addView(card);
                            addedCount++;
                        }

                        // If the request succeeded but yielded no usable entries, a muted
                        // empty-state line is shown instead of a blank area.
                        if (addedCount == 0) {
                            containerLayout.addView(activity.createMutedText("No video guides yet."));
                        }
                    } else {
                        containerLayout.addView(activity.createMutedText("Video guides could not be loaded. Please try again."));
                    }
                }
                break;
            }

            case 10: {
             String pin = (String) thirdArg;

                ApiClient        client   =(ApiClient) firstArg;
                 SessionManager session = (SessionManager) secondArg;

                try {
                    // A new key is generated on every run. Only the public half returned by the
                    // helper is sent, together with the PIN.
                    String generatedPubKey = BiometricKeyHelper.generateKey();
                    JSONObject requestBody     = new JSONObject();
                    requestBody.put("public_key", generatedPubKey);
                    requestBody.put("pin",        pin);
                    ApiResponse serverResponse   =  client.post("auth/biometric_key_register.php", requestBody, 15000);

                    String receivedKeyId = "";
                    // A missing data object leaves the key id empty. That counts as failure below.
                    if (serverResponse.data != null)
                        receivedKeyId = serverResponse.data.optString("key_id", "").trim();

                    // The id is saved only when the server reports success and returns a non-empty
                    // key_id. It is stored with apply(), which writes to disk asynchronously.
                    if (serverResponse.success && !receivedKeyId.isEmpty()) {
                        session.prefs.edit().putString("txn_biometric_key_id", receivedKeyId.trim()).apply();
                    } else {
                        // An unsuccessful reply clears the biometric key, so no half-registered
                        // key remains.
                        session.clearBiometricKey();
                    }
                } catch (Exception e) {
                    // An exception, from key generation or the request, clears the key the same
                    // way.
                    session.clearBiometricKey();
                }
                break;
            }

            case 11: {
                TransferActivity activity = (TransferActivity) firstArg;
                ApiResponse response = (ApiResponse) secondArg;
                String scannedPayload   = (String) thirdArg;
                // Loading is dismissed and the scan lock released before any check, so every
                // branch below leaves the screen able to scan again.
                activity.dismissLoading();
                activity.scanLocked = false;

                // An error-type response goes to the shared handler, which is given the activity's
                // session store.
                if (ApiErrorHandler.isError(response)) {
                    ApiErrorHandler.handle(activity, activity.sessionStore, response);
                } else if (!response.success || response.data == null) {
                    activity.showScanner();
                    activity.showError(activity.messageForStatus(response));
                } else {
                    JSONObject recipient = response.data.optJSONObject("recipient");
                    
                    // A missing recipient object is treated the same as can_transfer false.
                    if (recipient == null || !recipient.optBoolean("can_transfer", false)) {
                        activity.showScanner();
                        // validation_code is read first, with the recipient's reason as fallback.
                        // Both currency-mismatch codes are compared ignoring case and get a
                        // dedicated message; any other reason gets the generic message.
                        String reason = response.data.optString("validation_code", recipient != null ? recipient.optString("reason", "") : "");
                        activity.showError("TRANSFER_CURRENCY_MISMATCH".equalsIgnoreCase(reason) || "CURRENCY_MISMATCH".equalsIgnoreCase(reason) ?
                                "Transfers between different wallet currencies are not supported." : "This Nimbus account is not available for transfer.");
                    } else {
                        // The payload echoed by the server is preferred. The locally scanned text
                        // is used only when qr_payload is absent.
                        activity.scannedQrPayload = response.data.optString("qr_payload", scannedPayload);
                        activity.receiverPhone = "";
                        activity.senderName = TransferActivity.firstNonBlank(recipient.optString("receiver_name", ""), recipient.optString("receiver_name_masked", ""), "Nimbus User");
                        activity.receiverMasked = TransferActivity.firstNonBlank(recipient.optString("receiver_phone_masked", ""), recipient.optString("receiver_account_masked", ""), TransferActivity.maskPhone(recipient.optString("receiver_phone", "")));
                        activity.setCurrency(response.data.optString("wallet_currency", response.data.optString("sender_wallet_currency", "")));
                        // Preview, amount and memo from an earlier transfer are cleared before the
                        // amount step opens, so none of them carry over to the new recipient.
                        activity.previewPayload = null;
                        activity.previewId = "";
                        activity.amountText = "";
                        activity.memo = "";
                        activity.showAmountStep();
                    }
                }
                break;
            }



            case 12: {
                TransferActivity activity      = (TransferActivity) firstArg;
                ScrollView scroller = (ScrollView) secondArg;
                View   targetView     = (View) thirdArg;
                // Scrolls so the target's bottom edge sits 28dp above the scroller's bottom edge,
                // clamped at 0. For example, a bottom of 1500 and a height of 1200 give 300 plus
                // dp(28). A target already above the fold gives a negative value, which scrolls to
                // 0.
                int yOffset = targetView.getBottom() - scroller.getHeight();
                scroller.smoothScrollTo(0, Math.max(0, yOffset + activity.dp(28)));
                activity.scrollToTop();
                break;
            }

        }
    }

}
