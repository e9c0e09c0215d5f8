/*
 * Reads text notifications from a live connection's notify channel and posts each complete message
 * to the main thread, where it is sent through sendNativeLiveMsg under "/device/notify/msg". The
 * loop waits 1 s while the session number is negative or the connection is not connecting, and 100
 * ms while the channel is empty. Each pass reads at most 1 MB into notifyStream and splits the
 * text on CMD_Response_Delimiter. Unfinished text stays in the stream for the next pass.
 * requestStop clears running, which the loop, the read loop and each posted send all check.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveNotifyThread extends Thread {
    private static final String TAG = "LiveNotifyThread";

    /**
     * Set from construction, so a requestStop made before run has begun still ends the thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Bound to the main looper, so every send runs on the main thread instead of this one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    String sn;

    /**
     * Reused across passes and replaced only when a larger read is needed. For example, reads of
     * 512 and then 300 bytes share one 512-byte array.
     */
    private byte[] readBuff;

    private final P2PLiveConnect p2PLiveConnect;

    private int getDeviceSession() {
        return p2PLiveConnect.deviceSession;
    }

    public boolean isRunning() {
        // False before start() has been called, even though running is already true, because the
        // thread is not yet alive.
        return running.get() && this.isAlive();
    }

    public LiveNotifyThread(P2PLiveConnect p2PLiveConnect) {
        this.p2PLiveConnect = p2PLiveConnect;
        this.sn = p2PLiveConnect.sn;
    }

    public void requestStop() {
        running.set(false);
    }

    @Override
    public void run() {
        // Thread.run with no target Runnable returns at once, so this call does nothing.
        super.run();

        // Local to run, so only this thread touches the stream.
        ByteArrayOutputStream notifyStream = new ByteArrayOutputStream();

        try {
            processNotificationData(notifyStream);
        } catch (Exception e) {
            Log.e(TAG, "Exception in notify thread: " + e.getMessage(), e);
        } finally {
            // Cleared even when an exception ends the loop, so isRunning turns false.
            running.set(false);
            cleanupResources(notifyStream);
        }
    }

    private void processNotificationData(ByteArrayOutputStream notifyStream) {
        while (running.get()) {
            try {
                if (getDeviceSession() < 0) {
                    P2PUtil.mSleep(1000);
                    continue;
                }

                if (!p2PLiveConnect.isConnecting()) {
                    P2PUtil.mSleep(1000);
                    continue;
                }

                int[] readSize = new int[1];
                // 检查当前buffer中得到数据长度
                PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Notify_DATA, null, readSize);
                int lenData = readSize[0];

                // 没有数据时等待
                if (lenData == 0) {
                    P2PUtil.mSleep(100);
                    continue;
                }

                // 如果数据长度过大，分次读取 (at most 1 MB a pass; the rest waits in the channel)
                if (lenData > 1048576) { // 1MB limit
                    lenData = 1048576;
                }

                // 重用或初始化缓冲区
                if (readBuff == null || readBuff.length < lenData) {
                    readBuff = new byte[lenData];
                }

                // 读取数据
                readDataFromChannel(readBuff, lenData, notifyStream);

                // 处理接收到的数据
                processReceivedData(notifyStream);

            } catch (Exception e) {
                Log.e(TAG, "Error processing notification data: " + e.getMessage(), e);
                // After any failure the whole buffered stream is dropped, including a partly
                // received message.
                resetNotifyStream(notifyStream);
                P2PUtil.mSleep(100);
            }
        }
    }

    /**
     * Keeps asking for the bytes still missing, with a timeout of -1, and appends each chunk to
     * notifyStream. It stops once lenData bytes have arrived, on an empty read, on return code -8
     * or -11, on an exception, or when running is cleared.
     */
    private void readDataFromChannel(byte[] buffer, int lenData, ByteArrayOutputStream notifyStream) {
        int remaining = lenData;
        boolean readComplete = false;

        while (running.get() && !readComplete) {
            try {
                int[] actualReadLen = new int[1];
                // In and out: it carries the number of bytes still wanted in and the count read
                // back out.
                actualReadLen[0] = remaining;

                int ret = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Notify_DATA,
                        buffer, actualReadLen, -1);

                int actualLen = actualReadLen[0];

                if (ret == -8 ||
                        ret == -11) {
                    break;
                }

                if (actualLen > 0) {
                    // Each chunk is copied to the stream at once, because the next read writes
                    // into buffer from index 0 again.
                    notifyStream.write(buffer, 0, actualLen);
                    // Example: with lenData 1000 and a first read of 600, remaining drops to 400,
                    // and the next read asks for 400.
                    remaining -= actualLen;
                    if (remaining == 0) {
                        readComplete = true;
                    }
                } else {
                    // 如果没有读取到数据，停止读取循环
                    readComplete = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading data from channel: " + e.getMessage(), e);
                readComplete = true;
            }
        }
    }

    private void processReceivedData(ByteArrayOutputStream notifyStream) {
        try {
            // Only the text up to the last delimiter is taken; a message whose delimiter has not
            // arrived yet stays in the stream for the next read.
            byte[] received = notifyStream.toByteArray();
            int end = P2PUtil.lastDelimiterEnd(received);
            // Decoded with the platform default charset.
            String notifyContent = new String(received, 0, end);
            if (!notifyContent.isEmpty()) {
                // String.split treats the delimiter as a regular expression and drops trailing
                // empty strings.
                String[] messages = notifyContent.split(P2PUtil.CMD_Response_Delimiter);

                for (String message : messages) {
                    // Skips empty pieces, such as those between two adjacent delimiters. Stops
                    // posting once running has been cleared.
                    if (!message.isEmpty() && running.get()) {
                        sendNotificationMessage(message);
                    }
                }

                // 重置流, keeping the unfinished message
                notifyStream.reset();
                // Puts back only the bytes after end. When no complete text was found, the branch
                // is skipped and the stream keeps everything it holds.
                notifyStream.write(received, end, received.length - end);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing received data: " + e.getMessage(), e);
            resetNotifyStream(notifyStream);
        }
    }

    private void sendNotificationMessage(String message) {
        // 使用Handler确保在主线程执行
        handler.post(() -> sendNotificationNow(message));
    }

    private void sendNotificationNow(String message) {
        // A post may run after requestStop; a message that arrives then is dropped.
        if (!running.get()) return;
        try {
            // 使用原生方法发送消息
            p2PLiveConnect.sendNativeLiveMsg("/device/notify/msg", sn, message);
        } catch (Exception e) {
            Log.e(TAG, "Error sending notification message: " + e.getMessage(), e);
        }
    }

    private void resetNotifyStream(ByteArrayOutputStream notifyStream) {
        try {
            notifyStream.reset();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting notify stream: " + e.getMessage(), e);
        }
    }

    /**
     * Called once from run's finally, after the loop has ended.
     */
    private void cleanupResources(ByteArrayOutputStream notifyStream) {
        try {
            notifyStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing notify stream: " + e.getMessage(), e);
        }

        // 清理引用
        readBuff = null;
    }
}
