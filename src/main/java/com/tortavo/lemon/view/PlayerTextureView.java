/*
 * Decodes compressed video of one codec type onto its own TextureView with an asynchronous
 * MediaCodec. It can also write the incoming compressed frames to an MP4 file and save the current
 * picture as a JPEG. The decoder is created when the SurfaceTexture becomes available, using H.265
 * for frameType 0 and H.264 otherwise, and it renders into a Surface made from that texture.
 * decodeVideoFrameData fills a bounded queue, the input callback drains it one frame per buffer,
 * and the output callback releases each buffer to the surface. Errors, end of stream and queueing
 * failures go through resetCodec, which rebuilds a codec of the same type. When the decoder
 * reports a new output size, the view resizes itself, centred in its FrameLayout parent.
 */
package com.tortavo.lemon.view;

import android.annotation.SuppressLint;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tortavo.Util.P2PLiveConnect;

import da.RuntimeFlags;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("ViewConstructor")
public class PlayerTextureView extends TextureView implements TextureView.SurfaceTextureListener, ComponentCallbacks {

    private static final String TAG = "PlayerTextureView";

    private static final int FRAME_RATE = 25;

    /**
     * Fixed at construction. 0 selects the H.265 decoder and any other value selects H.264, both
     * on first start and on every reset.
     */
    private final Integer frameType;

    /**
     * Size given to the decoder format and used as the aspect ratio in updateLayoutSize. It is
     * replaced by the size the decoder reports.
     */
    private int VIDEO_WIDTH = 1280;
    private int VIDEO_HEIGHT = 720;

    /**
     * Set by onConfigurationChanged so that the next output-format change resizes the layout even
     * if the video size is unchanged.
     */
    public boolean needUpdateSize = false;

    private MediaCodec mediaCodec;

    private MediaMuxer mediaMuxer;

    private int videoTrackIndex;

    /** The surface the running codec renders into; released when a codec is started again. */
    private Surface codecSurface;

    private final Lock mLock = new ReentrantLock();

    /**
     * Frames are added by decodeVideoFrameData and removed by the codec's input callback, which
     * can run on different threads, hence a concurrent queue.
     */
    private final Queue<VideoFrame> inputQueue = new ConcurrentLinkedQueue<>();

    /**
     * Guards the callbacks and resets. It is set only after start succeeds and cleared before
     * stop, so callbacks from a codec being torn down return early.
     */
    private boolean isCodecRunning = false;

    private boolean muxerStarted = false;

    private String coverPath = "";

    /**
     * Start time in microseconds of the running recording. A value of 0 means the next written
     * frame sets it.
     */
    long presentationTimeUs = 0L;

    public PlayerTextureView(Context context, Integer frameType) {
        super(context);

        this.frameType = frameType;

        this.setSurfaceTextureListener(this);
    }

    /**
     * Fits the view to a 16:9 box inside the screen, then shrinks one side to match the video's
     * aspect ratio. Example: a 1080x2400 portrait screen gives a 1080x607 box. For 1280x720 video
     * the ratio 1.7778 is not above 1080/607, so the width becomes 607*1.7778 = 1079 and the view
     * is 1079x607. The cast on the params requires a FrameLayout parent.
     */
    private void updateLayoutSize() {
        Context context = getContext();
        if (context == null) return;  // 防止空指针异常

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // 目标分辨率 16:9 宽高比
        int targetWidth = screenWidth;
        int targetHeight = screenHeight;

        // In landscape the box keeps the full height and cuts the width to 16:9, so a height of
        // 1080 gives a width of 1920. In portrait it keeps the full width and cuts the height, so
        // a width of 1080 gives a height of 607 after integer division.
        if (screenWidth > screenHeight) {
            targetWidth = screenHeight * 16 / 9;
        } else {
            targetHeight = screenWidth * 9 / 16;
        }

        // Video wider than the box keeps the box width and lowers the height. Otherwise the height
        // is kept and the width narrowed, so 640x480 video in a 1920x1080 box becomes 1440x1080.
        if ((float)VIDEO_WIDTH/VIDEO_HEIGHT > (float)targetWidth / targetHeight) {
            targetHeight = (int) ((float)targetWidth / ((float)VIDEO_WIDTH/VIDEO_HEIGHT));
        } else {
            targetWidth = (int) ((float)targetHeight * ((float)VIDEO_WIDTH/VIDEO_HEIGHT));
        }

        // 设置 TextureView 的大小
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = targetWidth;
        params.height = targetHeight;
        ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        setLayoutParams(params);
    }

