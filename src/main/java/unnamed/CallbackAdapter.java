/*
 * Stands in for callbacks from camera capture, media player listeners, track selection, input
 * content commits, Flutter channels and audio capture, forwarding each call to its target. Each
 * interface method casts target to the one type it needs, so an adapter built with a target of
 * another type fails with ClassCastException only when that method runs. The camera paths hand a
 * future's completer to a controller, task or request builder and return a label for that future.
 * apply passes a kind-15 adapter to FutureBridge.create, tying it to the attach branch that
 * schedules the focus control's AE precapture trigger. onMessage answers the wakelock isEnabled
 * channel with an IsEnabledMessage or an error list.
 */
package unnamed;

import adapter.FutureBridge;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.camera.core.ImageProxy;

import app.task.CameraController;
import app.task.CameraRunnable;
import app.task.CapturePipeline;
import app.task.CaptureSession;
import app.task.CompleterCallback;
import app.task.FocusControl;
import app.task.RequestProcessor;
import app.task.SessionWrapper;
import app.task.ZslControl;

import callbacks.ResultCallback;
import callbacks.ValueCallback;

import cameracore.CaptureRequestConfig;
import cameracore.CompleterHandle;
import cameracore.ImageReaderWrapper;
import cameracore.ProcessorSurface;
import cameracore.SessionSettings;

import collect.ItemList;
import collect.ItemSequence;

import collections.ArrayUtils;

import com.tortavo.Util.AudioRecorderWithEchoCancellation;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.lemon.MainActivity;

import common.Utils;

import concurrent.FutureResult;

import container.SeiQueue;

import entries.Entry;

import execution.TaskRunnable;

import extractor.CaptionUtil;

import functional.Transformer;

import futures.AsyncTransform;
import futures.ImmediateFutures;

import inputmethod.ContentInfoWrapper;

import interop.CaptureOptionsControl;

import intrinsics.Checks;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import logging.CameraLog;

import mapping.Mapper;

import mediacommon.AudioSettings;
import mediacommon.MetadataList;
import mediacommon.PlayerApi;
import mediacommon.TrackGroupData;
import mediacommon.TrackSelectionSettings;

import mediautil.Consumer;
import mediautil.ListenerGroup;
import mediautil.ParsableBytes;

import org.apache.tika.sax.SafeContentHandler;

import pipeline.Output;

import app.tasks.DispatchRunnable;

import streams.SeiReader;

import tasks.SuccessListener;

import trackselection.TrackSelectorImpl;

import video.RecorderOutput;

import viewcompat.ReceivedContent;
import viewcompat.ViewHelper;

import wakelock.NoActivityException;
import wakelock.Wakelock;
import wakelock.WakelockHandler;

