/*
 * Reads notification text from the notify channel of a radar device session on its own thread and
 * posts each message to the main thread. run creates a byte stream and hands it to
 * processNotificationData. That method waits for a live session that is connecting and asks how
 * many bytes are waiting. readDataFromChannel then appends up to that many, and
 * processReceivedData splits the complete part at CMD_Response_Delimiter and posts each non-empty
 * piece as a NotifyMessageTask. Bytes after the last delimiter stay in the stream for the next
 * pass. requestStop clears running and sets stop, and cleanupResources closes the stream once the
 * loop ends.
 */
package com.tortavo.lemon.socket;

import tasks.NotifyMessageTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRadarConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadarNotifyThread extends Thread {
    private static final String TAG = "RadarNotifyThread";

    /**
     * Checked together with running wherever the loop or a send tests for a stop.
     */
    @Deprecated
    public volatile boolean stop = false;

    /**
     * Caps the bytes taken from the channel in one pass.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 1024; // 1MB

    private final P2PRadarConnect p2PRadarConnect;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Handler handler;
    private final String sn;
    /**
     * Read buffer reused across passes. It only grows, to the largest capped size seen, and is
     * released when the thread ends.
     */
    private byte[] readBuff;

    public RadarNotifyThread(P2PRadarConnect p2PRadarConnect) {
        this.p2PRadarConnect = p2PRadarConnect;
        this.sn = p2PRadarConnect.sn;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private int getDeviceSession() {
        return p2PRadarConnect.deviceSession;
    }

    /**
     * 发送通知消息
     */
    private void postNotifyInternal(String jsonMsg) {
        try {
            // Drops the message if run has not started yet, has ended, or has been asked to stop.
            if (!running.get() || stop) return;
            p2PRadarConnect.sendNativeLiveMsg("/device/notify/msg", sn, jsonMsg);
        } catch (Exception e) {
            Log.e(TAG, "\u53d1\u9001\u901a\u77e5\u6d88\u606f\u65f6\u5f02\u5e38: " + jsonMsg, e);
        }
    }

    /**
     * 处理通知数据流
     */
    private void processNotificationData(ByteArrayOutputStream notifyStream) {
        while (running.get() && !stop) {
            try {
                // A session of zero or less, or a connection that is not connecting, is checked
                // again after one second without reading.
                if (getDeviceSession() <= 0) {
                    P2PUtil.mSleep(1000);
                    continue;
                }
                
                // 检查连接状态
                if (!p2PRadarConnect.isConnecting()) {
                    P2PUtil.mSleep(1000);
                    continue;
                }

                int[] readSize = new int[1];
                PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Notify_DATA, null, readSize);
                int size = readSize[0];

                // An empty channel is polled again after 100 ms.
                if (size == 0) {
                    P2PUtil.mSleep(100);
                    continue;
                }

                // 防止缓冲区溢出 (at most MAX_BUFFER_SIZE a pass; the rest waits in the channel)
                if (size > MAX_BUFFER_SIZE) {
                    size = MAX_BUFFER_SIZE;
                }

                // 复用缓冲区以减少内存分配
                if (readBuff == null || readBuff.length < size) {
                    readBuff = new byte[size];
                }

                readDataFromChannel(readBuff, size, notifyStream);
                processReceivedData(notifyStream);

            } catch (Exception e) {
                // Any failure drops the whole stream, including a partial message, and pauses 100
                // ms before the next pass.
                Log.e(TAG, "\u5904\u7406\u901a\u77e5\u6570\u636e\u65f6\u5f02\u5e38", e);
                resetNotifyStream(notifyStream);
                P2PUtil.mSleep(100);
            }
        }
    }

    /**
     * 处理接收到的数据
     */
    private void processReceivedData(ByteArrayOutputStream notifyStream) {
        try {
            // Only the text up to the last delimiter is taken, decoded with the platform default
            // charset; split treats the delimiter as a regular expression.
            byte[] received = notifyStream.toByteArray();
            // Example: for a stream A<d>B<d>C, end falls just past the second delimiter, so A and
            // B are posted and C is kept.
            int end = P2PUtil.lastDelimiterEnd(received);
            String data = new String(received, 0, end);
            // If end is 0 the text is empty and the stream is left untouched, so its bytes wait
            // for a later delimiter.
            if (!data.isEmpty()) {
                String[] split = data.split(P2PUtil.CMD_Response_Delimiter);
                for (String s : split) {
                    if (!s.isEmpty()) {
                        if (running.get() && !stop) {
                            sendNotificationMessage(s);
                        }
                    }
                }
                // After posting, the stream keeps only a trailing segment without a delimiter,
                // which the next read completes.
                notifyStream.reset();
                notifyStream.write(received, end, received.length - end);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u5904\u7406\u901a\u77e5\u6570\u636e\u65f6\u5f02\u5e38", e);
            resetNotifyStream(notifyStream);
        }
    }

    /**
     * 从通道读取数据
     */
    private void readDataFromChannel(byte[] buffer, int size, ByteArrayOutputStream notifyStream) {
        // Reads until the requested count has arrived and appends each piece to the stream; buffer
        // must hold at least size bytes.
        boolean isReadFinished = false;
        int currentSize = size;

        while (!isReadFinished && currentSize > 0 && running.get() && !stop) {
            try {
                // Carries the bytes still wanted in and the count actually read out; the timeout
                // is passed as -1.
                int[] totalSize = {currentSize};
                int result = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Notify_DATA,
                        buffer, totalSize, -1);
                int curReadSize = totalSize[0];

                // A result of -8 or -11, or an empty read, ends this pass; bytes already appended
                // stay in the stream.
                if (result != -8 && result != -11 && curReadSize > 0) {
                    notifyStream.write(buffer, 0, curReadSize);
                    // Example: a size of 1000 that arrives as 600 and then 400 takes two calls,
                    // and the second asks for 400.
                    currentSize -= curReadSize;
                    if (currentSize == 0) {
                        isReadFinished = true;
                    }
                } else {
                    isReadFinished = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "\u8bfb\u53d6\u901a\u77e5\u6570\u636e\u65f6\u5f02\u5e38", e);
                isReadFinished = true;
            }
        }
    }

    /**
     * 重置通知流
     */
    private void resetNotifyStream(ByteArrayOutputStream notifyStream) {
        try {
            notifyStream.reset();
        } catch (Exception e) {
            Log.e(TAG, "\u91cd\u7f6e\u901a\u77e5\u6d41\u65f6\u5f02\u5e38", e);
        }
    }

    /**
     * 发送通知消息到主线程
     */
    private void sendNotificationMessage(String msg) {
        // Posted to the main thread as a NotifyMessageTask with code 0x06.
        handler.post(new NotifyMessageTask(
                this,
                0x06,
                msg
        ));
    }

    public static void postNotifyMessage(RadarNotifyThread radarNotifyThread, String jsonMsg) {
        radarNotifyThread.postNotifyInternal(jsonMsg);
    }

    /**
     * 检查线程是否正在运行
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * 请求停止线程
     */
    public void requestStop() {
        // Clears both flags and interrupts; the thread leaves its loops at their next check. It
        // does not wait for the thread.
        running.set(false);
        stop = true;
        interrupt();
    }

    /**
     * 清理资源
     */
    private void cleanupResources(ByteArrayOutputStream notifyStream) {
        // Runs after the loop ends for any reason. running is cleared so that postNotifyMessage
        // sends nothing afterwards.
        running.set(false);
        try {
            notifyStream.close();
        } catch (IOException e) {
            Log.e(TAG, "\u5173\u95ed\u901a\u77e5\u6d41\u65f6\u5f02\u5e38", e);
        }
        readBuff = null;
    }

    @Override
    public void run() {
        // Set before the loop, since the read and processing loops run only while it is true; a
        // stop requested before start still ends them through stop.
        running.set(true);
        
        ByteArrayOutputStream notifyStream = new ByteArrayOutputStream();
        
        try {
            processNotificationData(notifyStream);
        } catch (Exception e) {
            Log.e(TAG, "\u96f7\u8fbe\u901a\u77e5\u7ebf\u7a0b\u8fd0\u884c\u5f02\u5e38", e);
        } finally {
            cleanupResources(notifyStream);
        }
    }
}
