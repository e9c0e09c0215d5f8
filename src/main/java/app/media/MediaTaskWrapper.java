/*
 * Wraps one target object per instance and acts for it in several callback and factory roles.
 * These roles are building session request headers, reacting to session and track-load events on a
 * stream period, parsing XML manifests, copying streams to files, creating loaders, turning
 * captured frames into JPEG packets, and releasing latches or completing tasks. Each constructor
 * sets kind and target together. Methods that switch on kind serve several targets, while the rest
 * assume a single target type. Kinds 22 and 23 nest a second wrapper, and some methods reach that
 * inner wrapper's target through two casts.
 */
package app.media;

import shared.ExifData;
import shared.HeaderMapBuilder;
import shared.RectUtils;

import playback.PlaybackListener;
import playback.StreamException;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.util.Size;

import androidx.camera.core.impl.f2_2;
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;
import androidx.recyclerview.widget.e0_2;

import parsing.ParseErrors;

import collect.Checks;
import collect.CollectionBuilder;
import collect.CompactMap;
import collect.ItemIterator;
import collect.ItemList;
import collect.ListBuilder;

import com.google.android.gms.internal.mlkit_vision_barcode.zzu;
import com.google.android.gms.internal.mlkit_vision_barcode.zzvj;

import platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import jpeg.JpegEncoder;

import streaming.HeaderNames;
import streaming.PendingLoader;
import streaming.PeriodTask;
import streaming.SessionClient;
import streaming.StreamPeriod;
import streaming.TrackEntry;
import streaming.TrackLoadInfo;
import streaming.TrackLoadable;
import streaming.TrackReader;
import streaming.TrackTiming;
import streaming.TransportException;

import camera.CameraUseCase;
import camera.CaptureException;
import camera.ImageFrame;
import camera.ImageReference;

import loading.CachedLoader;
import loading.LoaderFactory;
import loading.ModelCache;
import loading.ModelLoader;
import loading.MultiLoaderFactory;
import loading.SizedCache;

import capture.CaptureInput;
import processing.Packet;
import processing.PendingTask;
import codec.CodecException;
import streams.BufferedSource;
import resources.ResourceAccessor;
import quirks.JpegQuirkHolder;
import datasource.DataSourceStream;
import manifest.Manifest;
import manifest.ManifestParser;
import clock.WallTimeClock;
import time.UptimeClock;
import inject.InstanceFactory;
import provide.ValueProvider;
import upstream.LoadCallback;
import upstream.LoadRunner;
import upstream.Loadable;
import upstream.ReleaseCallback;
import upstream.RetryAction;
import futures.ResultCallback;
import encoding.EncodeOptions;
import encoding.Encoder;
import tasks.CancelListener;
import tasks.CompletableTask;
import tasks.CompletionHolder;
import tasks.FailureListener;
import tasks.SuccessListener;
import fetch.FetchLoader;
import source.ListSource;
import diagnostics.Reporter;

/**
 * One class serving many roles: kind selects what target holds, and each interface method casts
 * target to the type it expects, so calling a method meant for another kind throws
 * ClassCastException.
 */
public final class MediaTaskWrapper implements InstanceFactory, LoadCallback, PlaybackListener, ResultCallback, LoaderFactory, Encoder, ReleaseCallback, SuccessListener, FailureListener, CancelListener {
   /**
    * Only getCode, getReason, getType, onLoadCompleted, onLoadError, createLoader,
    * onFailure(Throwable) and onSuccess branch on this value; every other method casts target
    * without checking it.
    */
   public int kind;
   /**
    * Holds whatever the current kind expects; for kinds with no case in the int constructor it
    * stays null until assigned from outside.
    */
   public Object target;

   public MediaTaskWrapper(Context context) {
      this.kind = 7;
      this.target = new ResourceAccessor(context, 6);
   }

   public MediaTaskWrapper(f2_2 quirks) {
      this.kind = 13;
      this.target = new JpegQuirkHolder(quirks);
   }

