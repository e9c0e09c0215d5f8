/*
 * Runs one of many small callbacks chosen by an integer kind, with each branch casting the shared
 * target and payload to the types it needs. The branches cover player updates, worker pools, a
 * video recorder, camera and audio sources, loaders, and an image-compression reply. Each instance
 * carries one fixed kind, so which code runs when a handler or executor calls run() is set when
 * the task is built. Branches share no state with each other. Each acts only on objects reached
 * through its own target and payload.
 */
package app.dispatch2

import analytics.EventCall
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.appcompat.app.n_2
import androidx.camera.core.impl.j2_2
import androidx.camera.core.impl.k2_2
import androidx.camera.core.impl.m2_2
import androidx.camera.core.impl.n2_2
import androidx.camera.core.impl.q2_2
import androidx.camera.core.impl.z2_2
import audio.AudioSource
import audio.AudioSourceException
import audio.AudioState
import audio.AudioStreamTask
import callbacks.ErrorConsumer
import camera.CameraImpl
import camera.CaptureCallback
import camera.CaptureControl
import camera.CaptureRequestWaiter
import camera.ResultCallback
import camera.ResultListener
import chains.FutureChains
import compress.ImageCompressHandler
import concurrent.Completer
import config.PluginConfig
import diagnostics.Diagnostics
import diagnostics.Platform
import encoder.BufferProvider
import executors.SequentialExecutor
import exif.ExifReader
import formats.ImageEncoder
import futures.FutureAdapters
import handlers.Handlers
import holders.Holder
import listeners.EventDispatcher
import loader.Loader
import logs.Logger
import mediasource.PeriodId
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter
import plugin.ResultHolder
import queue.Job
import queue.Session
import queue.Worker
import queue.WorkerPool
import recorder.ActiveRecording
import recorder.CaptureUseCase
import recorder.RecordEvent
import recorder.SourceState
import recorder.StreamObserver
import recorder.SurfaceRequestHandler
import recorder.VideoRecorder
import registry.EncoderRegistry
import renderer.AudioRenderer
import renderer.AudioTrackConfig
import renderer.DispatchEvent
import surfaces.DeferredSurface
import sync.SyncRequest
import sync.SyncService
import sync.SyncState
import timeline.Timeline
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Objects
import java.util.Random

/**
 * A target or payload of the wrong type makes the cast in the chosen branch throw a
 * ClassCastException, and any kind without its own branch falls through to the image-compression
 * branch.
 */
