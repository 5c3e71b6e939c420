package app.activity.compat;

import android.content.Intent;
import android.content.IntentSender;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

import app.analysis.AdapterHolder;

import app.api.ApiResponse;

import app.callbacks.BundleOffer;
import app.callbacks.MonthlyReportController;

import app.camera.DeviceStateRelay;
import app.camera.FrameProcessor;
import app.camera.RequestCompleter;

import app.capture.CaptureListener;
import app.capture.CaptureState;

import app.core.ApiErrorHandler;

import app.frame.FrameCompleter;

import app.listing.ItemNotifier;

import app.media.FrameResult;

import app.result.CallbackEntry;
import app.result.ResultCallback;

import app.scan.BarcodeScanTask;

import app.tasks.ProgressRunnable;

import com.solriro.app.BundleActivity;
import com.solriro.app.MainActivity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Runs one of several deferred actions, selected by kind
public final class DispatchTask implements Runnable {
    /**
     * Meaning depends on kind: a request code, request number, item position, sequence id or error
     * code.
     */
    public final int index;
    public final int kind;
    public final Object payload;
    public final Object receiver;

    public DispatchTask(Object obj, int i, Object obj2, int i2) {
        this.kind = i2;
        this.receiver = obj;
        this.index = i;
        this.payload = obj2;
    }

