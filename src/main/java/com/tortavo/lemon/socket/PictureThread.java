/*
 * Runs a reader thread for one P2P session: it polls the session's picture channel, decodes the
 * bytes as UTF-8 into a text buffer, splits that buffer on the response delimiter and answers
 * waiting Flutter calls with each complete segment. Callers queue a MethodChannel.Result with
 * addResult before the device replies, and each non-empty segment goes to the oldest queued
 * result. Replies are posted to the main looper. When the loop ends, run answers every result
 * still queued with {"code":1} and then drops the list, so later addResult calls queue nothing.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PUtil;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 图片处理线程
 * 
 * <p>负责从设备接收图片数据，按响应分隔符拆分数据，并按请求顺序回复Flutter端的图片请求。
 * 
 * @see P2PLiveConnect
 * @see MethodChannel.Result Flutter平台回调接口
 */
public class PictureThread extends Thread {
    private static final String TAG = "PictureThread";
    /**
     * Set from construction, so a requestStop made before run has begun still ends the thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Holds decoded text that has not yet been split. Only the run thread changes it, so it is not
     * locked.
     */
    private final StringBuilder resultBuilder = new StringBuilder();
    /**
     * Decodes across reads, so a character split by a read is decoded whole. Only the reading
     * thread uses it.
     */
    private final P2PUtil.Utf8Reads utf8 = new P2PUtil.Utf8Reads();
    private final P2PLiveConnect p2PLiveConnect;
    /** 待处理的结果回调列表 - 使用volatile确保可见性 */
    private volatile List<MethodChannel.Result> resultList;
    String sn;

    /**
     * 构造函数
     * 
     * @param p2PLiveConnect P2P连接会话，不能为null
     */
    public PictureThread(P2PLiveConnect p2PLiveConnect) {
        this.p2PLiveConnect = p2PLiveConnect;
        this.sn = p2PLiveConnect.sn;
        this.resultList = new ArrayList<>();
    }

    /**
     * 清理待处理的回调结果
     */
    private synchronized void cleanupPendingResults() {
        // Each non-null queued result gets the same JSON {"code":1}, and the list is then emptied
        // so no result is answered twice.
        try {
            if (resultList != null && !resultList.isEmpty()) {
                Map<String, Object> codeData = new HashMap<>();
                codeData.put("code", 1);
                String rst = JSON.toJSONString(codeData);

                for (MethodChannel.Result result : resultList) {
                    if (result != null) {
                        try {
                            // Flutter results are answered on the platform main thread, hence the
                            // post rather than a direct call.
                            new Handler(Looper.getMainLooper()).post(() -> result.success(rst));
                        } catch (Exception e) {
                            Log.e(TAG, "Error cleaning up pending result: " + e.getMessage(), e);
                        }
                    }
                }
                resultList.clear();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during pending results cleanup: " + e.getMessage(), e);
        }
    }

    /**
     * 清理资源
     */
    private synchronized void cleanupResources() {
        try {
            resetResultBuilder();
            // From here on, addResult and removeResult do nothing and respondToResult only logs,
            // since each checks for null.
            resultList = null;
        } catch (Exception e) {
            Log.e(TAG, "Error during resource cleanup: " + e.getMessage(), e);
        }
    }

    /**
     * 获取设备会话
     * 
     * @return 设备会话ID
     */
    private int getDeviceSession() {
        return p2PLiveConnect.deviceSession;
    }

    /**
     * 处理完整的图片数据
     */
    private void processCompletePictureData() {
        // Consumes every complete segment now buffered. With D as the delimiter, "A D B D C"
        // answers two queued results with A and then B, and leaves C buffered until a later read
        // brings its D.
        while (running.get()) {
            int delimiterIndex = resultBuilder.indexOf(P2PUtil.CMD_Response_Delimiter);
            if (delimiterIndex == -1) {
                break;
            }

            try {
                String rstJson = resultBuilder.substring(0, delimiterIndex);
                // A leading or doubled delimiter gives an empty segment, which is removed without
                // using up a queued result.
                if (rstJson.isEmpty()) {
                    resultBuilder.delete(0, delimiterIndex + P2PUtil.CMD_Response_Delimiter.length());
                    continue;
                }
                
                respondToResult(rstJson);
                Log.d(TAG, "Picture request successful:" + rstJson.substring(0, Math.min(rstJson.length(), 100)) + 
                       ", picture size:" + (rstJson.length() / 1024) + "KB");
                
                resultBuilder.delete(0, delimiterIndex + P2PUtil.CMD_Response_Delimiter.length());
            } catch (Exception e) {
                Log.e(TAG, "Error processing complete picture data: " + e.getMessage(), e);
                // Drops all buffered text, including any partial segment, rather than risk
                // splitting from a wrong position.
                resetResultBuilder();
                break;
            }
        }
    }

    /**
     * 处理图片数据
     */
    private void processPictureData() {
        while (running.get()) {
            try {
                // The session is read again on each pass because the connection object can change
                // it between passes.
                int deviceSession = getDeviceSession();
                // A negative session means no usable connection yet, so poll every 500 ms.
                if (deviceSession < 0) {
                    P2PUtil.mSleep(500);
                    continue;
                }

                if (!p2PLiveConnect.isConnecting()) {
                    P2PUtil.mSleep(500);
                    continue;
                }

                int[] lengthInt = new int[1];
                // The code reads only when the check returns 0 and reports a positive waiting
                // length in lengthInt[0].
                int checkResult = PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Picture_DATA, null, lengthInt);
                int lengthNum = lengthInt[0];

                if (checkResult == 0 && lengthNum > 0) {
                    // The limit is 2 MB (2,097,152 bytes) a pass. The rest stays in the channel
                    // for the next pass.
                    if (lengthNum > 2048 * 1024) {
                        Log.w(TAG, "Read length too large: " + lengthNum + ", reading 2 MB of it");
                        lengthNum = 2048 * 1024;
                    }
                    Log.d(TAG, "Picture buffer data length:" + lengthNum);
                    byte[] readBuf = new byte[lengthNum];
                    // In-out array: it carries the requested size in and the count actually read
                    // back out, which may be smaller.
                    int[] readLengthInt = new int[]{lengthNum};
                    int readRet = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Picture_DATA, readBuf, readLengthInt, 100);
                    int readLengthNum = readLengthInt[0];
                    Log.d(TAG, "Picture current read data length:" + readLengthNum);

                    // Return codes 0 and -3 are both treated as usable, but only when at least one
                    // byte arrived.
                    if ((readRet == 0 || readRet == -3) && readLengthNum > 0) {
                        processReadData(readBuf, readLengthNum);
                        processCompletePictureData();
                    }
                } else {
                    // With nothing waiting, a short 50 ms pause keeps the loop from spinning.
                    P2PUtil.mSleep(50);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing picture data: " + e.getMessage(), e);
                // Queued results are kept after an error. Only the buffered text is dropped, and
                // the loop retries after 100 ms.
                resetResultBuilder();
                P2PUtil.mSleep(100);
            }
        }
    }