// Single adapter for many callback interfaces; kind selects the behaviour and target holds the receiver.
public final class CallbackAdapter
   implements BasicMessageChannel.MessageHandler,
   AudioRecorderWithEchoCancellation.AudioCallback,
   SuccessListener,
   ViewUtils.ViewVisitor,
   Transformer,
   TrackSelectorImpl.TrackEntry.Factory,
   Consumer,
   SafeContentHandler.Output,
   FutureBridge.Attacher,
   AsyncTransform,
   Mapper,
   ImageReaderWrapper.ImageListener,
   ListenerGroup.Event,
   SeiQueue.SeiConsumer,
   MethodChannel.MethodCallHandler {
   /**
    * Read only by invoke, transform, attach and onSuccess; the other methods behave the same for
    * every kind.
    */
   public final int kind;
   /**
    * Holds the receiver or value for the selected behaviour; its expected type differs per method
    * and kind.
    */
   public final Object target;

   public CallbackAdapter(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The target is the value each listener is told about: audio settings for kind 18, track
    * selection settings for kind 19, metadata for any other kind.
    */
   @Override
   public void invoke(Object listener) {
      PlayerApi.Listener playerListener = (PlayerApi.Listener)listener;
      switch(this.kind) {
      case 18:
         playerListener.onAudioAttributesChanged((AudioSettings)this.target);
         break;
      case 19:
         playerListener.onTrackSelectionParametersChanged((TrackSelectionSettings)this.target);
         break;
      default:
         playerListener.onMetadata((MetadataList)this.target);
      }
   }

   @Override
   public void accept(Object value) {
      // Collects each entry into the ItemList.Builder held as target; the entry itself is not
      // checked.
      Entry entry = (Entry)value;
      ((ItemList.Builder)this.target).add(entry);
   }

   /**
    * Kind 6 passes the input through as an Output; every other kind ignores input, moves the
    * target CaptureSession forward and returns null.
    */
   @Override
   public Object transform(Object input) {
      switch(this.kind) {
      case 6:
         return (Output)input;
      default:
         CaptureSession session = (CaptureSession)this.target;
         SessionWrapper captureSession = session.captureSession;
         // Only a session still in SESSION_INITIALIZED is started; in any other state this branch
         // does nothing.
         if (session.state == CaptureSession.State.SESSION_INITIALIZED) {
            List<CompleterHandle> surfaces = session.sessionConfig.getSurfaces();
            ArrayList processorSurfaces = new ArrayList();
            for (CompleterHandle surface : surfaces) {
               // Each surface is checked as a ProcessorSurface before being cast and collected for
               // the RequestProcessor.
               Utils.checkArgument("Surface must be SessionProcessorSurface", surface instanceof ProcessorSurface);
               processorSurfaces.add((ProcessorSurface)surface);
            }
            session.requestProcessor = new RequestProcessor(captureSession, processorSurfaces);
            CameraLog.debug("ProcessingCaptureSession");
            session.sessionProcessor.onCaptureSessionStart();
            // Pending session config and capture options are applied only after the state reads
            // ON_CAPTURE_SESSION_STARTED; pending options are cleared so they are applied once.
            session.state = CaptureSession.State.ON_CAPTURE_SESSION_STARTED;
            SessionSettings pendingSessionConfig = session.pendingSessionConfig;
            if (pendingSessionConfig != null) {
               session.applySessionConfig(pendingSessionConfig);
            }
            if (session.pendingOptions != null) {
               session.applyCaptureOptions(session.pendingOptions);
               session.pendingOptions = null;
            }
         }
         return null;
      }
   }

   /**
    * Builds one AudioTrackEntry per track index, pairing index i with support[i], so support needs
    * at least group.length elements; e.g. a group of length 3 yields entries for indices 0, 1 and
    * 2, and an empty group yields an empty list.
    */
   @Override
   public ItemSequence create(int rendererIndex, TrackGroupData group, int[] support) {
      ItemList.Builder builder = new ItemList.Builder();
      int index = 0;

      for(int length = group.length; index < length; ++index) {
         int formatSupport = support[index];
         TrackSelectorImpl.SelectorParameters parameters = (TrackSelectorImpl.SelectorParameters)this.target;
         TrackSelectorImpl.AudioTrackEntry entry = new TrackSelectorImpl.AudioTrackEntry(rendererIndex, group, index, parameters, formatSupport);
         builder.add((Object)entry);
      }

      return builder.build();
   }

   @Override
   public void consume(long presentationTimeUs, ParsableBytes data) {
      // Forwards the timestamped SEI payload to CaptionUtil along with the reader's output list.
      CaptionUtil.consume(presentationTimeUs, data, ((SeiReader)this.target).outputs);
   }

   /**
    * Each branch stores or schedules the completer so that it can be completed later and returns a
    * label string for the future.
    */
   @Override
   public Object attach(FutureBridge.Completion completer) {
      switch(this.kind) {
      case 11:
         CameraController controller = (CameraController)this.target;
         // Kinds 11, 15 and the default run their work on the owning object's executor rather than
         // on the calling thread.
         controller.executor.execute(new DispatchRunnable(controller, 3, completer));
         return "updateSessionConfigAsync";
      case 12:
         CapturePipeline.AePreCaptureTask task = (CapturePipeline.AePreCaptureTask)this.target;
         // Kind 12 triggers precapture directly on the calling thread and only then records in the
         // pipeline state that AE was triggered.
         task.cameraControl.focusControl.triggerAePrecapture(completer);
         task.pipelineState.aeTriggered = true;
         return "AePreCapture";
      case 13:
         CompleterCallback callback = new CompleterCallback(completer);
         ((CaptureRequestConfig.Builder)this.target).addCallback(callback);
         return "submitStillCapture";
      case 15:
         FocusControl focusControl = (FocusControl)this.target;
         focusControl.executor.execute(new TaskRunnable(focusControl, 6, completer));
         return "triggerAePrecapture";
      case 23:
         RecorderOutput output = (RecorderOutput)this.target;
         output.releaseCompleter = completer;
         // The label includes the output's toString, so it varies per instance.
         return "ReadyToReleaseFuture " + output;
      default:
         CaptureOptionsControl optionsControl = (CaptureOptionsControl)this.target;
         optionsControl.executor.execute(new CameraRunnable(optionsControl, 15, completer));
         return "addCaptureRequestOptions";
      }
   }

   @Override
   public void onImageAvailable(ImageReaderWrapper reader) {
      // Acquires only the newest image, queueing it on the ZSL control; a null image means nothing
      // is queued.
      ZslControl control = (ZslControl)this.target;
      try {
         ImageProxy image = reader.acquireLatestImage();
         if (image != null) {
            control.imageQueue.enqueue(image);
            return;
         }
      } catch (IllegalStateException e) {
         // An IllegalStateException from the reader is logged and the frame is dropped instead of
         // propagating.
         CameraLog.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.getMessage());
      }
   }

   /**
    * Converts an input-method content commit into a ReceivedContent and offers it to the target
    * view.
    */
   public boolean commitContent(ContentInfoWrapper info, int flags, Bundle opts) {
      int sdk = Build.VERSION.SDK_INT;
      // Only on API 25 and later with bit 1 of flags set is permission requested; if that request
      // throws, the method returns false before anything is delivered.
      if (sdk >= 25 && (flags & 1) != 0) {
         try {
            info.impl.requestPermission();
         } catch (Exception e) {
            return false;
         }
         Parcelable unwrapped = (Parcelable)info.impl.unwrap();
         if (opts == null) {
            // The caller's bundle is copied rather than modified, and a new one is made when none
            // was given, before the content info is added under the extra key.
            opts = new Bundle();
         } else {
            opts = new Bundle(opts);
         }
         opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrapped);
      }
      ContentInfoWrapper.Impl impl = info.impl;
      ClipData clip = new ClipData(impl.getDescription(), new ClipData.Item(impl.getContentUri()));
      ReceivedContent.Builder builder;
      // API 31 and later use the platform builder; older versions fill a legacy builder directly,
      // both with the clip and source 2.
      if (sdk >= 31) {
         builder = new ReceivedContent.PlatformBuilder(clip, 2);
      } else {
         ReceivedContent.LegacyBuilder legacyBuilder = new ReceivedContent.LegacyBuilder();
         builder = legacyBuilder;
         legacyBuilder.clip = clip;
         legacyBuilder.source = 2;
      }
      builder.setLinkUri(impl.getLinkUri());
      builder.setExtras(opts);
      ReceivedContent content = builder.build();
      // Returns true only when performReceiveContent returns null; target must be the l_2 view.
      return ViewHelper.performReceiveContent((androidx.appcompat.widget.l_2)this.target, content) == null;
   }

   @Override
   public void onMessage(Object message, BasicMessageChannel.Reply reply) {
      WakelockHandler handler = (WakelockHandler)this.target;
      // The reply check sits outside the try, so a null reply throws instead of producing an error
      // reply; the incoming message itself is ignored.
      Checks.checkNotNullParameter(reply, "reply");
      List wrapped;
      try {
         Wakelock wakelock = handler.wakelock;
         Checks.checkNotNull(wakelock);
         Activity activity = wakelock.activity;
         if (activity == null) {
            // Thrown inside the try, so a missing activity ends up in the catch below and is sent
            // back as a reply.
            throw new NoActivityException();
         }
         // 0x80 is the keep-screen-on window flag
         wrapped = Utils.listOf(new IsEnabledMessage(Boolean.valueOf((activity.getWindow().getAttributes().flags & 0x80) != 0)));
      } catch (Throwable error) {
         // ApiError replies with three nulls; anything else replies with simple class name,
         // toString and cause plus stack trace, e.g. IllegalStateException("x") without a cause
         // gives "IllegalStateException", "java.lang.IllegalStateException: x", "Cause: null,
         // Stacktrace: ...".
         if (error instanceof ApiError) {
            wrapped = ArrayUtils.asList(new Object[]{null, null, null});
         } else {
            String[] details = new String[3];
            details[0] = error.getClass().getSimpleName();
            details[1] = error.toString();
            Throwable cause = error.getCause();
            String stackTrace = Log.getStackTraceString(error);
            details[2] = "Cause: " + cause + ", Stacktrace: " + stackTrace;
            wrapped = ArrayUtils.asList(details);
         }
      }
      reply.reply(wrapped);
   }

   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      MainActivity.dispatchMethodCall((MainActivity)this.target, call, result);
   }

   @Override
   public void onMicAudioData(byte[] data) {
      P2PLiveConnect.handleAudioData((P2PLiveConnect)this.target, data);
   }

   /**
    * Kind 3 completes a ResultCallback; every other kind completes a ValueCallback with the same
    * result.
    */
   @Override
   public void onSuccess(Object result) {
      switch(this.kind) {
      case 3:
         ((ResultCallback)this.target).complete(result);
         break;
      default:
         ((ValueCallback)this.target).complete(result);
      }
   }

   @Override
   public boolean run(View view) {
      // Target must be a Class array, passed with the view to ViewUtils.b.
      return ViewUtils.b((Class[])this.target, view);
   }

   @Override
   public void write(char[] chars, int offset, int length) {
      SafeContentHandler.a((SafeContentHandler)this.target, chars, offset, length);
   }

   /**
    * Fixes kind 13 so attach registers the completer on this request builder; the task argument is
    * not stored.
    */
   public CallbackAdapter(CapturePipeline.StillCaptureTask task, CaptureRequestConfig.Builder builder) {
      this.kind = 13;
      this.target = builder;
   }

   /**
    * Ignores input; when precapture is off it returns an immediate future holding null without
    * touching the focus control.
    */
   @Override
   public FutureResult apply(Object input) {
      CapturePipeline.PrecaptureTask task = (CapturePipeline.PrecaptureTask)this.target;
      if (task.precaptureEnabled) {
         FocusControl focusControl = task.cameraControl.focusControl;
         return FutureBridge.create(new CallbackAdapter(focusControl, 15));
      }
      return ImmediateFutures.NullValue.INSTANCE;
   }
}
