/*
 * Defers one call until run executes it. The mode number picks one of 29 numbered branches or a
 * default branch. Three Object fields carry the receiver and two arguments, and each branch casts
 * them to the types it expects. Callers build an instance with the four-argument constructor, or
 * with one of the three typed constructors that fix modes 9, 11 and 22. The branches share no
 * state with each other: each reads or changes only the objects it was given, and settles a
 * Completer where one is passed.
 */
package app.dispatch;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.camera.core.impl.j2_2;
import androidx.camera.core.impl.k2_2;
import androidx.camera.core.impl.x2;

import adapters.FutureAdapter;
import audiosource.AudioSource;
import audiosource.AudioSourceHolder;
import audiosource.AudioStream;
import audiosource.RecordingCallback;
import callbacks.MergedFutureCallback;
import camera.CancelledOperationException;
import camera.DynamicRange;
import camera.FocusMeteringRequest;
import camera.SurfaceRequest;
import channels.ChannelBridge;
import collect.BuiltList;
import collect.FrozenList;
import collect.ListBuilder;
import compat.AudioRecordCompat;
import components.EncoderFactory;
import components.EventCollector;
import concurrent.ListenableFuture;
import core.MergedCallback;
import core.PlayerCore;
import core.PlayerState;
import dualglprocessing.DualGlProcessor;
import emoji.EmojiLoader;
import emojifont.FontEmojiConfig;
import emojifont.FontMetadataLoader;
import emojifont.LoaderCallbackWrapper;
import engine.CameraControlCore;
import engine.CapturePipeline;
import engine.CropRegionProvider;
import engine.FocusMeteringControl;
import engine.FocusResultListener;
import engine.FocusTimeoutTask;
import engine.PeriodQueueTracker;
import executors.SequentialExecutor;
import futures.Completer;
import futures.CompleterFuture;
import futureutils.Futures;
import futureutils.ImmediateFuture;
import glprocessing.GlOutput;
import glprocessing.SingleGlProcessor;
import recording.AudioStreamCallback;
import recording.ConfigureTask;
import recording.EncoderSession;
import recording.EncoderSessionState;
import recording.RecorderCore;
import recording.RecorderSurfaceHandler;
import recording.SessionFutureTask;
import recording.SurfaceUpdateListener;
import recording.VideoSpecConfig;
import results.CaptureResultHolder;
import sessioncallbacks.SessionStateCallbackAdapter;
import specs.EncoderProfileSpec;
import support.Checks;
import support.EmojiConfigs;
import support.EmojiLoadCallback;
import support.Logging;
import timeline.TimelinePeriod;

import com.lib.flutter_blue_plus.FlutterBluePlusPlugin;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PRadarConnect;
import com.tortavo.Util.P2PRecordConnect;

import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

