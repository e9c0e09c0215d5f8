/*
 * Runs one of many small deferred actions, chosen by the integer kind, on the target and payload
 * fixed at construction. Each branch casts target and payload to the types that kind expects, then
 * calls into camera sessions, recorder state, audio sources, media metrics, URI observers or a
 * Flutter method-channel reply. A kind with no branch of its own, including the 24 set by the
 * result constructor, falls to the default branch, which sends the payload as a success result.
 * Instances never change their fields, so a task can be queued and run later on whatever thread
 * the caller chooses.
 */
package app.task

import unnamed.CallbackAdapter
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackStateEvent
import android.net.Uri
import android.view.Surface
import audiooutput.AudioOutput
import audiooutput.StreamController
import audiosource.AudioSource
import audiosource.AudioSourceException
import audiosource.AudioSourceTask
import cameraapi.CameraLog
import cameraapi.ControlErrors
import cameraapi.OutputRequest
import cameraapi.RequestHub
import cameraapi.RequestResult
import cameraapi.SurfaceOutcome
import camerabase.CompleterHandle
import camerabase.SessionUtil
import camerabase.StreamConfigs
import camerasession.StateCallbackAdapters
import compress.MethodCallArguments
import content.UriObservers
import debug.DebugFlags
import encoding.EncoderBuffers
import exif.ExifReader
import fileio.FileUtil
import formats.EncoderRegistry
import function.ValueConsumer
import futures.FutureAdapter
import futureutils.ChainedFuture
import interop.InteropControl
import io.flutter.plugin.common.MethodChannel
import mediametrics.RecorderEventSink
import mediastate.StreamState
import mediautil.MediaUtil
import player.PlayerCore
import player.StreamEvent
import surfaceprocessing.ProcessingTask
import surfaceprocessing.SurfaceLink
import video.Recorder
import video.Recorder.AudioErrorListener
import video.RecorderInput
import video.RecorderOutput
import video.RecorderSession
import video.VideoSink
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Serializable
import java.util.Objects

/**
 *
 * 派发任务
 *
 */
