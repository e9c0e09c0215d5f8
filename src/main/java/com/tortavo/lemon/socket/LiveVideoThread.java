/*
 * Reads the video channel of a P2P device session on its own thread and turns the byte stream into
 * frames. run polls PPCS_Check_Buffer and PPCS_Read, posts a byte count to the main thread about
 * once a second, puts bytes kept from the previous pass in front of the new ones, and hands the
 * result to processVideoStreamData. That method cuts the stream at each 8-byte start code and
 * reads the 12 header bytes after it. It passes video frames to the connection's RTSP service and
 * live callback, and puts the unfinished tail back into remainingBuffer for the next pass. Setting
 * stop, directly or through cleanup, ends the loop, and run then closes the buffer.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class LiveVideoThread extends Thread{

    private static final String TAG = "LiveVideoThread";

    /**
     * Checked by the reader thread on every loop pass and by sendLiveStatusInternal; volatile so
     * that a write from another thread is seen there.
     */
    public volatile boolean stop = false;

    private final P2PLiveConnect p2PLiveConnect;
    private final Handler handler;

    /**
     * Marks the start of each block. It is followed by 12 header bytes, 20 bytes in all, with the
     * type int at offset 8 and the time int at offset 16 from the marker.
     */
    private static final byte[] startCode = new byte[]{
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
            (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55
    };

    private static final long STATUS_SEND_INTERVAL = 1000; // 1秒
    /**
     * Upper bound for remainingBuffer; a tail that would push it past this bound is dropped rather
     * than kept.
     */
    private static final int MAX_REMAINING_BUFFER_SIZE = 10 * 1024 * 1024; // 10MB

    private final ByteArrayOutputStream remainingBuffer;
    /**
     * 1 selects H.264 and 0 selects H.265. Only key frames set it, so later frames use the codec
     * of the last key frame, and H.264 is used before any key frame has been seen.
     */
    private int isH264 = 1;
    private boolean findKeyFrame = false;
    /**
     * Counts the bytes read since the last status post and is reset to zero on each post.
     */
    private int accumulatedResSize = 0;
    /**
     * Starts at 0, so the first successful read posts a status at once.
     */
    private long lastStatusSendTime = 0;

    String sn;

    public LiveVideoThread(P2PLiveConnect p2PLiveConnect){
        this.p2PLiveConnect = p2PLiveConnect;
        this.sn = p2PLiveConnect.sn;
        this.handler = new Handler(Looper.getMainLooper());
        this.remainingBuffer = new ByteArrayOutputStream(1024 * 1024); // 1MB 初始容量
    }

    private int getDeviceSession() {
        return p2PLiveConnect.deviceSession;
    }
    
    /**
     * Sends nothing once stop is set, so a status requested after shutdown is dropped.
     */
    private void sendLiveStatusInternal(int result){
        if (!stop) {
            p2PLiveConnect.sendNativeLiveMsg("/device/video/live", sn, result);
        }
    }

    /**
     * 处理视频流数据
     * 按数据流标识符切分帧并送入 RTSP 服务
     */
    private void processVideoStreamData(byte[] data) {
        if (data == null || data.length == 0) return;

        // 使用 P2PUtil 查找所有数据流标识符位置
        int delimiterIndex = P2PUtil.findDelimiterIndex(data, 0, startCode);
        // The start of the current frame's payload: 0 on entry, and 20 bytes past the last marker
        // passed after that.
        int index = 0;

        while (!stop && delimiterIndex != -1) {
            // 检查是否有足够的数据处理当前数据流
            if (index + 20 > data.length) {
                break;
            }

            // 读取帧头中的时间戳和类型
            int startPos = (index > 0) ? index - 20 : index;
            int time = P2PUtil.readInt(data, startPos + 16);
            startPos += 8;
            int type = P2PUtil.readInt(data, startPos);

            // 处理Video_P帧 || 处理Video_I帧
            boolean isVideoFrame = type >= 0 && type <= 2 || (type == 128 || type == 129);

            // A length above 5 keeps the codec byte at index + 4 inside the frame. A marker at
            // index itself, as when the data opens with a header, gives a length of 0 and is
            // skipped.
            if (isVideoFrame && delimiterIndex - index > 5){
                boolean isKeyFrame = false;

                // 0x67 and 0x40 are the H.264 SPS and H.265 VPS NAL header bytes; either one at
                // offset 4 marks a key frame and fixes the codec.
                if (data[index + 4] == 0x67){
                    isH264 = 1;
                    isKeyFrame = true;
                }else if(data[index + 4] == 0x40){
                    isH264 = 0;
                    isKeyFrame = true;
                }

                if (!findKeyFrame){
                    if (isKeyFrame){
                        findKeyFrame = true;
                    }
                }

                // Frame bytes run from just past the header to the next marker. For example, with
                // markers at 0 and 60 in 100 bytes, the first pass skips the empty block at 0 and
                // the second yields bytes 20 to 59, using the header at 0.
                byte[] bytes = Arrays.copyOfRange(data, index, delimiterIndex);
                // Without an RTSP service the frame is not queued for it.
                if (p2PLiveConnect.rtspService != null){
                    if (isH264 == 1){
                        p2PLiveConnect.rtspService.inputH264Frame(bytes, time, time);
                    }else{
                        p2PLiveConnect.rtspService.inputH265Frame(bytes, time, time);
                    }
                }
                // Read once into a local, so a concurrent clear of the field cannot null it
                // between the check and the call.
                P2PLiveConnect.LiveCallback callback = p2PLiveConnect.liveCallback;
                if (callback != null) {
                    callback.onLiveVideoData(bytes, isH264, time);
                }
            }

            // 更新索引，跳过起始码及其后的 12 字节帧头
            index = delimiterIndex + startCode.length + 12;
            // 查找下一个 dataBlock 的起始位置
            if (index < data.length) {
                delimiterIndex = P2PUtil.findDelimiterIndex(data, index, startCode);
            } else {
                break;
            }
        }

        // 保留剩余数据到缓冲区 (from the last header on, even when it ends the buffer)
        if (index - 20 < data.length && !stop) {
            int remainingSize = data.length - index;
            if (remainingBuffer.size() + remainingSize <= MAX_REMAINING_BUFFER_SIZE) {
                try {
                    int usefulIndex = Math.max(0, index - 20);
                    remainingBuffer.write(data, usefulIndex, data.length - usefulIndex);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "\u4fdd\u5b58\u5269\u4f59\u6570\u636e\u5230\u7f13\u51b2\u533a\u5931\u8d25", e);
                    // After an allocation failure the buffer is emptied, so all data kept from
                    // earlier passes is lost.
                    remainingBuffer.reset();
                    // 清空缓冲区，避免内存泄漏
                }
            }
        }
    }

    /**
     * 静态方法：调用指定线程的 sendLiveStatusInternal 方法
     */
    public static void sendLiveStatus(LiveVideoThread thread, int result) {
        // Lets other code send a status through a given thread; once that thread is stopped it
        // does nothing.
        thread.sendLiveStatusInternal(result);
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Only sets the flag. run leaves its loop at the next check and closes the buffer itself;
        // cleanup does not wait for the thread.
        stop = true;
    }

    @Override
    public void run() {
        super.run();

        while (!stop) {
            // While paused nothing is read, and data waits in the channel.
            if (p2PLiveConnect.isPausing()) {
                P2PUtil.mSleep(30);
                continue;
            }

            int[] readSize = new int[1];
            // Asks how many bytes are waiting on the video channel. The answer comes back in
            // readSize[0], and a size of zero or less means polling again after 30 ms.
            PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Video_DATA, null, readSize);
            int size = readSize[0];

            if (size <= 0) {
                // 没数据时降低CPU占用
                P2PUtil.mSleep(30);
                continue;
            }

            byte[] resData = new byte[size];
            int[] pData = new int[]{size};

            // Reads up to size bytes with a 30 ms timeout; pData holds the requested length on
            // entry and the count read on return.
            int videoResult = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Video_DATA,
                    resData, pData, 30);
            
            int resSize = pData[0];
            // Results 0 and -3 are accepted as long as some bytes came back; any other outcome
            // waits 30 ms and retries.
            if (videoResult != 0 && videoResult != -3 || resSize == 0) {
                // 读取失败或无数据，稍作休眠
                P2PUtil.mSleep(30);
                continue;
            }

            // 累积数据大小并定期发送状态
            long currentTime = System.currentTimeMillis();
            accumulatedResSize += resSize;

            // 每1秒发送一次累积的数据大小，减少频繁调用开销
            if (currentTime - lastStatusSendTime >= STATUS_SEND_INTERVAL) {
                // The count goes to the main thread in a DispatchRunnable and covers every byte
                // read since the last post, including the current read.
                handler.post(new DispatchRunnable(accumulatedResSize, 0,this));
                accumulatedResSize = 0; // 重置累积大小
                lastStatusSendTime = currentTime; // 更新上次发送时间
            }

            // 处理接收到的数据（包含上次剩余数据）
            if (remainingBuffer.size() > 0) {
                // 有剩余数据，合并处理
                ByteArrayOutputStream combinedBuffer = new ByteArrayOutputStream(
                        remainingBuffer.size() + resData.length);
                try {
                    combinedBuffer.write(remainingBuffer.toByteArray());
                    combinedBuffer.write(resData, 0, resSize);
                    // Emptied before parsing because processVideoStreamData writes the new tail
                    // into it. Resetting afterwards would lose that tail, and not resetting would
                    // repeat the old bytes.
                    remainingBuffer.reset(); // 清空剩余缓冲区

                    processVideoStreamData(combinedBuffer.toByteArray());
                } catch (Exception e) {
                    Log.e(TAG, "\u5904\u7406\u5408\u5e76\u6570\u636e\u5931\u8d25", e);
                    remainingBuffer.reset(); // 清空剩余缓冲区
                }
            } else {
                // 没有剩余数据，直接处理当前数据 (only the bytes read)
                processVideoStreamData(Arrays.copyOf(resData, resSize));
            }
        }

        // 线程退出时关闭剩余缓冲区
        try {
            // Reached only after stop is set, since that is the loop's only exit.
            remainingBuffer.close();
        } catch (Exception e) {
            Log.e(TAG, "\u5173\u95ed\u5269\u4f59\u7f13\u51b2\u533a\u5931\u8d25", e);
        }
    }
}