/**
 * Runs one of several deferred callbacks, selected by {@link #mode}, using up to
 * three captured values.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Picks the branch in run. Being final, it makes an instance run the same branch every time. A
     * mode paired with fields of the wrong types fails with ClassCastException at that branch's
     * first cast.
     */
    public final int mode;
    /**
     * The object the branch acts on or reads state from. Its runtime type must match the cast the
     * chosen mode applies.
     */
    public final Object target;
    /**
     * First argument of the deferred call. In modes 8 and 12 it is instead the action run when the
     * processor is already released.
     */
    public final Object first;
    /**
     * Second argument of the deferred call. In modes 8 and 12 it is the action run while the
     * processor is still live.
     */
    public final Object second;

    /**
     * Fixes mode 9, so run initializes this processor's renderer with the range and reports the
     * outcome through the completer.
     */
    public DispatchRunnable(final SingleGlProcessor processor, final DynamicRange range, final Completer completer) {
        this.mode = 9;
        this.target = processor;
        this.first = range;
        this.second = completer;
    }

    /**
     * mode selects the branch in run. Values outside 0 to 28 run the default branch.
     */
    public DispatchRunnable(final Object target, final Object first, final Object second, final int mode) {
        // Nothing here checks that the mode agrees with the argument types; a mismatch only shows
        // up when run casts them.
        this.mode = mode;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // Arrow cases never fall through. The early returns inside branches only skip the rest of
        // that one branch.
        switch (this.mode) {
            case 0 -> {
                // The index and value are read from the queued call when this runs, not when it
                // was created. The listener goes along with them to the receiver.
                final QueuedCall call = (QueuedCall) this.target;
                ((CallReceiver) this.first).receive(call.index, call.value, (CallListener) this.second);
            }
            case 1 -> {
                final androidx.lifecycle.b0_2 observable = (androidx.lifecycle.d0_2) ((androidx.appcompat.app.v) this.target).b;
                final androidx.camera.core.impl.o1_2 previous = (androidx.camera.core.impl.o1_2) this.first;
                // A null previous value skips the call to i, while f is always called with the
                // second value.
                if (previous != null) {
                    observable.i(previous);
                }
                observable.f((androidx.camera.core.impl.o1_2) this.second);
            }
            case 2 -> {
                final ViewGroup viewGroup = (ViewGroup) this.target;
                final androidx.fragment.app.d_2 controller = (androidx.fragment.app.d_2) this.second;
                final View view = (View) this.first;
                // endViewTransition releases a view held back from removal by an earlier
                // startViewTransition. Only after that is the controller passed on through c.a.c.
                viewGroup.endViewTransition(view);
                controller.c.a.c(controller);
            }
            case 3 -> {
                final androidx.fragment.app.m_2 owner = (androidx.fragment.app.m_2) this.second;
                final androidx.fragment.app.g0_2 inFragment = ((androidx.fragment.app.a2_2) this.target).c;
                final androidx.fragment.app.g0_2 outFragment = ((androidx.fragment.app.a2_2) this.first).c;
                final androidx.fragment.app.t1_2 transitionImpl = androidx.fragment.app.o1_2.a;
                // The owner's o flag chooses whether the out or the in fragment's enter transition
                // callback is read.
                if (owner.o) {
                    outFragment.getEnterTransitionCallback();
                } else {
                    inFragment.getEnterTransitionCallback();
                }
            }
            // Modes 4 to 7 hand a String and a HashMap to a static helper on the target's own
            // class, so the call runs at the time this runnable runs.
            case 4 -> FlutterBluePlusPlugin.c((FlutterBluePlusPlugin) this.target, (String) this.first, (HashMap) this.second);
            case 5 -> P2PLiveConnect.postEvent((P2PLiveConnect) this.target, (String) this.first, (HashMap) this.second);
            case 6 -> P2PRadarConnect.postEvent((P2PRadarConnect) this.target, (String) this.first, (HashMap) this.second);
            case 7 -> P2PRecordConnect.postEvent((P2PRecordConnect) this.target, (String) this.first, (HashMap) this.second);
            // The released flag is read when run executes, not when the runnable was queued. A
            // processor released in between therefore takes the first action instead of the
            // second.
            case 8 -> {
                if (((SingleGlProcessor) this.target).released) {
                    ((Runnable)this.first).run();
                } else {
                    ((Runnable)this.second).run();
                }
            }
            // The renderer is initialized for the given dynamic range. Success sets the completer
            // to null. A RuntimeException is delivered as the future's failure rather than
            // escaping into the executor that runs this.
            case 9 -> {
                final DynamicRange range = (DynamicRange) this.first;
                final Completer completer = (Completer) this.second;
                final SingleGlProcessor processor = (SingleGlProcessor) this.target;
                // getClass serves as a null check: a null processor throws NullPointerException
                // here, before the completer is touched, so its future stays unsettled.
                processor.getClass();
                try {
                    processor.renderer.initialize(range);
                    completer.set(null);
                    return;
                }
                catch (RuntimeException e) {
                    completer.setException(e);
                    return;
                }
            }
            // Passes one map entry and the GL output to the target's processEntry.
            case 10 -> ((EntryProcessor) this.target).processEntry((GlOutput) this.first, (Map.Entry) this.second);
            // Same steps as mode 9, but for the dual-input processor, whose typed constructor
            // fixes this mode.
            case 11 -> {
                final DynamicRange range = (DynamicRange) this.first;
                final Completer completer = (Completer) this.second;
                final DualGlProcessor processor = (DualGlProcessor) this.target;
                processor.getClass();
                try {
                    processor.renderer.initialize(range);
                    completer.set(null);
                    return;
                }
                catch (RuntimeException e) {
                    completer.setException(e);
                    return;
                }
            }
            // Same rule as mode 8: released picks the first action, otherwise the second runs.
            case 12 -> {
                if (((DualGlProcessor) this.target).released) {
                    ((Runnable)this.first).run();
                } else {
                    ((Runnable)this.second).run();
                }
            }
            // Replays a key event with its key pair through the responder's static helper, which
            // receives the responder as its first argument.
            case 13 -> KeyEmbedderResponder.a((KeyEmbedderResponder) this.target, (KeyboardMap.KeyPair) this.first, (KeyEvent) this.second);
            // Modes 14 to 17 pass WebView client-certificate and resource requests to static
            // helpers on the compat and plain client implementations. Each helper takes the client
            // as its first argument.
            case 14 -> WebViewClientProxyApi.WebViewClientCompatImpl.p((WebViewClientProxyApi.WebViewClientCompatImpl) this.target, (WebView) this.first, (ClientCertRequest) this.second);
            case 15 -> WebViewClientProxyApi.WebViewClientCompatImpl.A((WebViewClientProxyApi.WebViewClientCompatImpl) this.target, (WebView) this.first, (WebResourceRequest) this.second);
            case 16 -> WebViewClientProxyApi.WebViewClientImpl.s((WebViewClientProxyApi.WebViewClientImpl) this.target, (WebView) this.first, (WebResourceRequest) this.second);
            case 17 -> WebViewClientProxyApi.WebViewClientImpl.j((WebViewClientProxyApi.WebViewClientImpl) this.target, (WebView) this.first, (ClientCertRequest) this.second);
            // Rebuilds the period queue tracker from the built list. For example, for periods [A,
            // B] with second set to B, the queue becomes an immutable copy of [A, B], A becomes
            // the playing period and B the reading period. An empty list leaves both of those
            // fields as they were.
            case 18 -> {
                final PlayerCore player = (PlayerCore) this.target;
                player.getClass();
                final BuiltList periods = ((ListBuilder) this.first).build();
                final EventCollector collector = player.collector;
                final PlayerState state = collector.player;
                state.getClass();
                final PeriodQueueTracker tracker = collector.queueTracker;
                tracker.getClass();
                // The tracker keeps its own immutable copy, so later changes to the builder's
                // output cannot alter the queue.
                tracker.queue = FrozenList.copyOf(periods);
                if (!periods.isEmpty()) {
                    tracker.playingPeriod = (PeriodId)periods.get(0);
                    final PeriodId readingPeriod = (PeriodId) this.second;
                    // When the list is non-empty, the reading period must not be null; getClass
                    // throws before it can be stored.
                    readingPeriod.getClass();
                    tracker.readingPeriod = readingPeriod;
                }
                // The current period is recomputed only when none is set yet. An existing one
                // survives the queue replacement.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(state, (FrozenList) tracker.queue, (PeriodId) tracker.playingPeriod, (TimelinePeriod) tracker.period);
                }
                // Runs last so the timelines are refreshed against the queue and periods just set.
                tracker.updateTimelines(state.timeline());
            }
            case 19 -> {
                final RecorderCore recorder = (RecorderCore) this.target;
                final SurfaceRequest current = recorder.surfaceRequest;
                // A previous request that was never serviced is declined before it is replaced, so
                // its surface is not left unanswered.
                if (current != null && !current.isServiced()) {
                    recorder.surfaceRequest.declineSurface();
                }
                recorder.surfaceRequest = (SurfaceRequest) this.first;
                recorder.timebase = (x2) this.second;
                // The stored fields are passed back in, so the configuration uses exactly the
                // request and timebase saved above.
                recorder.configureSurface(recorder.surfaceRequest, recorder.timebase, true);
            }
            case 20 -> {
                final RecorderSurfaceHandler handler = (RecorderSurfaceHandler) this.target;
                handler.getClass();
                final SurfaceRequest request = (SurfaceRequest) this.first;
                // An already serviced request skips session creation and only logs.
                if (!request.isServiced()) {
                    final RecorderCore recorder = handler.recorder;
                    // Ordinals 1 and 3 return early when the current session already holds this
                    // same request, which avoids a second session for it. Ordinals 0, 2 and 4, or
                    // a different request, go on to build a new session.
                    switch (recorder.encoderSession.state.ordinal()) {
                        default: {
                            // Any ordinal outside 0 to 4 lands here, so each new session state
                            // needs its own case above.
                            throw new IllegalStateException("State " + recorder.encoderSession.state + " is not handled");
                        }
                        case 1: {
                            if (recorder.encoderSession.surfaceRequest == request) {
                                request.isServiced();
                                Objects.toString(recorder.encoderSession);
                                Logging.debug("Recorder");
                                return;
                            }
                            break;
                        }
                        case 0:
                        case 2:
                        case 4: {
                            break;
                        }
                        case 3: {
                            if (recorder.encoderSession.surfaceRequest == request) {
                                request.isServiced();
                                Objects.toString(recorder.encoderSession);
                                Logging.debug("Recorder");
                                return;
                            }
                            break;
                        }
                    }
                    final EncoderFactory encoderFactory = recorder.encoderFactory;
                    final Executor executor = recorder.executor;
                    final SequentialExecutor sequentialExecutor = recorder.sequentialExecutor;
                    final EncoderSession session = new EncoderSession(encoderFactory, sequentialExecutor, executor);
                    final VideoSpecConfig spec = (VideoSpecConfig) RecorderCore.resolveSpec(recorder.mediaSpec);
                    final EncoderProfileSpec profile = recorder.profileSpec;
                    final ListenableFuture configured;
                    // A new session is expected at ordinal 0. Any other state yields a future that
                    // has already failed, instead of throwing from run.
                    if (session.state.ordinal() != 0) {
                        configured = new ImmediateFuture(new IllegalStateException("configure() shouldn't be called in " + session.state), 1);
                    } else {
                        // The request and the INITIALIZING state are stored before the ready and
                        // release futures are created. Those two futures use SessionFutureTask
                        // kinds 0 and 1.
                        session.state = EncoderSessionState.INITIALIZING;
                        session.surfaceRequest = request;
                        session.toString();
                        Logging.info("VideoEncoderSession");
                        session.readyFuture = FutureAdapter.getFuture(new SessionFutureTask(session, 0));
                        session.releaseFuture = FutureAdapter.getFuture(new SessionFutureTask(session, 1));
                        final x2 timebase = (x2) this.second;
                        final CompleterFuture configureFuture = FutureAdapter.getFuture(new ConfigureTask(session, request, timebase, profile, spec));
                        // The session learns the configure outcome through its own executor,
                        // separately from the recorder's callback below.
                        Futures.addCallback(configureFuture, new MergedFutureCallback(session, 23), session.executor);
                        configured = Futures.wrap(configureFuture);
                    }
                    // The recorder points at the new session even when configuration failed. The
                    // handler's callback, built with code 10 and the session, gets the outcome on
                    // the sequential executor.
                    recorder.encoderSession = session;
                    Futures.addCallback(configured, new MergedCallback(handler, 10, session), sequentialExecutor);
                    return;
                }
                request.isServiced();
                Objects.toString(handler.recorder.encoderSession);
                Logging.debug("Recorder");
            }
            case 21 -> {
                // The check fails unless b_2.b() is true, and the message requires this branch to
                // run on the main thread.
                Checks.checkState("Surface update cancellation should only occur on main thread.", android.support.v4.media.session.b_2.b());
                ((AtomicBoolean) this.target).set(true);
                final SurfaceUpdateListener listener = (SurfaceUpdateListener) this.second;
                final j2_2 processor = (k2_2) this.first;
                ((ArrayList) processor.b.f).remove(listener);
                processor.e.remove(listener);
            }
            case 22 -> {
                final MethodChannel channel = ((ChannelBridge) this.target).channel;
                // A bridge whose channel is still null drops the call silently. Otherwise the
                // method name and arguments go over the Flutter MethodChannel without a result
                // callback.
                if (channel != null) {
                    channel.invokeMethod((String) this.first, this.second);
                }
            }
            // Passes the stream and metadata to the parser's static helper, which receives the
            // parser as its first argument.
            case 23 -> ExternalParser.c((ExternalParser) this.target, (InputStream) this.first, (Metadata) this.second);
            case 24 -> {
                final CapturePipeline pipeline = (CapturePipeline) this.target;
                pipeline.getClass();
                Logging.info("Camera2CapturePipeline");
                // Blocks the running thread for up to 3 seconds: the deadline is the current time
                // plus 3000 ms. The waiter receives the capture result held in the reference at
                // this moment.
                pipeline.waiter.awaitUntil(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(3L), (CaptureResultHolder) ((AtomicReference) this.first).get());
                ((Completer) this.second).set(null);
            }
            case 25 -> {
                final FocusMeteringControl control = (FocusMeteringControl) this.target;
                final Completer completer = (Completer) this.first;
                final FocusMeteringRequest request = (FocusMeteringRequest) this.second;
                // An inactive camera fails the request at once, before any listener, region or
                // timer is touched.
                if (!control.active) {
                    completer.setException(new CancelledOperationException("Camera is not active."));
                    return;
                }
                final Rect cropRegion = ((CropRegionProvider)control.cameraControl.zoomState.cropProvider).getCropSensorRegion();
                final Rational aspectRatio;
                // The aspect ratio comes from cropAspect if set; otherwise from the crop region,
                // so a 4000 by 3000 region gives 4/3.
                if (control.cropAspect != null) {
                    aspectRatio = control.cropAspect;
                } else {
                    final Rect region = ((CropRegionProvider)control.cameraControl.zoomState.cropProvider).getCropSensorRegion();
                    aspectRatio = new Rational(region.width(), region.height());
                }
                // A camera that reports no region limit is treated as allowing 0 regions. The
                // trailing 1, 2 and 4 tell the AF, AE and AWB conversions apart.
                final Integer maxAfRegions = (Integer) control.cameraControl.cameraInfo.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                final List afRects = control.toMeteringRectangles(request.afPoints, maxAfRegions == null ? 0 : maxAfRegions.intValue(), aspectRatio, cropRegion, 1);
                final Integer maxAeRegions = (Integer) control.cameraControl.cameraInfo.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                final List aeRects = control.toMeteringRectangles(request.aePoints, maxAeRegions == null ? 0 : maxAeRegions.intValue(), aspectRatio, cropRegion, 2);
                final Integer maxAwbRegions = (Integer) control.cameraControl.cameraInfo.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
                final List awbRects = control.toMeteringRectangles(request.awbPoints, maxAwbRegions == null ? 0 : maxAwbRegions.intValue(), aspectRatio, cropRegion, 4);
                // The request fails only when all three kinds of metering produced no rectangles.
                // Any single non-empty kind lets it proceed.
                if (afRects.isEmpty() && aeRects.isEmpty() && awbRects.isEmpty()) {
                    completer.setException(new IllegalArgumentException("None of the specified AF/AE/AWB MeteringPoints is supported on this camera."));
                    return;
                }
                final CameraControlCore cameraControl = control.cameraControl;
                // A previous start still in progress is superseded. Its listener is removed and
                // its completer failed with a cancellation, so focusCompleter only ever belongs to
                // the newest request.
                cameraControl.removeResultListener(control.focusListener);
                if (control.focusCompleter != null) {
                    control.focusCompleter.setException(new CancelledOperationException("Cancelled by another startFocusAndMetering()"));
                    control.focusCompleter = null;
                }
                cameraControl.removeResultListener(control.cancelListener);
                if (control.cancelCompleter != null) {
                    control.cancelCompleter.setException(new CancelledOperationException("Cancelled by another startFocusAndMetering()"));
                    control.cancelCompleter = null;
                }
                // A pending auto-cancel from the earlier request is stopped so it cannot cancel
                // this one.
                if (control.autoCancelFuture != null) {
                    control.autoCancelFuture.cancel(true);
                    control.autoCancelFuture = null;
                }
                control.focusCompleter = completer;
                final MeteringRectangle[] empty = new MeteringRectangle[0];
                final MeteringRectangle[] afRegions = (MeteringRectangle[]) afRects.toArray(empty);
                final MeteringRectangle[] aeRegions = (MeteringRectangle[]) aeRects.toArray(empty);
                final MeteringRectangle[] awbRegions = (MeteringRectangle[]) awbRects.toArray(empty);
                cameraControl.removeResultListener(control.focusListener);
                if (control.autoCancelFuture != null) {
                    control.autoCancelFuture.cancel(true);
                    control.autoCancelFuture = null;
                }
                if (control.timeoutFuture != null) {
                    control.timeoutFuture.cancel(true);
                    control.timeoutFuture = null;
                }
                control.afRegions = afRegions;
                control.aeRegions = aeRegions;
                control.awbRegions = awbRegions;
                final long sessionUpdateId;
                // With AF regions, AF is marked pending and triggered after the session
                // configuration update. Without them, focus counts as completed but not succeeded.
                if (afRegions.length > 0) {
                    control.afPending = true;
                    control.focusCompleted = false;
                    control.focusSucceeded = false;
                    sessionUpdateId = cameraControl.updateSessionConfig();
                    control.triggerAf(true);
                } else {
                    control.afPending = false;
                    control.focusCompleted = true;
                    control.focusSucceeded = false;
                    sessionUpdateId = cameraControl.updateSessionConfig();
                }
                // The result count restarts at 0 for the listener registered just below.
                control.resultCount = 0;
                // The listener is told whether resolving AF mode 1 returns 1 itself, along with
                // the id of the session update above.
                final boolean autoFocusMode = cameraControl.resolveAfMode(1) == 1;
                final FocusResultListener listener = new FocusResultListener(control, autoFocusMode, sessionUpdateId);
                cameraControl.addResultListener(control.focusListener = listener);
                // Each request gets a fresh sequence number, and both timeout tasks carry it. For
                // example, sequence 4 becomes 5, and a task from request 4 still holds 4.
                final long sequence = control.focusSequence + 1L;
                control.focusSequence = sequence;
                // A 5 second timeout task is always scheduled with kind 1.
                control.timeoutFuture = control.scheduler.schedule(new FocusTimeoutTask(1, sequence, control), 5000L, TimeUnit.MILLISECONDS);
                final long autoCancelMillis = request.autoCancelMillis;
                // Auto-cancel is scheduled with kind 2 only for a positive delay. A value of 0 or
                // below leaves it unset.
                if (autoCancelMillis > 0L) {
                    control.autoCancelFuture = control.scheduler.schedule(new FocusTimeoutTask(2, sequence, control), autoCancelMillis, TimeUnit.MILLISECONDS);
                }
            }
            case 26 -> {
                final AudioSource source = (AudioSource) this.target;
                final int ordinal = source.state.ordinal();
                // The callback and executor are stored only in ordinal 0. Ordinals 1 and 2 raise
                // an AssertionError, and any other ordinal ignores the call without storing
                // anything.
                if (ordinal == 0) {
                    source.callbackExecutor = (SequentialExecutor) this.first;
                    source.callback = (MergedCallback) this.second;
                } else if (ordinal == 1 || ordinal == 2) {
                    throw new AssertionError("The audio recording callback must be registered before the audio source is started.");
                }
            }
            case 27 -> {
                final AudioStream stream = ((AudioSourceHolder) this.target).stream;
                final AudioStreamCallback callback = (AudioStreamCallback) this.first;
                final SequentialExecutor executor = (SequentialExecutor) this.second;
                // Setting a callback on a started stream fails this check before anything else
                // changes.
                Checks.checkState("AudioStream can not be started when setCallback.", !stream.started.get());
                stream.ensureOpen();
                stream.callback = callback;
                stream.callbackExecutor = executor;
                // AudioRecord recording callbacks exist from API 29, so older devices only store
                // the callback and executor above.
                if (Build.VERSION.SDK_INT >= 29) {
                    final RecordingCallback existing = stream.recordingCallback;
                    // The existing recording callback is unregistered and then registered again
                    // with the new executor. It is created only the first time and reused after
                    // that.
                    if (existing != null) {
                        AudioRecordCompat.unregisterCallback(stream.audioRecord, existing);
                    }
                    if (stream.recordingCallback == null) {
                        stream.recordingCallback = new RecordingCallback(stream);
                    }
                    AudioRecordCompat.registerCallback(stream.audioRecord, executor, stream.recordingCallback);
                }
            }
            // Forwards onSurfacePrepared, with the session and surface, unchanged to the wrapped
            // state callback.
            case 28 -> ((SessionStateCallbackAdapter) this.target).wrapped.onSurfacePrepared((CameraCaptureSession) this.first, (Surface) this.second);
            // Reached by every mode outside 0 to 28. It builds a font emoji config for the
            // loader's context and starts loading on the given thread pool.
            default -> {
                final EmojiLoader loader = (EmojiLoader) this.target;
                final EmojiLoadCallback callback = (EmojiLoadCallback) this.first;
                final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.second;
                loader.getClass();
                try {
                    final FontEmojiConfig config = EmojiConfigs.create(loader.context);
                    // A missing config is turned into an exception, so it reaches the same failure
                    // path as any other error.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    final FontMetadataLoader metadataLoader = (FontMetadataLoader) config.loader;
                    // The pool is assigned under the metadata loader's own lock before load is
                    // called.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = threadPoolExecutor;
                    }
                    config.loader.load(new LoaderCallbackWrapper(callback, threadPoolExecutor));
                }
                catch (Throwable t) {
                    // On any failure, including a missing font provider, the callback is told and
                    // the pool is shut down.
                    callback.onFailed(t);
                    threadPoolExecutor.shutdown();
                }
            }
        }
    }

    /**
     * Fixes mode 11, so run initializes the dual processor's renderer with the range and settles
     * the completer.
     */
    public DispatchRunnable(final DualGlProcessor processor, final DynamicRange range, final Completer completer) {
        this.mode = 11;
        this.target = processor;
        this.first = range;
        this.second = completer;
    }

    /**
     * Fixes mode 22, so run sends the method and arguments over the bridge's channel if one is
     * set.
     */
    public DispatchRunnable(final ChannelBridge bridge, final String method, final Serializable arguments) {
        this.mode = 22;
        this.target = bridge;
        this.first = method;
        this.second = arguments;
    }
}