   /**
    * Kind 22 nests a kind-15 wrapper around a SizedCache, and kind 23 nests a kind-26 wrapper
    * around a CompletableTask, which cancel() later reaches as target.target. Kind 25 creates a
    * latch of count one, so the first countDown from onCanceled, onFailure(Exception) or the
    * default branch of onSuccess releases every waiter.
    */
   public MediaTaskWrapper(int kind) {
      this.kind = kind;
      switch (this.kind) {
         case 2:
            this.target = new HeaderMapBuilder(25);
            break;
         case 14:
            this.target = new ModelCache(7);
            break;
         case 15:
            this.target = new SizedCache(500L);
            break;
         case 21:
            try {
               this.target = XmlPullParserFactory.newInstance();
            } catch (XmlPullParserException e) {
               // The checked parser exception is wrapped so that this constructor declares no
               // checked exceptions.
               throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
            }
            break;
         case 22:
            this.target = new MediaTaskWrapper(15);
            break;
         case 23:
            this.target = new MediaTaskWrapper(26);
            break;
         case 25:
            this.target = new CountDownLatch(1);
            break;
         case 26:
            this.target = new CompletableTask();
      }

   }

   /**
    * Builds a kind-2 header set in which User-Agent and CSeq are always added and Session only
    * when an id is given; for example, a null session with sequence 3 yields two headers, CSeq
    * being "3".
    */
   public MediaTaskWrapper(String userAgent, String sessionId, int sequence) {
      this(2);
      this.addHeader("User-Agent", userAgent);
      this.addHeader("CSeq", String.valueOf(sequence));
      if (sessionId != null) {
         this.addHeader("Session", sessionId);
      }

   }