class DispatchTask(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
) : Runnable {
    /**
     * Fixes kind to 24, which has no branch of its own, so run() ends in the default branch and
     * calls success(payload) on the result.
     */
    constructor(target: MethodChannel.Result?, payload: Serializable?) : this(target, 24, payload)
    /**
     * Takes the payload first and the Surface second, then passes the Surface on as target.
     */
    constructor(payload: Any?, target: Surface, kind: Int) : this(target, kind, payload)

    /**
     * Each branch casts without checking, so a target or payload of the wrong type for its kind
     * throws here at run time.
     */
    override fun run() {
        when (kind) {
            0 -> run {
                // target: Surface, payload: SurfaceTexture
                (target as Surface).release()
                (payload as SurfaceTexture).release()
            }
            // The controller's live map is changed in place, so the next session update sees the
            // change.
            1 -> run {
                // target: UseCaseController, payload: String
                val controller = target as UseCaseController
                val useCaseId = payload as String
                controller.debugLog("Use case $useCaseId INACTIVE")

                val activeStreams: MutableMap<String, StreamConfigs.StreamConfig> =
                    controller.streamConfigs.configsById

                // An unknown id changes nothing in the map, but updateSessionConfig still runs
                // below.
                if (activeStreams.containsKey(useCaseId)) {
                    val config = activeStreams[useCaseId]!!
                    config.active = false
                    // An entry that is still attached stays in the map and is only marked
                    // inactive. It is removed only when it is neither active nor attached.
                    if (!config.attached) {
                        activeStreams.remove(useCaseId)
                    }
                }

                controller.updateSessionConfig()
            }
            2 -> run {
                // target: CaptureSession, payload: CompleterHandle?
                val captureSession = target as CaptureSession
                // Every surface of the session is released before the optional handle completes,
                // so whoever waits on the handle sees them already released.
                SessionUtil.releaseAll(captureSession.surfaces)
                val completerHandle = payload as CompleterHandle?
                if (completerHandle != null) {
                    completerHandle.complete()
                }
            }

            3 -> run {
                // target: SyncCaptureSession, payload: SessionConfigHolder
                val config: SessionConfigHolder = payload as SessionConfigHolder
                val syncCaptureSession = target as SyncCaptureSession?
                synchronized(syncCaptureSession!!.registry.lock) {
                    syncCaptureSession.registry.openingSessions.remove(syncCaptureSession)
                    syncCaptureSession.registry.closingSessions.remove(syncCaptureSession)
                }
                syncCaptureSession.finishSession(config)
                // The finished callback runs only when an open completer exists. Otherwise the
                // session is still finished, but no callback is made.
                if (syncCaptureSession.openCompleter != null) {
                    syncCaptureSession.stateCallback!!.onSessionFinished(config)
                } else {
                    syncCaptureSession.toString()
                    CameraLog.isWarnEnabled("SyncCaptureSessionBase")
                }
            }

            4 -> run {
                // target: androidx.camera.core.g_2, payload: ReprocessingControl.ImageWriterHolder
                val pendingImage = target as androidx.camera.core.g_2
                pendingImage.a()
                // The holder is marked as no longer in use even when it has no writer. A null
                // writer is simply skipped.
                val imageWriterHolder = payload as ReprocessingControl.ImageWriterHolder
                imageWriterHolder.inUse.set(false)
                val imageWriter = imageWriterHolder.imageWriter
                if (imageWriter != null) {
                    imageWriter.close()
                }
            }

            5 -> run {
                // target: CameraSessionCallbacks, payload: CameraCaptureSession
                (target as StateCallbackAdapters.CameraSessionCallbacks).callback.onReady(payload as CameraCaptureSession)
            }

            6 -> run {
                // target: RecorderEventSink, payload: NetworkEvent
                val networkEvent = payload as NetworkEvent
                val sink: RecorderEventSink = target as RecorderEventSink
                // The network event is reported unchanged to the sink's playback session.
                sink.playbackSession.reportNetworkEvent(networkEvent)
            }
            7 -> run {
                // target: RecorderEventSink, payload: PlaybackStateEvent
                val playbackStateEvent = payload as PlaybackStateEvent
                val sink: RecorderEventSink = target as RecorderEventSink
                // The playback state event is reported unchanged to the sink's playback session.
                sink.playbackSession.reportPlaybackStateEvent(playbackStateEvent)
            }
            8 -> run {
                // target: StreamController, payload: StreamState
                val controller = target as StreamController
                MediaUtil.infoText
                // The stream state goes to the analytics object of the listener's outer owner.
                controller.listener.outer.analytics.onStreamState(payload as StreamState)
            }
            9 -> run {
                // target: StreamController, payload: StreamEvent
                val controller = target as StreamController
                MediaUtil.infoText
                val payload = payload as StreamEvent
                // The event is handed to the router together with the outer owner's event target.
                PlayerCore.EventRouter.route(
                    controller.listener.outer.eventTarget,
                    payload
                )
            }
            10 -> run {
                // RoutingController, AudioRouting
                val controller = (target as AudioOutput.RoutingController)
                val routedDevice = (payload as AudioRouting).routedDevice
                // The device is posted only when routing has one. It goes to the controller's
                // handler as a ProcessingTask of kind 12, so that work runs on the handler's
                // thread.
                if (routedDevice != null) {
                    controller.handler.post(ProcessingTask(controller, 12, routedDevice))
                }
            }
            11 -> run {
                // target: Recorder, payload: RecorderInput
                val recorder = target as Recorder
                // The recorder handles the input directly, on the thread running this task.
                recorder.handleInput(payload as RecorderInput)
            }
            12 -> run {
                // target: Recorder, payload: VideoSink.RecorderState
                val recorder = target as Recorder
                val previousState = recorder.recorderState
                // The new state is stored before the comparison, so the state transition logic
                // below reads the updated value. Setting the same state again only reaches the
                // logging branch.
                recorder.recorderState = payload as VideoSink.RecorderState

                if (previousState != recorder.recorderState) {
                    Objects.toString(recorder.recorderState)
                    CameraLog.isDebugEnabled("Recorder")
                    // Becoming INACTIVE with no active surface cancels any pending setup and
                    // resets at once. With a surface still active, a reset is only flagged.
                    if (recorder.recorderState == VideoSink.RecorderState.INACTIVE) {
                        if (recorder.activeSurface == null) {
                            val setupTask = recorder.setupTask
                            if (setupTask != null) {
                                // The setup is cancelled only once. Its future is cancelled
                                // without interrupting and then cleared.
                                if (!setupTask.cancelled) {
                                    setupTask.cancelled = true
                                    val scheduledFuture = setupTask.future
                                    if (scheduledFuture != null) {
                                        scheduledFuture.cancel(false)
                                        setupTask.future = null
                                    }
                                }
                                // The setup task is cleared whether or not this call was the one
                                // that cancelled it.
                                recorder.setupTask = null
                            }
                            recorder.reset(false)
                        } else {
                            // needsReset marks the reset as still owed while the surface stays
                            // active.
                            recorder.needsReset = true
                            val currentRecording = recorder.currentRecording
                            // A persistent recording keeps running. Any other current recording is
                            // failed with code 4 and no cause.
                            if (currentRecording != null && !currentRecording.isPersistent()) {
                                recorder.failRecording(
                                    recorder.currentRecording, 4, null as Throwable?
                                )
                            }
                        }
                    } else if (recorder.recorderState == VideoSink.RecorderState.ACTIVE_NON_STREAMING) {
                        val delayedStop = recorder.nonStreamingTimeout
                        // cancel(false) returns true only if the timeout had not yet run or been
                        // cancelled. For example, a timeout that already fired returns false, and
                        // the encoder is left alone.
                        if (delayedStop != null && delayedStop.cancel(false)) {
                            val encoder = recorder.encoder
                            if (encoder != null) {
                                Recorder.notifySourceStopped(encoder)
                            }
                        }
                    }
                } else {
                    Objects.toString(recorder.recorderState)
                    CameraLog.isDebugEnabled("Recorder")
                }
            }

            13 -> run {
                // RecorderSession, SurfaceLink.OutputSurface
                val session = target as RecorderSession
                // The pipeline resets only when the payload is the very same instance as the
                // session's handle; an equal but separate object does nothing.
                if ((payload as SurfaceLink.OutputSurface) === session.completerHandle) {
                    session.resetPipeline()
                    return
                }
            }
            14 -> run {
                // RecorderOutput, Surface
                val payload = payload as RecorderOutput
                val surface = target as Surface
                payload.outputHandler.owner.acceptSurface(surface)
            }
            15 -> run {
                // InteropControl, FutureAdapter.ResultCompleter<Void>
                val completer = payload as FutureAdapter.ResultCompleter<Void>
                val control = target as InteropControl
                // The flag is set first and cleared only once an update is actually scheduled, so
                // an inactive control keeps the update pending.
                control.pendingUpdate = true
                val e: ControlErrors.UpdateCanceledException =
                    ControlErrors.UpdateCanceledException("Camera2CameraControl was updated with new options.")
                val previous: FutureAdapter.ResultCompleter<Void>? = control.completer
                // A waiting completer is failed with an UpdateCanceledException before being
                // replaced, so only the newest caller stays waiting.
                if (previous != null) {
                    previous.fail(e)
                    control.completer = null
                }
                control.completer = completer
                if (control.active) {
                    // The camera control call is wrapped in a chained future. Its completion runs
                    // ControlTask kind 10 on the control's executor.
                    ChainedFuture.wrap(FutureAdapter.futureOf(CallbackAdapter(control.cameraControl, 11)))
                        .whenDone(
                            ControlTask(control, 10),
                            control.executor
                        )
                    control.pendingUpdate = false
                }
            }
            16 -> run {
                // RequestCallback, OutputRequest
                val callback = (target as RequestHub.RequestCallback)
                // Hands the request straight to the hub's callback.
                callback.onRequest(payload as OutputRequest)
            }
            17 -> run {
                // target: Surface, payload: ValueConsumer
                val outcome = SurfaceOutcome(2, target as Surface)
                (payload as ValueConsumer).accept(outcome)
            }
            18 -> run {
                // target: OutputRequest.ResultListener, payload: RequestResult
                val result = payload as RequestResult
                val listener = target as OutputRequest.ResultListener
                // Delivers the result to the listener on this task's thread.
                listener.onResult(result)
            }
            19 -> run {
                // target: UriObservers.Observer, payload: Uri
                val observer = target as UriObservers.Observer
                // The pending flag is cleared before onUri runs.
                observer.pending = false
                observer.onUri(payload as Uri)
            }
            20 -> run {
                // target: AudioErrorListener, payload: Throwable
                val listener = target as AudioErrorListener
                val throwable = payload as Throwable
                // Every throwable is logged, but only an AudioSourceException is passed on to the
                // error consumer.
                CameraLog.error("Recorder", "Error occurred after audio source started.", throwable)
                if (throwable is AudioSourceException) {
                    listener.errorConsumer.accept(throwable)
                }
            }
            21 -> run {
                // target: AudioSource, payload: EncoderBuffers.BufferProvider
                val audioSource = target as AudioSource
                val state = audioSource.state
                val ordinal = state.ordinal
                // States with ordinal 0 or 1 accept the provider, and the same instance (compared
                // by identity) is not set again. Ordinal 2 throws. Any other ordinal is ignored.
                if (ordinal == 0 || ordinal == 1) {
                    val bufferProvider = payload as EncoderBuffers.BufferProvider
                    if (audioSource.bufferProvider !== bufferProvider) {
                        audioSource.setBufferProvider(bufferProvider)
                    }
                } else if (ordinal == 2) {
                    throw AssertionError("AudioSource is released")
                }
            }
            22 -> run { // AudioSource, completer
                val completer = payload as FutureAdapter.ResultCompleter<Void>
                val audioSource = target as AudioSource
                try {
                    // Release work happens only for ordinals 0 and 1. In any other state nothing
                    // is torn down, but the completer still completes.
                    val ordinal = audioSource.state.ordinal
                    if (ordinal == 0 || ordinal == 1) {
                        audioSource.setBufferProvider(null)
                        audioSource.monitor.released.getAndSet(true)
                        val stream = audioSource.audioStream

                        // getAndSet returns the old value, so only the first release schedules
                        // AudioSourceTask kind 1 on the stream's executor.
                        if (!stream.released.getAndSet(true)) {
                            stream.executor.execute(AudioSourceTask(stream, 1))
                        }

                        audioSource.stopStream()
                        audioSource.setState(AudioSource.State.RELEASED)
                    }
                    // Completes with null on every path that does not throw. Any throwable in the
                    // block fails the completer instead.
                    completer.complete(null)
                } catch (th: Throwable) {
                    completer.fail(th)
                }
            }

            23 -> run {
                val context = payload as Context
                val result = target as MethodCallArguments
                // The call arguments are ten values in a fixed order: path, width, height,
                // quality, rotation, the EXIF flag, format, minWidthOrHeight, targetWidth and
                // targetHeight.
                val list = result.call.arguments as List<*>

                val path = list[0] as String
                val width = list[1] as Int
                val height = list[2] as Int
                val quality = list[3] as Int
                val rotation = list[4] as Int
                val readOrientationFromExif = list[5] as Boolean
                val format = list[6] as Int
                val minWidthOrHeight = list[7] as Boolean
                val targetWidth = list[8] as Int
                val targetHeight = list[9] as Int

                val encoder = EncoderRegistry.encoders[format]
                // A format with no registered encoder gets a null reply, and nothing is
                // compressed.
                if (encoder == null) {
                    result.reply(null)
                } else {
                    var orientation = 0

                    if (readOrientationFromExif) {
                        // Retrieve orientation data from the Exif header.
                        val sourceFileData = FileUtil.readBytes(File(path))
                        try {
                            val exifReader =
                                ExifReader(ByteArrayInputStream(sourceFileData))
                            orientation = exifReader.rotationDegrees()
                        } catch (ex: Exception) {
                            // Ignore and keep orientation value as 0.
                        }
                    }

                    // Swap the width and height when the image will be rotated sideways.
                    val rotated = orientation == 90 || orientation == 270
                    // For example, a 1920x1080 request with EXIF orientation 90 becomes 1080 wide
                    // and 1920 high. Orientations of 0 or 180 keep the sizes.
                    val sourceWidth = if (rotated) height else width
                    val sourceHeight = if (rotated) width else height

                    // Add the Exif orientation to the rotation specified by the user.
                    val rotationDegrees = rotation + orientation

                    // Each path below replies exactly once: the bytes on success, or null on any
                    // exception. The buffer is closed in every case.
                    val output = ByteArrayOutputStream()
                    try {
                        encoder.compress(
                            context,
                            path,
                            output,
                            sourceWidth,
                            sourceHeight,
                            quality,
                            rotationDegrees,
                            minWidthOrHeight,
                            targetWidth,
                            targetHeight,
                        )
                        result.reply(output.toByteArray())
                    } catch (ex: Exception) {
                        // The stack trace is printed only when debug logging is on, and the caller
                        // gets a null reply either way.
                        if (DebugFlags.showLog) {
                            ex.printStackTrace()
                        }
                        result.reply(null)
                    } finally {
                        output.close()
                    }
                }
            }

            else -> run {
                // Result
                val result = target as MethodChannel.Result?
                result?.success(payload as Serializable?)
            }
        }
    }
}
