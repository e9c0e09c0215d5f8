/*
 * A background thread polls a P2P session's command channel and decodes the bytes as UTF-8 into a
 * text buffer. It splits that buffer at a delimiter into JSON responses and answers the Flutter
 * MethodChannel result registered under each response's "uri". resultMap is the state shared
 * between caller threads, which register results, the reader thread, which removes and answers
 * them, and requestStop, which removes and fails them. Because each side takes a result out of the
 * map before answering it, a result is answered by at most one side.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PUtil;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时命令线程类
 */
public class LiveCMDThread extends Thread {
    
    private static final String TAG = "LiveCMDThread";
    
    private final P2PLiveConnect p2PLiveConnect;
    /**
     * Set by compareAndSet at the start of run, so a second concurrent call to run returns at once
     * instead of starting a second reader.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    
    /**
     * Keyed by uri, so registering a second result under the same uri replaces the first.
     */
    public final Map<String, MethodChannel.Result> resultMap;
    
    String sn;
    
    /**
     * Volatile so the reader loop sees a stop requested from another thread.
     */
    private volatile boolean stopRequested = false;
    
    public LiveCMDThread(P2PLiveConnect p2PLiveConnect) {
        this.p2PLiveConnect = p2PLiveConnect;
        this.sn = p2PLiveConnect != null ? p2PLiveConnect.sn : "unknown";
        this.resultMap = new ConcurrentHashMap<>();
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * 请求停止线程
     * 使用 interrupt 和状态标志
     */
    public void requestStop() {
        stopRequested = true;
        // The interrupt wakes a pending safeSleep, whose catch also sets stopRequested.
        this.interrupt();
        // 立即清理所有未完成的回调
        cleanupPendingCallbacks();
    }
    
    /**
     * 安全地清理未完成的回调
     * 在停止时调用
     */
    private void cleanupPendingCallbacks() {
        if (resultMap.isEmpty()) {
            return;
        }
        
        // Iteration over a ConcurrentHashMap tolerates concurrent removal, and remove returns null
        // when the reader has already taken that entry.
        for (var entry : resultMap.entrySet()) {
            try {
                // Removed here, so the reader thread can no longer answer it as well.
                MethodChannel.Result callback = resultMap.remove(entry.getKey());
                // MethodChannel results are answered on the platform main thread, hence the post
                // to the main looper.
                if (callback != null) {
                    // 尝试调用错误回调来清理待处理的 pending 状态
                    new Handler(Looper.getMainLooper()).post(() -> callback.error("thread_cancelled", "Command thread was cancelled", null));
                }
            } catch (Exception e) {
                // 记录清理回调时的错误
                Log.e(TAG, "Error cleaning up callback for URI: " + entry.getKey(), e);
            }
        }
        resultMap.clear();
    }

    /**
     * 获取设备会话ID
     */
    private int getDeviceSession() {
        if (p2PLiveConnect == null) {
            Log.e(TAG, "P2PLiveConnect is null, cannot get device session");
            // A negative session makes the run loop wait 50 ms and try again.
            return -1;
        }
        return p2PLiveConnect.deviceSession;
    }
    
    /**
     * 添加结果回调
     */
    public void addResultCallback(String uri, MethodChannel.Result result) {
        if (uri != null && result != null) {
            resultMap.put(uri, result);
        }
    }
    
    /**
     * 移除结果回调
     */
    public void removeResultCallback(String uri) {
        if (uri != null) {
            resultMap.remove(uri);
        }
    }
    
    @Override
    public void run() {
        super.run();
        
        if (!running.compareAndSet(false, true)) {
            return;
        }
        
        // Holds text across reads, so a response split between two reads is joined before it is
        // parsed.
        final StringBuilder buffer = new StringBuilder(1024);
        // Decodes across reads, so a character split by a read is decoded whole.
        final P2PUtil.Utf8Reads utf8 = new P2PUtil.Utf8Reads();
        
        try {
            while (!stopRequested) {
                // 获取设备会话ID
                final int sessionId = getDeviceSession();
                
                // 检查会话有效性
                if (sessionId < 0) {
                    Log.e(TAG, "Invalid device session, waiting...");
                    safeSleep(50);
                    continue;
                }
                
                try {
                    final int[] bufferSize = new int[1];
                    // bufferSize receives the byte count waiting on the command channel. A
                    // non-zero result or no bytes means the loop sleeps 50 ms and polls again.
                    final int checkResult = PPCS_APIs.PPCS_Check_Buffer(
                            sessionId, 
                            (byte) P2PUtil.CH_CMD_DATA, 
                            null, 
                            bufferSize
                    );
                    final int availableSize = bufferSize[0];
                    
                    if (checkResult != 0 || availableSize <= 0) {
                        safeSleep(50);
                        continue;
                    }
                    
                    // 限制单次读取大小
                    final int readSize = Math.min(availableSize, 1024 * 1024); // 最大1MB
                    // Reads at most 1 MB per pass. With 3 MB waiting, one pass reads 1 MB and the
                    // rest is read on later passes.
                    final byte[] data = new byte[readSize];
                    // Passed in as the buffer capacity and holding the number of bytes actually
                    // read on return.
                    final int[] actualSize = {readSize};
                    
                    final int readResult = PPCS_APIs.PPCS_Read(
                            sessionId, 
                            (byte) P2PUtil.CH_CMD_DATA, 
                            data, 
                            actualSize, 
                            100  // 100ms超时
                    );
                    
                    // 处理读取结果
                    if ((readResult == 0 || readResult == -3) 
                            && actualSize[0] > 0) {
                        
                        // A read result of 0 or -3 with a positive byte count is treated as data.
                        try {
                            final String dataString = utf8.decode(data, actualSize[0]);
                            buffer.append(dataString);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to convert bytes to string", e);
                            // A decode failure also discards any partial response already
                            // buffered.
                            buffer.setLength(0); // 清空有问题的数据
                            continue;
                        }
                        
                        // Runs after every successful append, so complete responses are dispatched
                        // as soon as their delimiter arrives.
                        processCommandResponses(buffer);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error in command thread loop", e);
                    safeSleep(100); // 出错时等待更长时间
                }
            }
        } finally {
            // 清理资源
            cleanup();
            // Reset after cleanup, so isRunning reports false once the loop has exited.
            running.set(false);
        }
    }
    
    /**
     * 处理命令响应
     */
    private void processCommandResponses(StringBuilder buffer) {
        if (buffer == null || buffer.length() == 0) {
            return;
        }
        
        while (!stopRequested) {
            // With D standing for the delimiter, a buffer holding {"uri":"a"}D{"uri":"b yields the
            // first response. The incomplete tail stays buffered until a later read supplies its
            // delimiter.
            final int delimiterIndex = buffer.indexOf(P2PUtil.CMD_Response_Delimiter);
            
            if (delimiterIndex == -1) {
                break; // 没有找到分隔符，退出循环
            }
            
            try {
                // 提取命令响应
                final String commandResponse = buffer.substring(0, delimiterIndex);
                
                // 从缓冲区移除已处理的响应
                buffer.delete(0, delimiterIndex + P2PUtil.CMD_Response_Delimiter.length());
                
                // Adjacent delimiters produce empty segments, which are skipped.
                if (!commandResponse.isEmpty()) {
                    processSingleCommand(commandResponse);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing command response segment", e);
                // 清空可能损坏的数据，避免重复错误
                buffer.setLength(0);
                break;
            }
        }
        
        // 防止缓冲区过大，清空异常数据
        if (buffer.length() > 1024 * 1024) { // 1MB限制
            // Leftover text over 1 MB chars with no delimiter is thrown away.
            buffer.setLength(0);
        }
    }
    
    /**
     * 处理单个命令
     */
    private void processSingleCommand(String commandResponse) {
        try {
            final JSONObject json = new JSONObject(commandResponse);
            // A response without "uri" makes getString throw JSONException, which is logged below.
            final String uri = json.getString("uri");
            
            if (uri.isEmpty()) {
                return;
            }
            
            // 查找对应的回调
            final MethodChannel.Result result = resultMap.get(uri);
            if (result != null) {
                try {
                    // 移除回调以避免重复调用; a callback that a stop has just taken is not answered here
                    if (resultMap.remove(uri, result)) {
                        new Handler(Looper.getMainLooper()).post(() -> result.success(commandResponse));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error calling result callback for URI: " + uri, e);
                }
            }
            
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse command JSON: " + commandResponse, e);
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error processing command", e);
        }
    }
    
    /**
     * 安全睡眠
     */
    private void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and sets stopRequested, so the run loop ends on its next
            // check.
            Thread.currentThread().interrupt();
            stopRequested = true;
        }
    }
    
    /**
     * 清理资源
     */
    private void cleanup() {
        // Clears without sending error replies. Callbacks already removed by requestStop were
        // failed there.
        resultMap.clear();
    }
}