   /**
    * Nothing checks that the given target matches the kind, so a mismatch only surfaces as a
    * ClassCastException in a later call.
    */
   public MediaTaskWrapper(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   public MediaTaskWrapper(ListSource source, int variant, int flags) {
      this.kind = 17;
      this.target = source;
   }

   private final void handleError(Throwable error) {
   }

   /**
    * Does not depend on kind. It encodes only the crop area at the requested quality and rotation,
    * then reads EXIF back from the freshly encoded bytes. The returned packet is tagged with
    * format 256, which is the value processImage routes to buildJpegWithoutMetadata. The frame is
    * not closed here; processImage closes it on both the success and the failure path.
    */
   public static Packet buildJpegResult(CaptureInput input) throws CaptureException {
      Packet packet = input.packet;
      ImageFrame image = (ImageFrame) packet.data;
      Rect cropRect = packet.cropRect;
      byte[] jpegBytes;
      try {
         jpegBytes = JpegEncoder.encode(image, cropRect, input.quality, packet.rotationDegrees);
      } catch (CodecException e) {
         throw new CaptureException("Failed to encode the image to JPEG.", e);
      }

      ExifData exif;
      try {
         exif = new ExifData(new BufferedSource(new ByteArrayInputStream(jpegBytes)));
      } catch (IOException e) {
         throw new CaptureException("Failed to extract Exif from YUV-generated JPEG", e);
      }

      // Size and rect describe the cropped image placed at the origin; a crop of
      // (100,50)-(740,530) gives a size of 640x480, a rect of (0,0,640,480), and a transform
      // post-translated by (-100,-50).
      Size size = new Size(cropRect.width(), cropRect.height());
      Rect rect = new Rect(0, 0, cropRect.width(), cropRect.height());
      Matrix transform = packet.transform;
      RectF defaultRect = RectUtils.DEFAULT_RECT;
      Matrix matrix = new Matrix(transform);
      // The encoded image is already cropped, so shift the transform by the crop origin.
      matrix.postTranslate(-cropRect.left, -cropRect.top);
      return new Packet(jpegBytes, exif, 256, size, rect, packet.rotationDegrees, matrix, packet.cameraInfo);
   }

   /**
    * Casting to the inferred type parameter lets a checked Throwable escape without being
    * declared. The RuntimeException return type lets callers write "throw rethrow(x)" so the
    * compiler treats that path as ending.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Requires a kind-2 target. The name is normalized and both parts are trimmed before
    * validation, and a null name or value fails at trim(). Values are appended, so repeating a
    * name keeps every value in insertion order under that name.
    */
   public void addHeader(String name, String value) {
      String headerName = HeaderNames.normalize(name.trim());
      String headerValue = value.trim();
      HeaderMapBuilder builder = (HeaderMapBuilder) this.target;
      Checks.checkEntry(headerName, headerValue);
      CompactMap map = (CompactMap) builder.map;
      if (map == null) {
         map = CompactMap.create();
         builder.map = map;
      }

      // The lookup uses the normalized name, so calls whose names normalize alike share one value
      // list.
      CollectionBuilder values = (CollectionBuilder) map.get(headerName);
      if (values == null) {
         ItemIterator defaultIterator = ItemList.DEFAULT_ITERATOR;
         Checks.checkNonNegative(4, "expectedSize");
         // A new name starts with a list of initial capacity 4 that is stored in the map before
         // the value is appended.
         values = new ListBuilder(4);
         CompactMap currentMap = (CompactMap) builder.map;
         if (currentMap == null) {
            currentMap = CompactMap.create();
            builder.map = currentMap;
         }

         currentMap.put(headerName, values);
      }

      values.add(headerValue);
   }

   /**
    * Each element must be a String. Lines without a colon are skipped silently. The split limit of
    * 2 keeps any later colons in the value, so "X: a:b" becomes name "X" and value "a:b", and the
    * optional space after the first colon is dropped.
    */
   public void addHeaders(List lines) {
      for (int i = 0; i < lines.size(); ++i) {
         String line = (String) lines.get(i);
         int sdkLevel = Platform.SDK_INT;
         // Each line has the form "Name: value".
         String[] parts = line.split(":\\s?", 2);
         if (parts.length == 2) {
            this.addHeader(parts[0], parts[1]);
         }
      }

   }

   /**
    * Assumes the kind-23 layout, where target is a wrapper whose own target is the
    * CompletableTask; the task is completed with a null result.
    */
   public void cancel() {
      ((CompletableTask) ((MediaTaskWrapper) this.target).target).trySetResult(null);
   }

   /**
    * This getter, getReason and getType share one dispatch: kind 19 reads from a zzvj target, and
    * every other kind reads from a zzu target.
    */
   public int getCode() {
      int code = 0;
      switch (this.kind) {
         case 19:
            code = ((zzvj) this.target).a;
            break;
         default:
            code = ((zzu) this.target).a;
      }

      return code;
   }

   public String getReason() {
      String reason;
      switch (this.kind) {
         case 19:
            reason = ((zzvj) this.target).c;
            break;
         default:
            reason = ((zzu) this.target).b;
      }

      return reason;
   }

   /**
    * Each call builds a new runner with fresh clocks and the default config; the store comes from
    * the provider held in target, and the provider's result must be a TaskStore.
    */
   @Override
   public Object get() {
      WallTimeClock wallClock = new WallTimeClock();
      UptimeClock uptimeClock = new UptimeClock();
      RunnerConfig config = RunnerConfig.DEFAULT;
      Object store = ((ValueProvider) this.target).get();
      return new TaskRunner(wallClock, uptimeClock, config, (TaskStore) store);
   }

   public int getType() {
      int type = 0;
      switch (this.kind) {
         case 19:
            type = ((zzvj) this.target).f;
            break;
         default:
            type = ((zzu) this.target).d;
      }

      return type;
   }

   /**
    * Counts down the latch held by latch-holding kinds, so a waiter is also released when the task
    * is canceled.
    */
   @Override
   public void onCanceled() {
      ((CountDownLatch) this.target).countDown();
   }

   @Override
   public void onLoadCanceled(Loadable loadable, long elapsedMs, long loadDurationMs, boolean released) {
      // Nothing to do when a load is canceled.
   }

   /**
    * A transport error that arrives before the tracks are ready restarts loading instead of
    * surfacing. Any other error, or one arriving after the tracks are ready, is stored as
    * playbackError, replacing the previous one.
    */
   public void onSessionError(StreamException error) {
      StreamPeriod period = (StreamPeriod) this.target;
      if (error instanceof TransportException && !period.tracksReady) {
         StreamPeriod.restartLoading(period);
         return;
      }

      period.playbackError = error;
   }

   /**
    * Runs in three passes over the period's tracks. First, any loaded track whose path is absent
    * from the new timings deactivates the session client and, if a seek is pending, flags a
    * restart and clears the stored positions. Second, each timing's timestamp and sequence are
    * copied into the reader of the matching loaded track. Third, a pending seek or a stored resume
    * position is settled.
    */
   public void onTracksChanged(long startTime, ItemList timings) {
      // The second pass compares URI paths only, while the third pass below requires full URI
      // equality.
      ArrayList paths = new ArrayList<>(timings.size());

      for (int i = 0; i < timings.size(); ++i) {
         String path = ((TrackTiming) timings.get(i)).uri.getPath();
         paths.add(path);
      }

      for (int i = 0; i < ((StreamPeriod) this.target).trackInfos.size(); ++i) {
         if (!paths.contains(((TrackLoadInfo) ((StreamPeriod) this.target).trackInfos.get(i)).loadable.track.uri.getPath())) {
            SessionClient client = (SessionClient) ((StreamPeriod) this.target).sessionHolder.client;
            client.active = false;
            client.update();
            if (((StreamPeriod) this.target).isSeekPending()) {
               StreamPeriod period = (StreamPeriod) this.target;
               period.restartPending = true;
               // Long.MIN_VALUE + 1 serves as the "unset" marker for every position and timestamp
               // here, as the check on timing.timestamp below shows.
               period.requestedSeekPosition = -9223372036854775807L;
               period.pendingSeekPosition = -9223372036854775807L;
               period.pendingResumePosition = -9223372036854775807L;
            }
         }
      }

      for (int i = 0; i < timings.size(); ++i) {
         TrackTiming timing = (TrackTiming) timings.get(i);
         StreamPeriod period = (StreamPeriod) this.target;
         Uri uri = timing.uri;
         TrackLoadable loadable = null;

         // Released entries are skipped and the first matching URI wins; a timing with no match
         // leaves every reader untouched.
         for (int index = 0; index < period.trackEntries.size(); ++index) {
            TrackEntry entry = (TrackEntry) period.trackEntries.get(index);
            if (!entry.released) {
               TrackLoadInfo info = entry.info;
               if (info.loadable.track.uri.equals(uri)) {
                  loadable = info.loadable;
                  break;
               }
            }
         }

         if (loadable != null) {
            long timestamp = timing.timestamp;
            if (timestamp != -9223372036854775807L) {
               TrackReader reader = loadable.reader;
               // A locked reader keeps its existing timestamp and sequence.
               if (!reader.locked) {
                  loadable.reader.timestamp = timestamp;
               }
            }

            int sequence = timing.sequence;
            TrackReader reader = loadable.reader;
            if (!reader.locked) {
               loadable.reader.sequence = sequence;
            }

            if (((StreamPeriod) this.target).isSeekPending()) {
               StreamPeriod current = (StreamPeriod) this.target;
               // The seek time is recorded only when no newer seek has replaced the requested one
               // while this response was awaited.
               if (current.requestedSeekPosition == current.pendingSeekPosition) {
                  loadable.seekTime = startTime;
                  loadable.seekTimestamp = timing.timestamp;
               }
            }
         }
      }

      // When the requested seek still equals the pending one, both are cleared because the seek is
      // settled. Otherwise a newer target is waiting, so requested is cleared and the period seeks
      // to the pending position. Both paths return before any resume handling.
      if (((StreamPeriod) this.target).isSeekPending()) {
         StreamPeriod period = (StreamPeriod) this.target;
         long requested = period.requestedSeekPosition;
         long pending = period.pendingSeekPosition;
         if (requested == pending) {
            period.requestedSeekPosition = -9223372036854775807L;
            period.pendingSeekPosition = -9223372036854775807L;
            return;
         }

         period.requestedSeekPosition = -9223372036854775807L;
         period.seekTo(pending);
         return;
      }

      StreamPeriod period = (StreamPeriod) this.target;
      long resumePosition = period.pendingResumePosition;
      // A stored resume position is applied only once the tracks are ready, and it is cleared
      // after the seek so that it is used at most once.
      if (resumePosition != -9223372036854775807L && period.tracksReady) {
         period.seekTo(resumePosition);
         ((StreamPeriod) this.target).pendingResumePosition = -9223372036854775807L;
      }

   }

   /**
    * A null cause gives a plain IOException. Each call replaces any earlier pendingError.
    */
   public void onSessionFailed(String message, IOException cause) {
      IOException error = cause == null ? new IOException(message) : new IOException(message, cause);
      ((StreamPeriod) this.target).pendingError = error;
   }

   /**
    * Only kind 3 reacts. If the period still reports a pending duration, the first entry owning
    * the completed loadable is reloaded and the connection mode is set to 1. Otherwise loading
    * restarts if the tracks are not yet ready. Every other kind ignores completions.
    */
   @Override
   public void onLoadCompleted(Loadable loadable, long elapsedMs, long loadDurationMs) {
      switch (this.kind) {
         case 3:
            TrackLoadable trackLoadable = (TrackLoadable) loadable;
            StreamPeriod period = (StreamPeriod) this.target;
            if (period.getPendingDuration() != 0L) {
               for (int i = 0; i < period.trackEntries.size(); ++i) {
                  TrackEntry entry = (TrackEntry) period.trackEntries.get(i);
                  if (entry.info.loadable == trackLoadable) {
                     entry.reload();
                     break;
                  }
               }

               period.connection.mode = 1;
               return;
            }

            if (!period.tracksReady) {
               StreamPeriod.restartLoading(period);
            }
            return;
         default:
            return;
      }

   }

   /**
    * For kind 3, an error before preparation is kept as pendingError. After preparation, a
    * BindException cause retries up to three times, and any other error becomes playbackError
    * tagged with the track URI. Every other path, and every other kind, returns DONT_RETRY.
    */
   @Override
   public RetryAction onLoadError(Loadable loadable, long elapsedMs, long loadDurationMs, IOException error, int errorCount) {
      switch (this.kind) {
         case 3:
            TrackLoadable trackLoadable = (TrackLoadable) loadable;
            StreamPeriod period = (StreamPeriod) this.target;
            if (!period.prepared) {
               period.pendingError = error;
            } else if (error.getCause() instanceof BindException) {
               // The post-increment tests the old count: counts 0, 1 and 2 retry, and the fourth
               // bind failure sees 3, stops, and leaves the count at 4. Nothing here resets it.
               if (period.retryCount++ < 3) {
                  return LoadRunner.RETRY;
               }
            } else {
               period.playbackError = new StreamException(trackLoadable.track.uri.toString(), error);
            }

            return LoadRunner.DONT_RETRY;
         default:
            if (!((PendingLoader) this.target).finished) {
               Reporter reporter = ((PendingLoader) this.target).reporter;
            }

            return LoadRunner.DONT_RETRY;
      }
   }

   /**
    * Requires a kind-21 target. A new parser is created per call, and a null encoding lets it
    * detect the charset itself. Pull-parser errors become parse errors, while IOExceptions from
    * the stream propagate unchanged.
    */
   @Override
   public Object parseDocument(Uri uri, DataSourceStream stream) throws IOException {
      try {
         XmlPullParser parser = ((XmlPullParserFactory) this.target).newPullParser();
         parser.setInput(stream, (String) null);
         return (Manifest) (new ManifestParser(uri.toString())).parse(parser);
      } catch (XmlPullParserException e) {
         throw ParseErrors.malformed(null, e);
      }
   }

   @Override
   public void postUpdate() {
      StreamPeriod period = (StreamPeriod) this.target;
      // Posting hands the update to the period's handler thread instead of running it on the
      // caller's thread.
      period.handler.post(new PeriodTask(period, 1));
   }

   /**
    * Copies the stream in chunks of up to 65536 bytes through a buffer borrowed from the pooled
    * target. The finally block returns the buffer to the pool even when writing fails. The method
    * returns true only when every byte was written and the file closed. An IOException is
    * swallowed and yields false, possibly leaving a partial file. The input stream is not closed
    * here.
    */
   @Override
   public boolean writeToFile(Object data, File file, EncodeOptions options) {
      InputStream input = (InputStream) data;
      e0_2 pool = (e0_2) this.target;
      byte[] buffer = (byte[]) pool.c(65536, byte[].class);
      boolean success = false;
      OutputStream output = null;

      try {
         output = new FileOutputStream(file);
         int read;
         while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         output.close();
         success = true;
      } catch (IOException e) {
         Log.isLoggable("StreamEncoder", 3);
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {
            }
         }

         pool.g(buffer);
      }

      return success;
   }

