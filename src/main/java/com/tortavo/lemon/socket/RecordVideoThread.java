/*
 * Reads video from the connection's device session and joins each read with the bytes left from
 * the previous one. It splits the result into frames at the startCode marker. Frames whose header
 * enc is 0 to 2, 128 or 129 go to the RTSPService as H.264 or H.265, and to the connection's
 * recordCallback. The codec choice lives in isH264 and changes only when a frame's fifth byte is
 * 0x67 or 0x40, so the frames that follow use the last such choice. Once a second it posts a
 * VideoStatusRunnable to the main looper with the bytes received since the last post. The loop
 * ends once cleanup sets stop.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRecordConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class RecordVideoThread extends Thread{
    private static final String TAG = "RecordVideoThread";
    private static final long STATUS_SEND_INTERVAL = 1000;
    private static final byte[] startCode = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55};

    public volatile boolean stop = false;
    private final Handler handler;

    private final P2PRecordConnect p2PRecordConnect;

    /**
     * 1 sends frames as H.264 and 0 as H.265. It starts at 1, so H.264 is used until a frame with
     * 0x40 is seen.
     */
    private int isH264 = 1;

    /**
     * Counts bytes read since the last status post and goes back to 0 after each post.
     */
    private int accumulatedResSize = 0;
    /**
     * Starting at 0 means the first successful read posts a status right away.
     */
    private long lastStatusSendTime = 0;
    /**
     * When the kept tail would push remainingBuffer past 10 MB, the tail is not stored and the
     * next read starts on its own.
     */
    private static final int MAX_REMAINING_BUFFER_SIZE = 10 * 1024 * 1024;

    private final ByteArrayOutputStream remainingBuffer;

    String sn;
    public RecordVideoThread(P2PRecordConnect p2PRecordConnect) {
        this.p2PRecordConnect = p2PRecordConnect;
        this.sn = p2PRecordConnect.sn;
        this.handler = new Handler(Looper.getMainLooper());
        this.remainingBuffer = new ByteArrayOutputStream(1024 * 1024);
    }

    @Override
    public void run() {
        super.run();
        while (!stop) {
            // Nothing is read while the connection's isPausing flag is set; it is checked again
            // every 30 ms.
            if (p2PRecordConnect.isPausing.get()) {
                P2PUtil.mSleep(30);
                continue;
            }

            int[] size = new int[1];
            PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Video_DATA, null, size);
            int res_size = size[0];

            if (res_size <= 0) {
                P2PUtil.mSleep(30);
                continue;
            }

            byte[] res = new byte[res_size];
            int[] readSize = {res_size};

            int ret = PPCS_APIs.PPCS_Read(
                    getDeviceSession(),
                    (byte) P2PUtil.CH_Video_DATA,
                    res,
                    readSize,
                    30
            );

            int actualReadSize = readSize[0];

            // Only return code 0 or -3, with at least one byte read, goes on to be processed.
            // Anything else sleeps 30 ms and tries again.
            if (ret != 0 && ret != -3 || actualReadSize == 0) {
                P2PUtil.mSleep(30);
                continue;
            }

            // 每秒上报一次累计接收的数据量
            long currentTime = System.currentTimeMillis();
            accumulatedResSize += actualReadSize;

            // Example: reads of 400 KB and 700 KB within one second, with the last post over a
            // second earlier at the second read, post 1,100 KB and reset the count.
            if (currentTime - lastStatusSendTime >= STATUS_SEND_INTERVAL) {
                handler.post(new VideoStatusRunnable(accumulatedResSize, 0, this));
                accumulatedResSize = 0;
                lastStatusSendTime = currentTime;
            }

            if (remainingBuffer.size() > 0) {
                // 与上次剩余的数据拼接后再处理
                ByteArrayOutputStream combinedBuffer = new ByteArrayOutputStream(remainingBuffer.size() + res_size);
                try {
                    combinedBuffer.write(remainingBuffer.toByteArray());
                    combinedBuffer.write(res, 0, actualReadSize);

                    // The buffer is reset before processing because processVideoStreamData writes
                    // the new unfinished tail into it.
                    remainingBuffer.reset();

                    processVideoStreamData(combinedBuffer.toByteArray());
                } catch (Exception e) {
                    Log.e(TAG, "处理合并数据失败", e);
                    remainingBuffer.reset();
                }
            } else {
                // Only the bytes read.
                processVideoStreamData(Arrays.copyOf(res, actualReadSize));
            }
        }
        try
        {
            remainingBuffer.close();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "关闭剩余缓冲区失败", ex);
        }

    }

    private void processVideoStreamData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        int startSearchIndex = 0;
        int delimiterIndex = P2PUtil.findDelimiterIndex(data, startSearchIndex, startCode);

        int rtpHead = 20;
        while (!stop && delimiterIndex != -1) {
            // An incomplete header waits for the next read.
            if (startSearchIndex + rtpHead > data.length) {
                break;
            }

            // A frame's header starts 20 bytes before its payload, at its startCode; enc is at
            // offset 8 and the timestamp at 16. In the first round the header is read from index
            // 0.
            int extractStartIndex = startSearchIndex;
            if (extractStartIndex > 0) {
                extractStartIndex = extractStartIndex - (rtpHead);
            }

            int time_stamp = P2PUtil.readInt(data, extractStartIndex + 16);
            int enc = P2PUtil.readInt(data, extractStartIndex + 8);

            // Frames with any other enc value are skipped, but they are still consumed.
            if (enc >= 0 && enc <= 2 || (enc == 128 || enc == 129)) {
                // More than 5 bytes are required so that the codec byte at offset 4 lies inside
                // the frame. Shorter frames are neither checked nor sent.
                if (delimiterIndex - startSearchIndex > 5) {
                    byte videoType = data[startSearchIndex + 4];

                    // 0x67 为 H264 的 SPS，0x40 为 H265 的 VPS
                    if (videoType == 0x67) {
                        isH264 = 1;
                        if (p2PRecordConnect.isLive.get()) {
                            String.format("%02X", videoType);
                        }
                    } else if (videoType == 0x40) {
                        isH264 = 0;
                        if (p2PRecordConnect.isLive.get()) {
                            String.format("%02X", videoType);
                        }
                    }

                    byte[] videoFrame = Arrays.copyOfRange(data, startSearchIndex, delimiterIndex);
                    if (p2PRecordConnect.rtspService!= null)
                    {
                        if (isH264 == 1) {
                            // The header timestamp is passed as both timestamp arguments.
                            p2PRecordConnect.rtspService.inputH264Frame(videoFrame, time_stamp, time_stamp);
                        } else {
                            p2PRecordConnect.rtspService.inputH265Frame(videoFrame, time_stamp, time_stamp);
                        }
                    }
                    P2PRecordConnect.RecordCallback callback = p2PRecordConnect.recordCallback;
                    if (callback != null) {
                        callback.onRecordVideoData(videoFrame, videoFrame.length, isH264);
                    }
                }
            }

            // The next payload starts 20 bytes past this startCode: the 8 marker bytes plus 12
            // more header bytes.
            startSearchIndex = delimiterIndex + startCode.length + 12;
            if (startSearchIndex >= data.length) {
                break;
            }

            delimiterIndex = P2PUtil.findDelimiterIndex(data, startSearchIndex, startCode);
        }

        // 保留未处理完的数据，供下次拼接 (from the last header on, even when it ends the buffer)
        if (startSearchIndex - rtpHead < data.length && !stop) {
            int remainingDataLength = data.length - startSearchIndex;
            int projectedSize = remainingBuffer.size() + remainingDataLength;

            if (projectedSize <= MAX_REMAINING_BUFFER_SIZE) {
                try {
                    // The tail starts at the header of the last startCode found, so the next call
                    // finds that startCode again and reads its header.
                    int safeBuffStart = Math.max(0, startSearchIndex - rtpHead);
                    remainingBuffer.write(data, safeBuffStart, data.length - safeBuffStart);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "保存剩余数据到缓冲区失败", e);
                    remainingBuffer.reset();
                }
            }
        }
    }

    /**
     * 停止线程
     */
    public void cleanup() {
        // Only sets the flag. The run loop sees it at its next check and then closes
        // remainingBuffer.
        stop = true;
    }

    /**
     * 获取设备会话
     */
    private int getDeviceSession() {
        return p2PRecordConnect.deviceSession;
    }

    public static void postLiveValue(RecordVideoThread videoThread, int value) {
        videoThread.sendLiveValue(value);
    }

    /**
     * 发送直播状态消息
     */
    private void sendLiveValue(int value) {
        // Once stop is set, no further value is sent.
        if (!stop) {
            p2PRecordConnect.sendNativeLiveMsg("/device/video/live", sn, value);
        }
    }
}
