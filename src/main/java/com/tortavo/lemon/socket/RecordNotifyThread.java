/*
 * Reads the notify channel of the connection's device session and splits the buffered bytes into
 * messages at CMD_Response_Delimiter. Each message goes to p2pRecordConnect.sendNativeLiveMsg
 * under "/device/notify/msg" with the serial number, called on the main looper. Each pass waits 1
 * s while the session is not positive or isConnecting is false, and 100 ms when no data is
 * waiting. Otherwise it reads up to 1 MB into notifyStream, and processReceivedData sends the
 * finished messages and keeps the unfinished tail. requestStop clears running and sets stop. Both
 * the loop and each queued delivery check these flags.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRecordConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordNotifyThread extends Thread{
    private static final String TAG = "RecordNotifyThread";

    private final AtomicBoolean running = new AtomicBoolean(false);

    @Deprecated
    public boolean stop = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final P2PRecordConnect p2pRecordConnect;

    private String sn;

    /**
     * Reused across passes and replaced only when a pass needs more room than it has, so its
     * length can exceed the byte count of the current pass.
     */
    private byte[] readBuff;


    public RecordNotifyThread(P2PRecordConnect p2pRecordConnect) {

        this.p2pRecordConnect = p2pRecordConnect;
        this.sn = p2pRecordConnect != null ? p2pRecordConnect.sn : "unknown";
    }

    @Override
    public void run() {
        super.run();
        // running is set here rather than at construction, so the loop can start only once run
        // begins.
        running.set(true);

        final ByteArrayOutputStream notifyStream = new ByteArrayOutputStream();

        try {
            processNotificationData(notifyStream);

        } catch (Exception e) {
            Log.e(TAG, "Exception in notify thread: " + e.getMessage(), e);
        } finally {
            running.set(false);
            cleanupResources(notifyStream);
        }
    }


    private void processNotificationData(ByteArrayOutputStream notifyStream) {
        int length;

        while (running.get() && !stop) {
            try {
                // A session of 0 or below counts as not yet open.
                if (getDeviceSession() <= 0) {
                    P2PUtil.mSleep(1000);
                    continue;
                }

                if (!p2pRecordConnect.isConnecting.get()) {
                    P2PUtil.mSleep(1000);
                    continue;
                }

                final int[] sizeBuffer = new int[1];

                PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Notify_DATA, null, sizeBuffer);
                length = sizeBuffer[0];

                if (length == 0) {
                    P2PUtil.mSleep(100);
                    continue;
                }

                // 超过 1MB 的数据分次读取
                if (length > 1024 * 1024) {
                    // At most 1 MB is read per pass; the rest stays in the channel for the next one.
                    length = 1024 * 1024;
                }

                if (readBuff == null || readBuff.length < length) {
                    readBuff = new byte[length];
                }

                // Reading comes first, so processReceivedData sees this pass's bytes appended
                // after the unfinished tail kept from earlier passes.
                readDataFromChannel(readBuff, length, notifyStream);
                processReceivedData(notifyStream);

            } catch (Exception e) {
                Log.e(TAG, "Error processing notification data: " + e.getMessage(), e);
                // After an error the buffered bytes are dropped, including any partial message.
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
            // charset; a message whose delimiter has not arrived yet stays in the stream.
            byte[] received = notifyStream.toByteArray();
            int end = P2PUtil.lastDelimiterEnd(received);
            String tmpStr = new String(received, 0, end);

            if (tmpStr.isEmpty()) {
                return;
            }

            // String.split treats the delimiter as a regular expression and drops trailing empty
            // strings, so a delimiter at the end yields no extra piece.
            final String[] jsonStrs = tmpStr.split(P2PUtil.CMD_Response_Delimiter);

            for (String jsonStr : jsonStrs) {
                // Empty pieces, and every piece once a stop is requested, are not sent.
                if (!jsonStr.isEmpty() && running.get() && !stop) {
                    sendNotificationMessage(jsonStr);
                }
            }

            // The stream keeps only the unfinished message, for the next read.
            notifyStream.reset();
            notifyStream.write(received, end, received.length - end);

        } catch (Exception e) {
            Log.e(TAG, "Error processing received data: " + e.getMessage(), e);
            resetNotifyStream(notifyStream);
        }
    }

    /**
     * 从通道读取数据
     */
    private void readDataFromChannel(byte[] readBuff, int length, ByteArrayOutputStream notifyStream) {
        int recvSize;
        boolean readError = false;

        // Reads repeatedly until the requested byte count is taken, a read returns nothing, or an
        // error occurs. Example: with 3000 bytes requested, a 2000-byte read leaves 1000 to ask
        // for on the next call.
        while (running.get() && !stop && !readError && length != 0) {
            try {
                int[] readLength = new int[1];
                readLength[0] = length;

                // Each read fills readBuff from index 0, and its bytes are copied to notifyStream
                // before the next read overwrites them.
                int ret = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Notify_DATA, readBuff, readLength, -1);

                recvSize = readLength[0];

                // Either of these two return codes ends the read for this pass. Bytes already
                // appended stay in notifyStream.
                if (ret == -8 ||
                        ret == -11) {
                    readError = true;
                    break;
                }

                if (recvSize <= 0) {
                    break;
                }

                notifyStream.write(readBuff, 0, recvSize);
                length = length - recvSize;

            } catch (Exception e) {
                Log.e(TAG, "Error reading data from channel: " + e.getMessage(), e);
                readError = true;
            }
        }
    }

    private void sendNotificationMessage(String jsonStr) {
        // 切换到主线程发送
        handler.post(() -> postNotifyMessage(RecordNotifyThread.this, jsonStr));
    }

    /**
     * Called from the main looper. It delivers only while the thread is still running and stop is
     * not set.
     */
    public static void postNotifyMessage(RecordNotifyThread recordNotifyThread, String jsonStr) {
        recordNotifyThread.deliverNotifyMessage(jsonStr);
    }

    private void deliverNotifyMessage(String jsonStr) {
        try {
            // A delivery queued before a stop, or before run ended, is dropped instead of sent.
            if (!running.get() || stop) {
                return;
            }

            p2pRecordConnect.sendNativeLiveMsg("/device/notify/msg", sn, jsonStr);

        } catch (Exception e) {
            Log.e(TAG, "Error sending notification message: " + e.getMessage(), e);
        }
    }

    private int getDeviceSession() {
        if (p2pRecordConnect == null) {
            Log.e(TAG, "P2PRecordConnect is null, cannot get device session");
            return -1;
        }
        return p2pRecordConnect.deviceSession;
    }

    private void resetNotifyStream(ByteArrayOutputStream notifyStream) {
        try {
            notifyStream.reset();
        } catch (Exception e) {
            Log.e(TAG, "Error resetting notify stream: " + e.getMessage(), e);
        }
    }

    public boolean isRunning() {
        // All three must hold, so the method returns false before run starts, after a stop
        // request, and after the thread has ended.
        return running.get() && isAlive() && !stop;
    }

    public void requestStop() {
        running.set(false);
        stop = true;
    }

    private void cleanupResources(ByteArrayOutputStream notifyStream) {
        try {
            notifyStream.close();
        } catch (Exception e) {
            Log.e(TAG, "Error closing notify stream: " + e.getMessage(), e);
        }

        // Drops the read buffer so its memory can be reclaimed once the thread ends.
        readBuff = null;
    }
}
