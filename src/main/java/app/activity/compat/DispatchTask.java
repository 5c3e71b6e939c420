package app.activity.compat;

import android.content.Intent;
import android.content.IntentSender;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

import app.analysis.AdapterHolder;

import app.api.ApiResponse;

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

import com.solriro.app.MainActivity;

import java.io.Serializable;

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
            // Kinds 6 and 7 (the bundle offers request) moved to BundleActivity.loadOffers and
            // applyOffers, run through BundleOffersTask.
            case 8:
                // The deferred dashboard response is applied by the main screen itself.
                ((MainActivity) this.receiver).applyDeferredResponse(this.index, (ApiResponse) this.payload);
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
