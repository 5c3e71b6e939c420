package app.analysis;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Surface;
import android.view.View;

import com.google.firebase.FirebaseCommonRegistrar;
import com.solriro.app.ContactUsActivity;

import app.core.ExecutorSource;
import app.core.FutureAdapter;

import app.messaging.FingerprintHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * One object stands in for many single-method callbacks. Each interface method casts target and
 * extra to the types its kind expects, so a kind that does not match the method fails with a
 * ClassCastException.
 */
public final class TaskDispatcher implements topUpConfig.CompleterListener,
        cameracore.ResultListener,
        sync.GuardedWork,
        store.DatabaseFunction,
        TransactionItem,
        app.messaging.ActionListener,
        app.messaging.Continuation,
        components.ValueConsumer,
        futures.FutureTransform,
        widgets.ViewAction {
    // Selects which behaviour each callback performs; target and extra are its captured values.
    public final int kind;
    public final Object target, extra;

    public TaskDispatcher(int i10, Object obj, Object obj2) {
        this.kind = i10;
        this.target = obj;
        this.extra = obj2;
    }

    @Override
    public pending.FutureResult apply(Object obj) {
        switch (this.kind) {
            case 15:
                runtime.SessionCloser closer = (runtime.SessionCloser) this.target;
                cameracore.ManagedSurface surface = (PreviewSurface) this.extra;
                // The session is prepared for closing before its surface is closed. The returned
                // future tracks the asynchronous close, not the surface.
                closer.prepareClose();
                surface.close();
                return closer.closeAsync();
            case 17:
                runtime.ScreenFlashControl flashControl = (runtime.ScreenFlashControl) this.target;
                topUpConfig.PendingFuture pendingFuture = (topUpConfig.PendingFuture) this.extra;
                // Three seconds, which is 3000 ms, passed to the resolver as its timeout.
                long timeoutMillis = TimeUnit.SECONDS.toMillis(3L);
                ScheduledExecutorService scheduler = flashControl.scheduler;
                return FutureAdapter.create(new futures.TimeoutResolver(pendingFuture, scheduler, timeoutMillis, 0));
            case 18:
                runtime.CameraCaptureSession2 captureSession = (runtime.CameraCaptureSession2) this.target;
                ArrayList surfaces = (ArrayList) this.extra;
                List list = (List) obj;
                CameraLog.debug("SyncCaptureSessionBase", "[" + captureSession + "] getSurface done with results: " + list);
                // An empty result means no surface was obtained, so the session fails instead of
                // opening with no outputs.
                if (list.isEmpty()) {
                    return new futures.ImmediateFuture(1, new IllegalArgumentException("Unable to open capture session without surfaces"));
                }
                // A null entry marks a surface that closed. Its index is looked up in surfaces,
                // which assumes the results are in the same order as that list.
                if (list.contains(null)) {
                    return new futures.ImmediateFuture(1, new cameracore.SurfaceClosedException("Surface closed", (cameracore.ManagedSurface) surfaces.get(list.indexOf(null))));
                }
                return futures.FutureUtils.immediate(list);
            default:
                cameracore.RequestBundle requestBundle = (cameracore.RequestBundle) this.target;
                ArrayList configs = (ArrayList) this.extra;
                CaptureRequestHandler requestHandler = (CaptureRequestHandler) requestBundle.owner;
                // Only the first config is read. Quality defaults to 100 and rotation to 0 when
                // absent.
                Integer quality = (Integer) ((cameracore.CaptureConfig) configs.get(0)).options.retrieve(cameracore.CaptureConfig.QUALITY_KEY, 100);
                Objects.requireNonNull(quality);
                int qualityValue = quality.intValue();
                Integer rotation = (Integer) ((cameracore.CaptureConfig) configs.get(0)).options.retrieve(cameracore.CaptureConfig.ROTATION_KEY, 0);
                Objects.requireNonNull(rotation);
                int rotationValue = rotation.intValue();
                ValueHolder processorHolder = ((pipeline.CapturePipeline) requestHandler.target).processor;
                // Without a processor the picture fails as a failed future, not as a thrown
                // exception.
                if (processorHolder != null) {
                    effects.SurfaceProcessor surfaceProcessor = (effects.SurfaceProcessor) processorHolder.first;
                    return futures.FutureUtils.wrap(FutureAdapter.create(new effects.SnapshotTask(surfaceProcessor, qualityValue, rotationValue)));
                }
                return new futures.ImmediateFuture(1, new Exception("Failed to take picture: pipeline is not ready."));
        }
    }

    /**
     * viewConfig is not stored. Kind 23 pairs with the waitForCaptureResult branch of startAsync.
     */
    public TaskDispatcher(cameracore.CaptureController controller, ArrayList list, view.ViewConfig viewConfig) {
        this.kind = 23;
        this.target = controller;
        this.extra = list;
    }

    public TaskDispatcher(effects.SurfaceProcessor processor, RenderTarget renderTarget) {
        this.kind = 10;
        Map map = Collections.EMPTY_MAP;
        this.target = processor;
        this.extra = renderTarget;
    }

    public TaskDispatcher(multieffects.SurfaceProcessor processor, RenderTarget renderTarget) {
        this.kind = 11;
        Map map = Collections.EMPTY_MAP;
        this.target = processor;
        this.extra = renderTarget;
    }

    @Override
    public Object applyToDatabase(Object obj) {
        store.EventStore eventStore = (store.EventStore) this.target;
        transport.EventContext eventContext = (transport.EventContext) this.extra;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        store.StoreConfig storeConfig = eventStore.config;
        // Events of the requested priority are loaded first. The other priorities only fill what
        // is left of loadBatchSize, in enum order. For example, with a batch of 100 and 70 loaded,
        // the next priority may add at most 30.
        ArrayList events = eventStore.loadEvents(database, eventContext, storeConfig.loadBatchSize);
        for (priority.PriorityLevel level : priority.PriorityLevel.values()) {
            if (level != eventContext.priority) {
                int remaining = storeConfig.loadBatchSize - events.size();
                // Stops as soon as the batch is full, so later priorities are not queried.
                if (remaining <= 0) {
                    break;
                }
                ValueHolder contextBuilder = transport.EventContext.builder();
                contextBuilder.setName(eventContext.name);
                if (level == null) {
                    throw new NullPointerException("Null priority");
                }
                contextBuilder.second = level;
                contextBuilder.first = eventContext.extras;
                events.addAll(eventStore.loadEvents(database, contextBuilder.build(), remaining));
            }
        }
        HashMap map = new HashMap();
        // Builds a clause such as "event_id IN (4,9,12)" from the loaded ids, with commas only
        // between entries.
        StringBuilder sb2 = new StringBuilder("event_id IN (");
        for (int i11 = 0; i11 < events.size(); i11++) {
            sb2.append(((store.StoredEvent) events.get(i11)).id);
            if (i11 < events.size() - 1) {
                sb2.append(',');
            }
        }
        sb2.append(')');
        Cursor cursorQuery = database.query("event_metadata", new String[]{"event_id", "name", "value"}, sb2.toString(), null, null, null, null);
        try {
            while (cursorQuery.moveToNext()) {
                long eventId = cursorQuery.getLong(0);
                // Metadata rows are grouped per event id, and one set is created on the first row
                // seen for that id.
                Set metadataSet = (Set) map.get(eventId);
                if (metadataSet == null) {
                    metadataSet = new HashSet();
                    map.put(eventId, metadataSet);
                }
                metadataSet.add(new store.Metadata(cursorQuery.getString(1), cursorQuery.getString(2)));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursorQuery.close();
        }
        ListIterator listIterator = events.listIterator();
        while (listIterator.hasNext()) {
            store.StoredEvent storedEvent = (store.StoredEvent) listIterator.next();
            long storedId = storedEvent.id;
            // Events with no metadata rows are left as loaded. The others are rebuilt with their
            // metadata and replaced in place, so the list order is kept.
            if (map.containsKey(storedId)) {
                runtime.EventBuilder eventBuilder = storedEvent.event.toBuilder();
                for (store.Metadata metadata : (Set<store.Metadata>) map.get(storedId)) {
                    eventBuilder.addMetadata(metadata.name, metadata.value);
                }
                listIterator.set(new store.StoredEvent(storedId, storedEvent.context, eventBuilder.build()));
            }
        }
        return events;
    }

    @Override
    public void forwardResult(cameracore.ResultSource resultSource) {
        switch (this.kind) {
            case 1:
                ActivityRunnable runnable = (ActivityRunnable) this.target;
                cameracore.ResultListener listener = (cameracore.ResultListener) this.extra;
                // getClass() serves only as a null check, throwing before the listener is called.
                runnable.getClass();
                // The captured object is forwarded as the result source, and the incoming
                // resultSource is not used.
                listener.forwardResult(runnable);
                break;
            default:
                androidx.biometric.e_2 biometricHandler = (androidx.biometric.e_2) this.target;
                cameracore.ResultListener listener2 = (cameracore.ResultListener) this.extra;
                biometricHandler.getClass();
                listener2.forwardResult(biometricHandler);
                break;
        }
    }

    @Override
    public void applyImageFormat(OutputConfig outputConfig) {
        effects.SurfaceProcessor processor = (effects.SurfaceProcessor) this.target;
        SurfaceRequest surfaceRequest = (SurfaceRequest) this.extra;
        processor.getClass();
        // YUV is chosen only when the camera supports it and the output asked for it. Otherwise
        // the default format is used.
        render.InputFormat format = (surfaceRequest.cameraInfo.supportsYuv() && outputConfig.yuvRequested) ? render.InputFormat.YUV : render.InputFormat.DEFAULT;
        effects.RenderPipeline renderPipeline = processor.renderPipeline;
        // The pipeline must be initialised and touched only on its GL thread before its format
        // changes.
        render.GlChecks.checkFlag(renderPipeline.initFlag, true);
        render.GlChecks.checkThread(renderPipeline.glThread);
        // It is reconfigured only when the format actually changes.
        if (renderPipeline.inputFormat != format) {
            renderPipeline.inputFormat = format;
            renderPipeline.reconfigure(renderPipeline.outputSurface);
        }
    }

    @Override
    public Object flushEvents() {
        switch (this.kind) {
            case 4:
                scheduling.Uploader uploader = (scheduling.Uploader) this.target;
                Iterable iterable = (Iterable) this.extra;
                store.EventStore eventStore = (store.EventStore) uploader.eventStore;
                eventStore.getClass();
                // An empty id list skips the delete entirely.
                if (iterable.iterator().hasNext()) {
                    eventStore.getDatabase().compileStatement("DELETE FROM events WHERE _id in " + store.EventStore.toIdList(iterable)).execute();
                }
                return null;
            default:
                scheduling.Uploader uploader2 = (scheduling.Uploader) this.target;
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.extra).entrySet()) {
                    store.EventStoreApi storeApi = uploader2.storeApi;
                    // Each entry is an int count of dropped events for the key, widened to long
                    // and recorded as an invalid payload.
                    long droppedCount = ((Integer) entry.getValue()).intValue();
                    String key = (String) entry.getKey();
                    ((store.EventStore) storeApi).recordDropped(droppedCount, metrics.DropReason.INVALID_PAYLOD, key);
                }
                return null;
        }
    }

    @Override
    public Object traceAndGet(container.ComponentContainer componentContainer) {
        switch (this.kind) {
            case 14:
                String name = (String) this.target;
                runtime.ValueExtractor extractor = (runtime.ValueExtractor) this.extra;
                Context context = (Context) componentContainer.get(Context.class);
                // Extractor kinds 3 and 4 report target and minimum SDK, kind 5 reports the device
                // type, and any other kind reports the installer. An empty string is used whenever
                // the value is unavailable.
                switch (extractor.kind) {
                    case 3:
                        ApplicationInfo applicationInfo = context.getApplicationInfo();
                        if (applicationInfo == null) {
                            return new platform.VersionEntry(name, "");
                        }
                        return new platform.VersionEntry(name, String.valueOf(applicationInfo.targetSdkVersion));
                    case 4:
                        ApplicationInfo applicationInfo2 = context.getApplicationInfo();
                        if (applicationInfo2 == null) {
                            return new platform.VersionEntry(name, "");
                        }
                        return new platform.VersionEntry(name, String.valueOf(applicationInfo2.minSdkVersion));
                    case 5:
                        // Checked in this order, so the first matching feature wins.
                        if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                            return new platform.VersionEntry(name, "tv");
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                            return new platform.VersionEntry(name, "watch");
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                            return new platform.VersionEntry(name, "auto");
                        } else if (context.getPackageManager().hasSystemFeature("android.hardware.type.embedded")) {
                            return new platform.VersionEntry(name, "embedded");
                        } else {
                            return new platform.VersionEntry(name, "");
                        }
                    default:
                        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                        if (installerPackageName != null) {
                            return new platform.VersionEntry(name, FirebaseCommonRegistrar.a(installerPackageName));
                        }
                        return new platform.VersionEntry(name, "");
                }
            default:
                components.ComponentEntry componentEntry = (components.ComponentEntry) this.extra;
                String sectionName = (String) this.target;
                try {
                    Trace.beginSection(sectionName);
                    return componentEntry.factory.traceAndGet(componentContainer);
                } finally {
                    Trace.endSection();
                }
        }
    }

    @Override
    public Object removeEntry(app.messaging.Task task) {
        FingerprintHelper fingerprintHelper = (FingerprintHelper) this.target;
        String str = (String) this.extra;
        // The pending map is changed only while holding the helper's lock.
        synchronized (fingerprintHelper) {
            ((collection.SimpleMap) fingerprintHelper.pending).remove(str);
        }
        // The task is returned unchanged so the chain continues with the same result.
        return task;
    }

    @Override
    public void dispatchIntent(app.messaging.Task task) {
        ((app.identity.IntentRelay) this.target).deliver((Intent) this.extra);
    }

    @Override
    public boolean onContactClick(View view) {
        ContactUsActivity contactUsActivity = (ContactUsActivity) this.target;
        JSONObject message = (JSONObject) this.extra;
        JSONObject settings = ContactUsActivity.cachedSettings;
        // The click is consumed only when there is an active ticket. Otherwise it is left
        // unhandled.
        if (!contactUsActivity.isActiveTicket()) {
            return false;
        }
        contactUsActivity.setReplyTarget(message);
        return true;
    }

    @Override
    public Object startAsync(topUpConfig.Completer completer) {
        switch (this.kind) {
            case 0:
                FavoriteSaveClickListener favoriteSaveClickListener = (FavoriteSaveClickListener) this.target;
                hostconfig.HostConfig host = (hostconfig.HostConfig) this.extra;
                Executor executor = favoriteSaveClickListener.executor;
                // The start time is taken before queueing, so any timing from it includes the wait
                // on the executor.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                executor.execute(new DeferredAction(favoriteSaveClickListener, host, executor, 1, completer, elapsedRealtime));
                // The returned value labels the pending completion for debugging.
                return "CameraX initInternal";
            case 2:
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.target;
                ((AtomicReference) this.extra).set(completer);
                return "SurfaceRequest-surface-recreation(" + surfaceRequest.hashCode() + ")";
            case 7:
                Executor executor2 = (Executor) this.target;
                work.ForegroundSpec foregroundSpec = (work.ForegroundSpec) this.extra;
                AtomicBoolean flag = new AtomicBoolean(false);
                // The cancellation listener runs inline and sets the flag that the posted work
                // receives.
                completer.addListener(new jobs2.CancellationFlag(flag, 0), jobs2.InlineExecutor.INSTANCE);
                executor2.execute(new androidx.emoji2.text.l_2(flag, completer, foregroundSpec, 4));
                return "setForegroundAsync";
            case 8:
                Executor executor3 = (Executor) this.target;
                tasks.Block block = (tasks.Block) this.extra;
                AtomicBoolean flag2 = new AtomicBoolean(false);
                completer.addListener(new jobs2.CancellationFlag(flag2, 1), jobs2.InlineExecutor.INSTANCE);
                executor3.execute(new androidx.emoji2.text.l_2(flag2, completer, block, 5));
                // This branch returns a unit value rather than a label string.
                return results.UnitValue.INSTANCE;
            case 10:
                effects.SurfaceProcessor processor = (effects.SurfaceProcessor) this.target;
                RenderTarget renderTarget = (RenderTarget) this.extra;
                Map map = Collections.EMPTY_MAP;
                processor.submit(new androidx.emoji2.text.l_2(processor, renderTarget, completer), new scheduling.SimpleCallback(1));
                return "Init GlRenderer";
            case 11:
                multieffects.SurfaceProcessor processor2 = (multieffects.SurfaceProcessor) this.target;
                RenderTarget renderTarget2 = (RenderTarget) this.extra;
                Map map2 = Collections.EMPTY_MAP;
                processor2.submit(new androidx.emoji2.text.l_2(processor2, renderTarget2, completer), new scheduling.SimpleCallback(1));
                return "Init GlRenderer";
            case 16:
                runtime.ScreenFlashControl flashControl = (runtime.ScreenFlashControl) this.target;
                AtomicReference atomicReference = (AtomicReference) this.extra;
                ExecutorSource.mainExecutor().execute(new androidx.emoji2.text.l_2(flashControl, atomicReference, completer, 15));
                return "OnScreenFlashStart";
            case 23:
                cameracore.CaptureController controller = (cameracore.CaptureController) this.target;
                ArrayList waiters = (ArrayList) this.extra;
                runtime.CaptureResultWaiter waiter = new runtime.CaptureResultWaiter(completer, controller);
                // The waiter is recorded before registration so the list holds every callback
                // added to the controller.
                waiters.add(waiter);
                controller.addCaptureCallback(ExecutorSource.directExecutor(), waiter);
                return "waitForCaptureResult";
            default:
                view.TextureViewHost textureViewHost = (view.TextureViewHost) this.target;
                Surface surface = (Surface) this.extra;
                CameraLog.debug("TextureViewImpl", "Surface set on Preview.");
                effects.CompleterCallback completerCallback = new effects.CompleterCallback(2, completer);
                // The callback wraps the completer and runs on the direct executor once the
                // request has used the surface.
                textureViewHost.surfaceRequest.provideSurface(surface, ExecutorSource.directExecutor(), completerCallback);
                return "provideSurface[request=" + textureViewHost.surfaceRequest + " surface=" + surface + "]";
        }
    }
}