class DispatchTask(val target: Any?, val kind: Int, val payload: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val handler = target as PlayerImpl
                val update = payload as PlaybackInfoUpdate
                // Playback updates apply only once every outstanding operation has been
                // acknowledged. For example, with 3 pending acks and an update carrying 3, the
                // count reaches 0 and the update is applied. With 2 acks it stays at 1 and only
                // the discontinuity flags are recorded.
                handler.pendingOperationAcks -= update.operationAcks
                val pendingAcks = handler.pendingOperationAcks
                // A discontinuity reported by an earlier, still-unacknowledged update is kept in
                // pendingDiscontinuity until the counter finally reaches zero.
                if (update.positionDiscontinuity) {
                    handler.pendingDiscontinuityReason = update.discontinuityReason
                    handler.pendingDiscontinuity = true
                }
                if (pendingAcks == 0) {
                    val playbackInfo = update.playbackInfo as PlaybackInfo
                    val newTimeline = playbackInfo.timeline
                    // When the timeline goes from non-empty to empty, the masking window index and
                    // position are reset.
                    if (!handler.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        handler.maskingWindowIndex = -1
                        handler.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        val timelines = Arrays.asList(*(newTimeline as PlaylistTimeline).timelines)
                        // The playlist timeline must have exactly one child per media source
                        // holder snapshot, because the children are assigned to the snapshots by
                        // position.
                        Diagnostics.checkState(timelines.size == handler.mediaSourceHolderSnapshots.size)
                        for (i in timelines.indices) {
                            (handler.mediaSourceHolderSnapshots[i] as MediaSourceHolder).timeline = timelines[i] as Timeline
                        }
                    }
                    var positionDiscontinuity = false
                    // Unset time.
                    var discontinuityPositionUs =
                        -9223372036854775807L
                    if (handler.pendingDiscontinuity) {
                        // A discontinuity is reported only if the period changed or the requested
                        // content position differs from the current position.
                        positionDiscontinuity =
                            playbackInfo.periodId != handler.playbackInfo.periodId ||
                                playbackInfo.requestedContentPositionUs != handler.playbackInfo.positionUs
                        if (positionDiscontinuity) {
                            // For an empty timeline or an ad period, the requested position is
                            // used as is. Otherwise the period's offset in its window is added, so
                            // 2,000,000 µs with a 500,000 µs offset gives 2,500,000 µs.
                            if (newTimeline.isEmpty() || playbackInfo.periodId.isAd()) {
                                discontinuityPositionUs = playbackInfo.requestedContentPositionUs
                            } else {
                                val periodId = playbackInfo.periodId
                                val requestedPosition = playbackInfo.requestedContentPositionUs
                                val period = handler.period
                                newTimeline.getPeriodByUid(periodId.periodUid, period)
                                discontinuityPositionUs = requestedPosition + period.positionInWindowUs
                            }
                        }
                    }
                    // The pending flag is cleared before updatePlaybackInfo, so one discontinuity
                    // is reported only once.
                    handler.pendingDiscontinuity = false
                    handler.updatePlaybackInfo(
                        playbackInfo, 1, positionDiscontinuity,
                        handler.pendingDiscontinuityReason,
                        discontinuityPositionUs, -1, false
                    )
                }
            }

            1 -> {
                val message = payload as PlayerMessage
                try {
                    synchronized(message) {}
                    try {
                        // The message is marked as processed in the finally block even if its
                        // handler throws. A PlaybackException is logged and then rethrown as a
                        // RuntimeException.
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        message.markAsProcessed(true)
                    }
                } catch (e: PlaybackException) {
                    Diagnostics.logError(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e
                    )
                    throw RuntimeException(e)
                }
            }

            2 -> {
                val dispatcher = target as EventDispatcher
                val counters = payload as Counters
                synchronized(counters) {}
                val listener = dispatcher.listener
                @Suppress("UNUSED_VARIABLE")
                val sdkInt = Platform.sdkInt
                // Sends an analytics event stamped with the event time of the queue's current
                // reading period.
                val collector = listener.player.analyticsCollector
                collector.sendEvent(
                    collector.generateEventTime(collector.queue.readingPeriodId as PeriodId),
                    1013,
                    EventCall(15)
                )
            }

            3 -> {
                val event = payload as AudioTrackConfig
                val dispatcher = ((target as Holder).value as AudioRenderer).eventDispatcher
                val handler: Handler? = dispatcher.handler
                // With no handler on the dispatcher, the audio track event is dropped.
                handler?.post(DispatchEvent(dispatcher, event, 2))
            }

            4 -> {
                val worker = target as Worker
                val job = payload as Job
                // The job's action runs before the worker records the job, so onJobStarted sees it
                // only after the action has returned.
                job.action.run()
                worker.job = job
                worker.onJobStarted.run()
            }

            5 -> {
                val pool = target as WorkerPool
                val worker = payload as Worker
                synchronized(pool) {
                    // Takes a snapshot of the idle workers before this worker is added, so the
                    // loop below redispatches only the workers that were already idle.
                    val idle = HashSet(pool.idleWorkers)
                    pool.busyWorkers.remove(worker)
                    pool.idleWorkers.add(worker)
                    val job = worker.job
                    val owner = job?.owner
                    // A job whose session is no longer active loses its key.
                    if (job == null || owner == null || !(owner.value as Session).isActive()) {
                        // A null job yields a null key, so nothing is removed. A key is removed
                        // only for a job whose owner is null or whose session is inactive.
                        if (worker.job?.key() != null) {
                            pool.jobsByKey.remove(worker.job?.key())
                        }
                    }
                    // Runs under the pool lock, so the busy/idle moves, the key removal and the
                    // dispatch calls happen as one step for other callers that lock the pool.
                    pool.dispatch(worker)
                    for (idleWorker in idle) {
                        pool.dispatch(idleWorker as Worker)
                    }
                }
            }

            6 -> {
                val recorder = target as VideoRecorder
                val previous = recorder.sourceState
                val state = payload as SourceState?
                recorder.sourceState = state
                // The comparison is by reference, and sourceState is updated before it, so every
                // repeated report takes only the logging branch.
                if (previous !== state) {
                    Objects.toString(state)
                    Logger.debug("Recorder")
                    if (state == SourceState.INACTIVE) {
                        // With no active session, a pending retry is cancelled at most once, since
                        // the cancelled flag guards it. Its future is cleared, and then the
                        // recorder is reset.
                        if (recorder.activeSession == null) {
                            val retry = recorder.pendingRetry
                            if (retry != null) {
                                if (!retry.cancelled) {
                                    retry.cancelled = true
                                    val future = retry.future
                                    if (future != null) {
                                        future.cancel(false)
                                        retry.future = null
                                    }
                                }
                                recorder.pendingRetry = null
                            }
                            recorder.reset(false)
                        } else {
                            // With a session running, a stop is marked as pending and any active
                            // recording is finalized.
                            recorder.pendingStop = true
                            val recording = recorder.activeRecording
                            if (recording != null) {
                                recorder.finalizeRecording(recording, 4, null)
                            }
                        }
                    } else if (state == SourceState.ACTIVE_NON_STREAMING) {
                        val future = recorder.retryFuture
                        // The encoder is reset only when a retry future existed and was actually
                        // cancelled. A future that had already finished or been cancelled leaves
                        // the encoder alone.
                        if (future != null && future.cancel(false)) {
                            val encoder = recorder.encoder
                            if (encoder != null) {
                                VideoRecorder.resetEncoder(encoder)
                            }
                        }
                    }
                } else {
                    Objects.toString(state)
                    Logger.debug("Recorder")
                }
            }

            7 -> {
                val executor = target as SequentialExecutor
                // Hands the payload runnable to the sequential executor instead of running it
                // here.
                executor.execute(payload as Runnable)
            }

            8 -> {
                val recording = target as ActiveRecording
                recording.eventListener.accept(payload as RecordEvent)
            }

            9 -> {
                val useCase = target as CaptureUseCase
                val source = useCase.surfaceSource
                // Refreshes only if the payload is still the use case's current surface source. A
                // stale surface is ignored.
                if (payload as DeferredSurface === source) useCase.refresh()
            }

            10 -> {
                val streamObserver = target as StreamObserver
                val instance: j2_2 = payload as k2_2
                @Suppress("UNCHECKED_CAST")
                (instance.b.f as ArrayList<Any?>).remove(streamObserver)
                instance.e.remove(streamObserver)
            }

            11 -> {
                val handler = target as SurfaceRequestHandler
                val output = handler.output
                // Passes the payload surface straight to the output's delegate.
                output.delegate.setSurface(payload as Surface)
            }

            12 -> ExternalParser.b(target as Process, payload as InputStream?)

            13 -> AsyncProcessor.a(target as AsyncProcessor, payload as TotalCounter)

            14 -> {
                val service = target as SyncService
                val controller = service.controller
                val state = controller.state as SyncState
                val registry = state.registry
                val loaders = registry.loaders
                val request = payload as SyncRequest
                // A loader must be registered under the request's key. A missing entry makes the
                // non-null cast throw instead of cancelling anything.
                val loader = loaders[request.key] as Loader
                loader.cancel(true)
            }

            15 -> {
                val camera = target as CaptureControl
                // Each call takes a new request id. The waiter's future outcome, whether value,
                // failure or cancellation, is forwarded into the payload completer.
                val requestId = camera.nextRequestId()
                FutureChains.propagate(
                    FutureAdapters.of(CaptureRequestWaiter(camera, requestId)),
                    payload as Completer
                )
            }

            16 -> {
                val listener = target as ResultListener
                val matched = HashSet<ResultCallback>()
                @Suppress("UNCHECKED_CAST")
                val callbacks = listener.callbacks as HashSet<ResultCallback>
                // Callbacks returning true are gathered and removed only after the loop, because
                // removing from the HashSet while iterating it would throw a
                // ConcurrentModificationException.
                for (callback in callbacks) {
                    if (callback.onCaptureResult(payload as TotalCaptureResult)) {
                        matched.add(callback)
                    }
                }
                if (!matched.isEmpty()) {
                    callbacks.removeAll(matched)
                }
            }

            17 -> {
                val surface = target as Surface
                // The surface is released before the texture it was built on.
                surface.release()
                (payload as SurfaceTexture).release()
            }

            18 -> {
                val camera = target as CameraImpl
                val config = camera.config
                val completer = payload as Completer
                // Without a camera config the answer is false. Otherwise it reports whether the
                // use case with the id derived from the config is attached.
                if (config == null) {
                    completer.set(false)
                } else {
                    val cameraId = CameraImpl.idOf(config)
                    completer.set(camera.useCaseAttachState.isUseCaseAttached(cameraId))
                }
            }

            19 -> {
                val camera = target as CameraImpl
                val useCaseName = payload as String
                camera.debugLog("Use case $useCaseName INACTIVE")
                @Suppress("UNCHECKED_CAST")
                val attachInfo = camera.useCaseAttachState.attachInfo as LinkedHashMap<String, z2_2>
                // The flag f is cleared, and the entry is removed only when e is not set.
                // updateSession runs even if the name was never present.
                if (attachInfo.containsKey(useCaseName)) {
                    val useCaseInfo = attachInfo[useCaseName] as z2_2
                    useCaseInfo.f = false
                    if (!useCaseInfo.e) {
                        attachInfo.remove(useCaseName)
                    }
                }
                camera.updateSession()
            }

            20 -> {
                val notice = target as m2_2
                // Forwards the payload with the SESSION_ERROR_SURFACE_NEEDS_RESET error value.
                notice.a(payload as q2_2, n2_2.SESSION_ERROR_SURFACE_NEEDS_RESET)
            }

            21 -> {
                val control = target as CaptureControl
                control.removeCaptureCallback(payload as CaptureCallback)
            }

            22 -> {
                val callbacks = target as RecorderCallbacks
                val error = payload as Throwable
                // Every error is logged, but only an AudioSourceException reaches the error
                // consumer.
                Logger.error("Recorder", "Error occurred after audio source started.", error)
                if (error is AudioSourceException) {
                    (callbacks.errorHandler as ErrorConsumer).accept(error)
                }
            }

            23 -> {
                val source = target as AudioSource
                val ordinal = source.state.ordinal
                // A new buffer provider is installed only in the states with ordinal 0 or 1, and
                // only when it differs by reference. Ordinal 2 throws, and any other state is
                // ignored.
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal == 2) {
                        throw AssertionError("AudioSource is released")
                    }
                } else {
                    val current = source.bufferProvider
                    val provider = payload as BufferProvider
                    if (current !== provider) {
                        source.setBufferProvider(provider)
                    }
                }
            }

            24 -> {
                val completer = payload as Completer
                val dataSource = target as AudioSource
                try {
                    val ordinal = dataSource.state.ordinal
                    // Release steps run only from the states with ordinal 0 or 1. Any other state
                    // skips them and still completes with null.
                    if (ordinal == 0 || ordinal == 1) {
                        dataSource.setBufferProvider(null)
                        dataSource.captureMonitor.stopped.getAndSet(true)
                        val audioStream = dataSource.audioStream
                        // getAndSet makes sure the stream's release task is queued at most once,
                        // even if this branch runs again.
                        if (!audioStream.released.getAndSet(true)) {
                            audioStream.executor.execute(AudioStreamTask(audioStream, 3))
                        }
                        dataSource.releaseResources()
                        dataSource.setState(AudioState.RELEASED)
                    }
                    completer.set(null)
                } catch (t: Throwable) {
                    // Any failure during release goes to the completer instead of the caller.
                    completer.setException(t)
                }
            }

            25 -> {
                val amplitude = (target as AudioSource).amplitude
                ((payload as RecorderCallbacks).recorder as VideoRecorder).audioAmplitude = amplitude
            }

            26 -> (target as Loader).let { instance ->
                instance.loading = false
                payload as Uri?
                instance.load(payload)
            }

            27 -> {
                // On API 28 and later the main-looper handler is asynchronous, and on earlier
                // versions it is a plain main-looper Handler.
                val handler: Handler = if (Build.VERSION.SDK_INT >= 28) {
                    Handlers.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                var delay = maxOf(1000, 1)
                // nextInt(1000) returns a value from 0 to 999, so the post runs after 5000 to 5999
                // ms.
                delay = Random().nextInt(delay)
                // 5000 ms plus a random share of up to one second.
                val msDelay = (delay + 5000).toLong()
                val profileDeltaUpdate = n_2(payload as Context, 1)
                handler.postDelayed(profileDeltaUpdate, msDelay)
            }

            28 -> {
                val holder = target as ResultHolder
                holder.result.success(payload as ArrayList<*>?)
            }

            else -> {
                val context = payload as Context
                val handler = target as ImageCompressHandler
                // The arguments list must hold nine values in this order: bytes, width, height,
                // quality, rotation, auto-correct flag, format, keep-EXIF flag and sample size.
                val args = handler.call.arguments as List<*>
                val raw = args[0] as ByteArray
                val width = args[1] as Int
                val height = args[2] as Int
                val quality = args[3] as Int
                val rotation = args[4] as Int
                val autoCorrect = args[5] as Boolean
                val format = args[6] as Int
                val keepExif = args[7] as Boolean
                val sampleSize = args[8] as Int
                var exifRotation = 0
                // The EXIF rotation is read only when auto-correct is requested.
                if (autoCorrect) {
                    try {
                        exifRotation = ExifReader(ByteArrayInputStream(raw)).getRotationDegrees()
                    } catch (exception: Exception) {
                        // Unreadable EXIF data leaves the rotation at 0.
                    }
                }

                val targetWidth: Int
                val targetHeight: Int
                // A 90 or 270 degree EXIF rotation swaps the target size, so 1920x1080 becomes
                // 1080x1920. Any other value keeps it unchanged.
                if (exifRotation != 90 && exifRotation != 270) {
                    targetWidth = width
                    targetHeight = height
                } else {
                    targetWidth = height
                    targetHeight = width
                }

                val encoder = EncoderRegistry.encoders.get(format) as ImageEncoder?

                if (encoder == null) {
                    // When no encoder is registered for the format, the reply is null.
                    handler.reply(null)
                } else {
                    // The requested and EXIF rotations are added together, so 90 plus 90 gives
                    // 180.
                    val totalRotation = rotation + exifRotation
                    val bitmapStream = ByteArrayOutputStream()
                    try {
                        encoder.compress(
                            context, raw, bitmapStream, targetWidth, targetHeight,
                            quality, totalRotation, keepExif, sampleSize
                        )
                        handler.reply(bitmapStream.toByteArray())
                    } catch (exception: Exception) {
                        // A compression failure always replies with null. The stack trace is
                        // printed only when logging is enabled.
                        if (PluginConfig.showLog) {
                            exception.printStackTrace()
                        }
                        handler.reply(null)
                    } finally {
                        // The output stream is closed whether compression succeeds or fails.
                        bitmapStream.close()
                    }
                }
            }
        }
    }
}