    /**
     * Runs from the codec's input callback with a free input buffer index. The index is handed
     * back through queueInputBuffer, with one frame or empty, so the codec can offer that buffer
     * again later.
     */
    private void processInputBuffer(MediaCodec codec, int index) {

        if (codec == null || !isCodecRunning) {
            return;
        }

        VideoFrame frame = inputQueue.poll();
        if (frame == null) {
            try {
                // No frame is waiting, so an empty buffer goes back to the codec to keep the input
                // callbacks coming.
                codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000L, 0);
            } catch (IllegalStateException e) {
                Log.e(TAG, "processInputBuffer: Error queuing empty buffer: " + e.getMessage(), e);
                resetCodec();
            }
            return;
        }

        try {

            ByteBuffer buffer = codec.getInputBuffer(index);

            if (buffer == null) {
                return;
            }

            buffer.clear();

            // A frame longer than the buffer is cut to the buffer's capacity. The format asks for
            // 1920*1080 = 2,073,600 bytes of input space.
            if (frame.data.length > buffer.capacity()) {
                buffer.put(frame.data, 0, buffer.capacity());
            } else {
                buffer.put(frame.data);
            }

            // After put, position is the number of bytes copied. It is used as the sample size for
            // both the decoder and the muxer.
            int pos = buffer.position();

            if (pos > 0){
                long nano = System.nanoTime();
                // The presentation time is the monotonic clock in microseconds, not the frame's
                // stored timestamp.
                codec.queueInputBuffer(index, 0, pos, nano / 1000L, 0);
                if (muxerStarted) {
                    // The recording's sample times count from its first frame.
                    if (presentationTimeUs == 0) {
                        presentationTimeUs = nano / 1000L;
                    }
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // Example: a first recorded frame at 5,000,000 µs is written at 0, and a frame
                    // queued 40,000 µs later is written at 40,000.
                    info.set(0, pos, nano / 1000L - presentationTimeUs, 0);
                    // The muxer gets the same bytes copied into the decoder buffer, wrapped from
                    // the frame array rather than read back from the codec.
                    mediaMuxer.writeSampleData(videoTrackIndex, ByteBuffer.wrap(frame.data, 0, pos), info);
                }
            } else  {
                codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000L, 0);
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "processInputBuffer: IllegalStateException when processing buffer: " + e.getMessage(), e);
            resetCodec(); // 重置编解码器
        } catch (Exception e) {
            Log.e(TAG, "processInputBuffer: Unexpected error: " + e.getMessage(), e);
            resetCodec(); // 重置编解码器
        }
    }

    private void processOutputBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

        // Empty output buffers are released without drawing. Non-empty ones are drawn to the codec
        // surface when released.
        boolean render = info.size != 0;

        if (codec == null || !isCodecRunning) {
            return;
        }

        try {
            codec.releaseOutputBuffer(index, render);
            // 检查是否为结束帧
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                resetCodec(); // 流结束时重置编解码器
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "processOutputBuffer: IllegalStateException when releasing buffer: " + e.getMessage(), e);
            resetCodec(); // 重置编解码器
        } catch (Exception e) {
            Log.e(TAG, "processOutputBuffer: Unexpected error: " + e.getMessage(), e);
            resetCodec(); // 重置编解码器
        }
    }

    /**
     * Stops and releases the current decoder, drops queued frames, and starts a new decoder of the
     * view's type on the same SurfaceTexture. The isCodecRunning check makes repeated calls, such
     * as an error callback after a failed queue, return at once until the new codec is running.
     * Exceptions are only logged.
     */
    private void resetCodec() {
        try {
            if (mediaCodec == null || !isCodecRunning) {
                return;
            }

            isCodecRunning = false;

            mediaCodec.stop();
            mediaCodec.release();

            mediaCodec = null;

            inputQueue.clear();

            if (frameType == 0){
                initH265MediaCodec();
            } else {
                initH264MediaCodec();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error resetting codec: " + e.getMessage(), e);
        }
    }

    private void applyHarmonyH264Optimizations(MediaFormat format) {
        // 尝试应用海思H.264优化参数组合1

        tryHarmonyH264OptimizationSet1(format);

        // 尝试应用海思H.264优化参数组合2
        tryHarmonyOptimizationSet2(format);
    }

    private void applyHarmonyH265Optimizations(MediaFormat format) {
        // 尝试应用海思H.265优化参数组合1
        tryHarmonyH265OptimizationSet1(format);

        // 尝试应用海思H.265优化参数组合2
        tryHarmonyOptimizationSet2(format);
    }

    /**
     * Sets six vendor decoder keys on Android 10 and above. They share one try, so the first key
     * that throws skips the rest, and the failure is ignored.
     */
    private void tryHarmonyH264OptimizationSet1(MediaFormat format) {
        try {
            // 只在Android 10及以上版本尝试应用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // 尝试应用H.264解码器参数
                format.setInteger("vendor.hisi-ext-video-dec-avc.low-latency", 1);
                format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene", 1);
                format.setInteger("vendor.hisi-ext-video-dec-avc.performance-mode", 3);
                format.setInteger("vendor.hisi-ext-video-dec-avc.frame-skip-mode", 0);
                format.setInteger("vendor.hisi-ext-video-dec-avc.buffer-count", 4);
                format.setInteger("vendor.hisi-ext-video-dec-avc.buffer-size", 0);
            }
        } catch (Exception e) {
        }
    }

    private void tryHarmonyH265OptimizationSet1(MediaFormat format) {
        try {
            // 只在Android 10及以上版本尝试应用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // 尝试应用H.265解码器参数
                format.setInteger("vendor.hisi-ext-video-dec-hevc.low-latency", 1);
                format.setInteger("vendor.hisi-ext-video-dec-hevc.video-scene", 1);
                format.setInteger("vendor.hisi-ext-video-dec-hevc.performance-mode", 3);
                format.setInteger("vendor.hisi-ext-video-dec-hevc.frame-skip-mode", 0);
                format.setInteger("vendor.hisi-ext-video-dec-hevc.buffer-count", 4);
                format.setInteger("vendor.hisi-ext-video-dec-hevc.buffer-size", 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each key has its own try, so one failure does not stop the keys after it.
     */
    private void tryHarmonyOptimizationSet2(MediaFormat format) {
        // 尝试应用超低延迟模式，每个参数单独设置，失败时继续下一个
        String[] keys = {
                "hw-decoder-mode", // 硬件解码模式
                "realtime-decoding", // 实时解码模式
                "frame-rate-control", // 帧率控制
                "latency-optimization", // 延迟优化
                "power-efficiency", // 关闭省电模式
                "memory-priority" // 内存分配优先级
        };
        // keys[i] pairs with values[i], so both arrays must keep the same length and order.
        int[] values = {1, 1, 1, 1, 0, 1};

        for (int i = 0; i < keys.length; i++) {
            try {
                format.setInteger(keys[i], values[i]);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the codec's format-change callback. The new width and height are stored, and the
     * layout update is posted so it runs on the UI thread. Nothing happens when the size is
     * unchanged and no configuration change is pending.
     */
    private void updateVideoSize(MediaFormat format) {
        try {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);

            if (VIDEO_WIDTH != width || VIDEO_HEIGHT != height || needUpdateSize){
                VIDEO_WIDTH = width;
                VIDEO_HEIGHT = height;

                needUpdateSize = false;

                post(this::updateLayoutSize);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error updating video size: " + e.getMessage(), e);
        }
    }

    /**
     * Knuth-Morris-Pratt search for patternBytes in bigBytes from index n (inclusive) to m
     * (exclusive). It returns the start of the first match or -1. Example: pattern {2,2,3} in
     * {5,2,2,3} with n=0 and m=4 completes at i=3 with j=3, returning 1. The pattern must be
     * non-empty and m no larger than bigBytes.length.
     */
    public int KMPMatch(byte[] patternBytes, byte[] bigBytes, int n, int m) {

        int[] lsp = computeLspTable(patternBytes);
        // 模式串指针初始以0开始匹配
        int j = 0;
        // 遍历大字符串
        for (int i = n; i < m; i++) {
            // 不相等向前回溯(平滑移动需要对比的模式串)
            while (j > 0 && bigBytes[i] != patternBytes[j]) {
                // On a mismatch, j falls back to the longest prefix that is also a suffix of the
                // matched part, so i never moves back.
                j = lsp[j - 1];
            }
            // 判断是否相等 ,相等就继续向后匹配
            if (bigBytes[i] == patternBytes[j]) {
                j++;
            }
            // 判断是否已经达到模式串的长度
            if (j == patternBytes.length) {
                // i is the last matched byte, so subtracting the pattern length and adding one
                // gives the match start.
                return  (i - j + 1);
            }
        }

        return -1;
    }

    /**
     * lsp[i] is the length of the longest proper prefix of pattern[0..i] that is also its suffix.
     * For example, {1,2,1,2,3} gives {0,0,1,2,0}.
     */
    public int[] computeLspTable(byte[] patternBytes) {

        int[] lsp = new int[patternBytes.length];
        // 第一个最大真前缀和最大真后缀的长度为0
        lsp[0] = 0;

        for(int i = 1; i < patternBytes.length; i++) {
            int j = lsp[i-1];

            while(j > 0 && patternBytes[i] != patternBytes[j]) {
                j = lsp[j-1];
            }

            if(patternBytes[i] == patternBytes[j]) {
                j++;
            }

            lsp[i] = j;
        }

        return lsp;
    }

    /**
     * Frames are dropped, not queued, while no codec is running, so frames sent before the surface
     * is ready or during a reset are lost. The frameType argument is not used here.
     */
    public void decodeVideoFrameData(byte[] data, int frameType, long timestamp) {

        if (data.length == 0) return;

        if (!isCodecRunning || mediaCodec == null){
            return;
        }

        // 队列过长时丢弃最旧的一帧
        if (inputQueue.size() >= 50){
            // With 50 frames waiting, the oldest is removed so the newest can be kept. At 25
            // frames per second that backlog is two seconds.
            inputQueue.poll();
        }

        inputQueue.offer(new VideoFrame(data, timestamp));
    }

    /**
     * Builds and starts an asynchronous H.264 decoder that draws into a new Surface over this
     * view's SurfaceTexture, so the texture must already be available. The callback is set before
     * configure, as MediaCodec requires for asynchronous mode.
     */
    public void initH264MediaCodec() {

        try {
            mediaCodec = MediaCodec.createDecoderByType("video/avc");

            // 创建MediaFormat
            MediaFormat codecFormat = MediaFormat.createVideoFormat("video/avc", VIDEO_WIDTH, VIDEO_HEIGHT);
            codecFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080);

            int platformCode = RuntimeFlags.platformCode;
            // 这两个平台不设置低延迟参数
            if (platformCode != 1583864138 && platformCode != -182666708) {
                try {
                    // KEY_LOW_LATENCY needs API 30 and KEY_MAX_B_FRAMES needs API 29, hence the
                    // separate version checks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        codecFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1); // 使用低延迟模式
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        codecFormat.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0); // 禁用B帧
                    }
                } catch (Exception e) {
                    // 参数设置失败时继续使用默认配置
                }
            }

            mediaCodec.setCallback(new MediaCodec.Callback() {

                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

                    processInputBuffer(codec, index);
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                    processOutputBuffer(codec, index, info);
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                    Log.e(TAG, "MediaCodec.Callback: onError called: " + e.getMessage(), e);

                    // 恢复编解码器（例如，重新配置它）
                    resetCodec();
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    updateVideoSize(format);
                }
            });

            // The previous codec's Surface is released before a new one is made over the same
            // texture, so a reset does not leave an extra Surface behind.
            if (codecSurface != null) {
                codecSurface.release();
            }
            codecSurface = new Surface(getSurfaceTexture());
            mediaCodec.configure(codecFormat, codecSurface, null, 0);
            mediaCodec.start();

            isCodecRunning = true;

        } catch (IOException e) {
            Log.e(TAG, "initH264MediaCodec IOException: " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "initH264MediaCodec IllegalStateException: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, "initH264MediaCodec Unexpected Exception: " + e.getMessage(), e);
        }
        if (!isCodecRunning && mediaCodec != null) {
            // A codec that failed to configure or start is released here.
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    public void initH265MediaCodec() {

        try {
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);

            // 创建MediaFormat
            MediaFormat codecFormat = MediaFormat.createVideoFormat("video/hevc", VIDEO_WIDTH, VIDEO_HEIGHT);
            codecFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1080); // 最大输入尺寸 1080P

            int platformCode = RuntimeFlags.platformCode;
            // 这两个平台不设置低延迟参数
            if (platformCode != 1583864138 && platformCode != -182666708) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        codecFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1); // 使用低延迟模式
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        codecFormat.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0); // 禁用B帧
                    }
                } catch (Exception e) {
                    // 参数设置失败时继续使用默认配置
                }
            }

            mediaCodec.setCallback(new MediaCodec.Callback() {

                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                    processInputBuffer(codec, index);
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                    processOutputBuffer(codec, index, info);
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {

                    Log.e(TAG, "MediaCodec.Callback: onError called: " + e.getMessage(), e);

                    // 恢复编解码器（例如，重新配置它）
                    resetCodec();
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    // 处理格式变化
                    updateVideoSize(format);
                }
            });

            if (codecSurface != null) {
                codecSurface.release();
            }
            codecSurface = new Surface(getSurfaceTexture());
            mediaCodec.configure(codecFormat, codecSurface, null, 0);
            mediaCodec.start();

            isCodecRunning = true;

        } catch(IOException e){
            Log.e(TAG, "initH265MediaCodec IOException: " + e.getMessage(), e);
        } catch(IllegalStateException e){
            Log.e(TAG, "initH265MediaCodec IllegalStateException: " + e.getMessage(), e);
        } catch(Exception e){
            Log.e(TAG, "initH265MediaCodec Unexpected Exception: " + e.getMessage(), e);
        }
        if (!isCodecRunning && mediaCodec != null) {
            // A codec that failed to configure or start is released here.
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    /**
     * Only marks the size as stale. The layout is redone on the next output-format change from the
     * decoder.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        needUpdateSize = true;
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * A decoder is started each time a SurfaceTexture becomes available. Until then
     * decodeVideoFrameData drops every frame.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        if (frameType == 0){
            initH265MediaCodec();
        } else {
            initH264MediaCodec();
        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    /**
     * isCodecRunning is cleared before stop so pending callbacks return early. Returning true
     * tells the TextureView to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        try {
            if (mediaCodec != null && isCodecRunning) {

                isCodecRunning = false;

                mediaCodec.stop();
                mediaCodec.release();

                mediaCodec = null;

                inputQueue.clear();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "onSurfaceTextureDestroyed: Error releasing MediaCodec resources", e);
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

        Object codec = mediaCodec;

        if (codec == null || !isCodecRunning){
            if (codec == null && isCodecRunning){
                resetCodec();
            } else if (codec != null) {
                resetCodec();
            }
            return;
        }
    }

    /**
     * The array is stored as given, not copied, so it must not be changed while the frame is
     * queued.
     */
    public static class VideoFrame {
        byte[] data;
        long timestamp;

        public VideoFrame(byte[] data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    /**
     * Nothing is reported when the texture is unavailable or getBitmap returns null. An
     * IOException reports onError.
     */
    public void saveTextureViewContent(String fileName, P2PLiveConnect.SnapImageCallback imageCallback) {
        if (!isAvailable()) return;

        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.close();

                if (imageCallback != null) {
                    imageCallback.onSuccess();
                }

            } catch (IOException e) {
                e.fillInStackTrace();

                if (imageCallback != null) {
                    imageCallback.onError();
                }

            }
        }
    }

    /**
     * The muxer's single track takes the decoder's input format, so the recording holds the
     * compressed frames as fed to the decoder, not decoded output. This needs a created decoder.
     * Only an IOException is caught, and it leaves muxerStarted false.
     */
    public void startRecord(String recordFilePath, String coverImagePath) {

        coverPath = coverImagePath;

        presentationTimeUs = 0;

        try {

            mediaMuxer = new MediaMuxer(recordFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaFormat outputFormat = mediaCodec.getInputFormat();

            videoTrackIndex = mediaMuxer.addTrack(outputFormat);
            mediaMuxer.start();
            muxerStarted = true;

        }  catch (IOException e) {
            e.fillInStackTrace();
        }
    }

    /**
     * The muxer is stopped only if it started, but it is always released, even when stop throws.
     * After that, a cover image is saved without a callback. Any exception reports onError, including when startRecord
     * never created a muxer.
     */
    public void stopRecord(P2PLiveConnect.SnapImageCallback imageCallback) {

        try {

            try {
                if (muxerStarted){
                    mediaMuxer.stop();
                }
            } finally {
                // Released even when stop throws, so the file is closed.
                mediaMuxer.release();

                muxerStarted = false;
            }

            // The cover is whatever frame is on screen when recording stops.
            saveTextureViewContent(coverPath, null);

            imageCallback.onSuccess();

        }  catch (Exception e) {

            imageCallback.onError();

            e.fillInStackTrace();
        }
    }

}