    /**
     * 处理读取到的数据
     * 
     * @param readBuf 读取到的数据缓冲区
     * @param readLengthNum 读取到的数据长度
     */
    private void processReadData(byte[] readBuf, int readLengthNum) {
        try {
            // The decoder keeps an incomplete trailing byte sequence and prefixes it to the next
            // read, so a multi-byte character split across two reads decodes correctly.
            resultBuilder.append(utf8.decode(readBuf, readLengthNum));
        } catch (Exception e) {
            Log.e(TAG, "Error processing read data: " + e.getMessage(), e);
            resetResultBuilder();
        }
    }

    /**
     * 重置结果构建器
     */
    private void resetResultBuilder() {
        try {
            resultBuilder.setLength(0);
        } catch (Exception e) {
            Log.e(TAG, "Error resetting result builder: " + e.getMessage(), e);
        }
    }

    /**
     * 响应Flutter端的回调结果
     * 
     * @param rstJson 响应结果的JSON字符串
     */
    private synchronized void respondToResult(String rstJson) {
        // A segment that arrives with no request waiting is discarded, and the caller still
        // deletes it from the buffer.
        if (resultList == null || resultList.isEmpty()) {
            Log.w(TAG, "No pending result for received picture data");
            return;
        }

        try {
            // Replies are matched to requests by arrival order only, so the oldest request gets
            // this segment.
            MethodChannel.Result result = resultList.remove(0);
            if (result != null) {
                try {
                    new Handler(Looper.getMainLooper()).post(() -> result.success(rstJson));
                } catch (Exception e) {
                    Log.e(TAG, "Error sending result: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error accessing result list: " + e.getMessage(), e);
        }
    }

    /**
     * 添加结果回调
     * 
     * @param result Flutter平台回调结果
     */
    public synchronized void addResult(MethodChannel.Result result) {
        // Once run has finished, resultList is null and the result is not queued.
        if (result != null && resultList != null) {
            resultList.add(result);
        }
    }

    /**
     * 检查线程是否正在运行
     * 
     * @return true表示线程正在运行，false表示线程已停止
     */
    public boolean isRunning() {
        // Both checks are needed: a thread that was never started, or one that has been asked to
        // stop, reports false.
        return running.get() && isAlive();
    }

    /**
     * 移除指定的结果回调
     * 
     * @param result 要移除的回调结果
     */
    public synchronized void removeResult(MethodChannel.Result result) {
        if (result != null && resultList != null) {
            // Removes the first entry equal to the given result, so that call gets no reply from
            // this thread.
            resultList.remove(result);
        }
    }

    /**
     * 请求停止线程
     */
    public void requestStop() {
        Log.d(TAG, "Requesting picture thread stop");
        // The loop tests the flag only at the top of each pass, so it stops after the current
        // pass, which may include a 500 ms sleep.
        running.set(false);
    }

    @Override
    public void run() {
        // The thread was created without a Runnable, so this call does nothing.
        super.run();
        
        try {
            processPictureData();
        } catch (Exception e) {
            Log.e(TAG, "Exception in picture thread: " + e.getMessage(), e);
        } finally {
            // Order matters: the flag is cleared first, then queued results are answered, and only
            // then is the list nulled so nothing new can be queued.
            running.set(false);
            cleanupPendingResults();
            cleanupResources();
        }
    }
}