    /**
     * Same as the other constructor, with only the argument order differing.
     */
    public DispatchTask(Object obj, Object obj2, int i, int i2) {
        this.kind = i2;
        this.receiver = obj;
        this.payload = obj2;
        this.index = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Delivers a scan result to the callback registered for this request code.
                ResultRegistry registry = (ResultRegistry) this.receiver;
                Serializable serializable = (Serializable) ((BarcodeScanTask) this.payload).result;
                String str = (String) registry.requestCodeToKey.get(this.index);
                // An unknown request code drops the result.
                if (str != null) {
                    CallbackEntry entry = (CallbackEntry) registry.keyToCallback.get(str);
                    // With no callback registered, the result is kept in parsedResults and its
                    // pending entry is dropped.
                    if ((entry != null ? entry.callback : null) == null) {
                        registry.pendingResults.remove(str);
                        registry.parsedResults.put(str, serializable);
                        return;
                    }
                    ResultCallback callback = entry.callback;
                    // Delivered only if the key was still marked launched, and that mark is
                    // consumed.
                    if (registry.launchedKeys.remove(str)) {
                        callback.onResult(serializable);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                ResultRegistry registry2 = (ResultRegistry) this.receiver;
                // A failed IntentSender launch is reported as result code 0, RESULT_CANCELED, with
                // the exception in the intent.
                registry2.dispatchResult(this.index, 0, new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.payload));
                return;
            // Kinds 2 to 5 forward index and payload unchanged. Receiver and payload types must
            // match the kind.
            case 2:
                ((ItemNotifier) ((AdapterHolder) this.receiver).adapter).notifyItem(this.index, this.payload);
                return;
            case 3:
                ((CaptureListener) this.receiver).onFrameResult(this.index, (FrameResult) this.payload);
                return;
            case 4:
                ((CaptureListener) this.receiver).onCaptureState(this.index, (CaptureState) this.payload);
                return;
            case 5:
                ((FrameProcessor) this.receiver).process((FrameCompleter) this.payload, this.index);
                return;
            case 6:
                BundleActivity bundleActivity = (BundleActivity) this.receiver;
                String str2 = (String) this.payload;
                int STATE_DEFAULT = BundleActivity.STATE_DEFAULT;
                try {
                    // The operator is URL-encoded as UTF-8, e.g. "A B" becomes "A+B".
                    String str3 = "bundle/offers.php?operator=" + URLEncoder.encode(str2, StandardCharsets.UTF_8.name());
                    ApiResponse apiResponseD = bundleActivity.apiClient.get(str3);
                    // The request runs on this thread, and the response returns to the UI thread
                    // as kind 7 with the same request number.
                    bundleActivity.runOnUiThread(new DispatchTask(bundleActivity, this.index, apiResponseD, 7));
                    return;
                } catch (Exception unused) {
                    // Any failure, in encoding or in the request, is reported on the UI thread
                    // with the same request number.
                    bundleActivity.runOnUiThread(new ProgressRunnable(bundleActivity, this.index, 4));
                    return;
                }
            case 7:
                BundleActivity bundleActivity2 = (BundleActivity) this.receiver;
                ApiResponse apiResponse = (ApiResponse) this.payload;
                ArrayList list = bundleActivity2.bundleOffers;
                // Ignore responses of requests that were superseded
                if (this.index != bundleActivity2.requestCounter) {
                    return;
                }
                bundleActivity2.loading = false;
                // Auth failure is checked before success, and the current list is left untouched.
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(bundleActivity2, bundleActivity2.userSession, apiResponse);
                    return;
                }
                if (apiResponse.success) {
                    // Previous offers are replaced, not merged.
                    list.clear();
                    JSONObject jSONObject = apiResponse.data;
                    // Missing data counts as an empty object, which yields an empty list.
                    if (jSONObject == null) {
                        jSONObject = new JSONObject();
                    }
                    JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("items");
                    HashSet hashSet = new HashSet();
                    if (jSONArrayOptJSONArray != null) {
                        for (int i = 0; i < jSONArrayOptJSONArray.length(); i++) {
                            JSONObject jSONObjectOptJSONObject = jSONArrayOptJSONArray.optJSONObject(i);
                            if (jSONObjectOptJSONObject != null) {
                                BundleOffer bundleOffer = new BundleOffer(jSONObjectOptJSONObject);
                                String str4 = bundleOffer.offerId;
                                // Offers with an empty id, or an id already seen in this response,
                                // are skipped, so the first occurrence wins.
                                if (!str4.isEmpty() && hashSet.add(str4)) {
                                    list.add(bundleOffer);
                                }
                            }
                        }
                    }
                    list.isEmpty();
                    bundleActivity2.showBundleList();
                    return;
                }
                String str6 = apiResponse.message;
                if (str6 != null) {
                    str6.trim().isEmpty();
                }
                // On failure the operator selection is shown again, with an error state appended
                // below it.
                bundleActivity2.screenState = 2;
                bundleActivity2.showOperatorSelection();
                bundleActivity2.animateBodySwap();
                bundleActivity2.bodyContainer.addView(bundleActivity2.createEmptyState("Unable to load bundle offers", "Please check your connection and try again.", true), BundleActivity.bottomMarginParams(0));
                return;
            case 8:
                MainActivity mainActivity = (MainActivity) this.receiver;
                ApiResponse apiResponse2 = (ApiResponse) this.payload;
                // A stale response is ignored, so only the latest request updates the loaded
                // state.
                if (this.index == mainActivity.requestCounter) {
                    if (ApiErrorHandler.isAuthFailure(apiResponse2)) {
                        mainActivity.setContentLoaded(false);
                        ApiErrorHandler.handleAuthFailure(mainActivity, mainActivity.userSession, apiResponse2);
                    } else if (apiResponse2 == null || !apiResponse2.success || apiResponse2.data == null) {
                        mainActivity.setContentLoaded(false);
                    } else {
                        mainActivity.applyData(apiResponse2.data);
                        mainActivity.setContentLoaded(true);
                    }
                }
                return;
            case 9:
                ((MonthlyReportController) this.receiver).onReportResult(this.index, (ApiResponse) this.payload, "", false);
                return;
            case 10:
                RequestCompleter requestCompleter = (RequestCompleter) this.receiver;
                ((CameraCaptureSession.CaptureCallback) requestCompleter.callback).onCaptureSequenceAborted((CameraCaptureSession) this.payload, this.index);
                return;
            default:
                DeviceStateRelay relay = (DeviceStateRelay) this.receiver;
                ((CameraDevice.StateCallback) relay.callback).onError((CameraDevice) this.payload, this.index);
                return;
        }
    }
}
