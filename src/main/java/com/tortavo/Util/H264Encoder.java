/*
 * Encodes raw YUV frames into H.264 with a synchronous MediaCodec encoder and passes the output to
 * P2PLiveConnect. init stores the connection and starts a 240x320 encoder at 500 kbit/s and 25
 * fps. encode queues one frame and then drains every output buffer that is ready at that moment.
 * Codec-config output is kept in configData and prepended to each keyframe before sending.
 * Failures are reported as "live/error" messages through the connection, and a codec dropped after
 * a failure or release is recreated by the next encode.
 */
package com.tortavo.Util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class H264Encoder {
    private MediaCodec mediaCodec;

    /**
     * Must be set by init before encode runs, since every error report and every output goes
     * through it.
     */
    private P2PLiveConnect p2PLiveConnect;
    /**
     * Stays null until the codec emits a buffer flagged exactly BUFFER_FLAG_CODEC_CONFIG.
     */
    private byte[] configData;
    private static final String TAG = "H264Encoder";

    private void initMediaCodec() throws IOException {
        mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Input frames must match this 240-wide, 320-high size. One YUV420 frame is 240*320*3/2 =
        // 115200 bytes.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 240, 320);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // The interval is in seconds, so at 25 fps a keyframe comes about every 50 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // 设置颜色格式为YUV420 Flexible
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        format.setInteger(MediaFormat.KEY_LEVEL,
                MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
    }

    // 编码一帧视频数据
    public void encode(byte[] data) {
        // 如果MediaCodec为null，则初始化MediaCodec
        if (mediaCodec == null) {
            try {
                initMediaCodec();
            } catch (Exception e) {
                e.printStackTrace();
                // A codec that failed to configure or start is dropped, so the next frame retries.
                if (mediaCodec != null) mediaCodec.release();
                mediaCodec = null;
                p2PLiveConnect.sendNativeLiveMsg("live/error", p2PLiveConnect.sn,"编码器初始化失败");
                return;
            }
        }
        try{
            // A timeout of 0 means no waiting. If no input buffer is free, this frame is dropped,
            // but ready output is still drained below.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                if (inputBuffer == null) {
                    p2PLiveConnect.sendNativeLiveMsg("live/error", p2PLiveConnect.sn,"inputBuffer为空");
                    return;
                }
                inputBuffer.clear();
                int inputSize = data.length;
                // An oversized frame is reported, truncated to the buffer's remaining capacity and
                // still queued.
                if (data.length > inputBuffer.remaining()) {
                    int remaining = inputBuffer.remaining();
                    p2PLiveConnect.sendNativeLiveMsg("live/error", p2PLiveConnect.sn,"输入缓冲区不足");
                    inputBuffer.put(data, 0, remaining);
                    // The presentation time is the monotonic clock in microseconds, taken when the
                    // frame is queued.
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, remaining, System.nanoTime() / 1000, 0);
                } else {
                    inputBuffer.put(data);
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, inputSize, System.nanoTime() / 1000, 0);
                }
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Draining uses a 0 timeout as well. Any negative index, such as try-again-later or
            // format-changed, ends the loop until the next encode.
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);
                byte[] outData = new byte[bufferInfo.size];
                if (outputBuffer == null) {
                    p2PLiveConnect.sendNativeLiveMsg("live/error", p2PLiveConnect.sn,"outputBuffer为空");
                } else {
                    outputBuffer.get(outData);
                    // Flags are compared with ==, so a buffer carrying the key-frame flag together
                    // with any other flag goes to the plain send branch.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        // 保存配置（SPS和PPS数据）
                        configData = outData;
                    } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        // 关键帧前拼接配置数据
                        byte[] keyframe = new byte[configData.length + bufferInfo.size];
                        System.arraycopy(configData, 0, keyframe, 0, configData.length);
                        System.arraycopy(outData, 0, keyframe, configData.length, outData.length);
                        p2PLiveConnect.sendVideoData(keyframe, true);
                    } else {
                        p2PLiveConnect.sendVideoData(outData, false);
                    }
                }
                // Every dequeued index is returned to the codec, including one whose buffer came
                // back null.
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
            p2PLiveConnect.sendNativeLiveMsg("live/error", p2PLiveConnect.sn,"h264编码失败" + e.toString());
        }
    }
    /**
     * If startup fails, the codec is left null and the first encode call tries again.
     */
    public void init(P2PLiveConnect p2PLiveConnect){
        this.p2PLiveConnect = p2PLiveConnect;
        try{
            initMediaCodec();
        }catch (Exception e){
            e.printStackTrace();
            // A codec that failed to configure or start is dropped, so the first encode retries.
            if (mediaCodec != null) mediaCodec.release();
            mediaCodec = null;
        }
    }
    public void release(){
        if (mediaCodec != null) {
            // stop runs before release, and nothing here catches an exception from either call.
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
    }
}