   /**
    * Kind 14 wraps its ModelCache in a CachedLoader; any other kind assumes target is itself a
    * wrapper and passes it to a FetchLoader.
    */
   @Override
   public ModelLoader createLoader(MultiLoaderFactory factory) {
      switch (this.kind) {
         case 14:
            return new CachedLoader((ModelCache) this.target, 1);
         default:
            return new FetchLoader((MediaTaskWrapper) this.target);
      }
   }

   /**
    * Kinds 9 and 10 release their frame or reference when the task fails, and other kinds do
    * nothing. Anything thrown by close() is rethrown unchecked through rethrow.
    */
   public void onFailure(Throwable error) {
      try {
         switch (this.kind) {
            case 9:
               ((ImageFrame) this.target).close();
               return;
            case 10:
               ((ImageReference) this.target).close();
               return;
            default:
               return;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Requires a kind-13 target. The plane-0 bytes are copied whole, and rewind() means the copy
    * starts at index 0 whatever the buffer's position; get() then needs capacity bytes remaining,
    * so the limit must equal the capacity. When the quirk is present, the segment walk decides
    * whether to keep the bytes or cut them at a later start-of-image marker. The packet must
    * already carry EXIF, otherwise requireNonNull throws. Every other field is copied unchanged.
    */
   public Packet buildJpegWithoutMetadata(CaptureInput input, int format) {
      Packet packet = input.packet;
      ImageFrame image = (ImageFrame) packet.data;
      IncorrectJpegMetadataQuirk quirk = (IncorrectJpegMetadataQuirk) ((JpegQuirkHolder) this.target).quirk;
      byte[] jpegBytes;

      if (quirk != null) {
         ByteBuffer buffer = image.getPlanes()[0].getBuffer();
         int capacity = buffer.capacity();
         jpegBytes = new byte[capacity];
         ((Buffer) buffer).rewind();
         buffer.get(jpegBytes);

         // Walk the JPEG segments until the start-of-scan marker (0xFFDA)
         int start = 0;
         boolean foundScan = false;
         int position = 2;
         // A segment is read only while four bytes remain for the marker and length and the byte
         // at position is 0xFF, which is -1 as a signed Java byte.
         while (position + 4 <= capacity && jpegBytes[position] == -1) {
            if (jpegBytes[position + 1] == -38) {
               foundScan = true;
               break;
            }
            // The two length bytes are big-endian and count themselves but not the marker, so 2 is
            // added; at position 2 with length bytes 0x00 0x10, the next marker is read at 2 + 16
            // + 2 = 20.
            position += ((jpegBytes[position + 2] & 0xff) << 8 | jpegBytes[position + 3] & 0xff) + 2;
         }

         if (!foundScan) {
            // The segments are broken: look for the next start-of-image marker (0xFFD8)
            start = -1;
            // The search starts at offset 2 so it cannot match the start-of-image marker at offset
            // 0 that the segment walk already began after.
            for (int index = 2; index + 1 < capacity; ++index) {
               if (jpegBytes[index] == -1 && jpegBytes[index + 1] == -40) {
                  start = index;
                  break;
               }
            }
         }

         // If no start-of-image marker is found, the original bytes are kept
         if (start != -1) {
            // Everything before the marker found is dropped, up to the buffer's limit.
            jpegBytes = Arrays.copyOfRange(jpegBytes, start, buffer.limit());
         }
      } else {
         ByteBuffer buffer = image.getPlanes()[0].getBuffer();
         jpegBytes = new byte[buffer.capacity()];
         ((Buffer) buffer).rewind();
         buffer.get(jpegBytes);
      }

      ExifData exif = packet.exif;
      Objects.requireNonNull(exif);
      return new Packet(jpegBytes, exif, format, packet.size, packet.cropRect, packet.rotationDegrees, packet.transform, packet.cameraInfo);
   }

   /**
    * Format 35 is encoded through buildJpegResult. Formats 256 and 4101 are copied through
    * buildJpegWithoutMetadata and keep their own format. Anything else throws. The frame is closed
    * exactly once: in the catch before rethrowing, or after a successful build.
    */
   public Object processImage(Object value) throws Exception {
      CaptureInput input = (CaptureInput) value;
      Packet packet = input.packet;
      Object data = packet.data;
      Packet result;

      try {
         int format = packet.format;
         if (format == 35) {
            result = buildJpegResult(input);
         } else if (format == 256 || format == 4101) {
            result = this.buildJpegWithoutMetadata(input, format);
         } else {
            throw new IllegalArgumentException("Unexpected format: " + format);
         }
      } catch (Throwable error) {
         ((ImageFrame) packet.data).close();
         throw error;
      }

      ((ImageFrame) data).close();
      return result;
   }

   /**
    * Returns a task that is already completed with the given list.
    */
   public CompletableTask wrapList(Object value) {
      List list = (List) value;
      CompletableTask task = new CompletableTask();
      task.setResult(list);
      return task;
   }

   /**
    * getAndSet(null) takes and clears the pending value in one step, and the lock serializes
    * concurrent callers. A value equal to the current one is discarded, and a null value does
    * nothing.
    */
   public void applyPendingValue() {
      CameraUseCase useCase = (CameraUseCase) this.target;
      synchronized (useCase.pendingValue) {
         Integer pending = (Integer) useCase.pendingValue.getAndSet(null);
         if (pending != null) {
            if (pending.intValue() != useCase.getCurrentValue()) {
               useCase.applyValue();
            }
            return;
         }
      }
   }

   /**
    * Kinds 9 and 10 ignore success. Kind 12 runs its pending task, and kind 24 finishes the source
    * of the CompletionHolder held by the inner wrapper. Every other kind counts down its latch.
    */
   @Override
   public void onSuccess(Object result) {
      switch (this.kind) {
         case 9:
            return;
         case 10:
            return;
         case 12:
            ((PendingTask) this.target).run();
            return;
         case 24:
            ((CompletionHolder) ((MediaTaskWrapper) this.target).target).source.finish();
            return;
         default:
            ((CountDownLatch) this.target).countDown();
      }
   }

   /**
    * Counts down the latch on failure too, so together with onSuccess and onCanceled a waiter
    * wakes whatever the outcome.
    */
   @Override
   public void onFailure(Exception error) {
      ((CountDownLatch) this.target).countDown();
   }
}
