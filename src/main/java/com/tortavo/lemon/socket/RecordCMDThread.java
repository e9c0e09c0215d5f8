/*
 * Reads the command channel of the connection's device session and decodes it to text. It splits
 * the text at CMD_Response_Delimiter into JSON replies, and completes the Flutter
 * MethodChannel.Result registered under each reply's "uri", passing the raw JSON on the main
 * looper. Callers register a result with addResultCallback before the reply arrives; a reply whose
 * uri has no registered result is dropped. The loop polls every 50 ms while the session is
 * negative or no data is waiting. It stops once requestStop, or an interrupted sleep, sets the
 * stop flags.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRecordConnect;
import com.tortavo.Util.P2PUtil;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordCMDThread extends Thread {
    private static final String TAG = "RecordCMDThread";

    /**
     * Keyed by uri. It is written by callers on other threads, and entries are removed by this
     * thread and by requestStop, which is why a ConcurrentHashMap is used.
     */
    public final Map<String, MethodChannel.Result> resultMap;

    private final AtomicBoolean running = new AtomicBoolean(false);

    private volatile boolean stopRequested = false;

    @Deprecated
    public volatile boolean stop = false;

    private final P2PRecordConnect p2pRecordConnect;

    private final String sn;

    public RecordCMDThread(P2PRecordConnect p2pRecordConnect) {
        this.p2pRecordConnect = p2pRecordConnect;
        this.sn = p2pRecordConnect != null ? p2pRecordConnect.sn : "unknown";
        this.resultMap = new ConcurrentHashMap<>();
    }

    @Override
    public void run() {
        super.run();
        // If run is called again while a run is still active, the second call returns at once.
        // running goes back to false only in the finally block.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // Holds decoded text that has no delimiter yet, carried over between reads until a full
        // reply arrives.
        final StringBuilder responseBuilder = new StringBuilder(1024);
        // Decodes across reads, so a character split by a read is decoded whole.
        final P2PUtil.Utf8Reads utf8 = new P2PUtil.Utf8Reads();

        try {
            while (!stopRequested && !stop) {
                // The session is read again each round, so a change to
                // p2pRecordConnect.deviceSession takes effect on the next pass.
                final int deviceSession = getDeviceSession();
                if (deviceSession < 0) {
                    Log.e(TAG, "Invalid device session, waiting...");
                    safeSleep(50);
                    continue;
                }

                try {
                    final int[] bufferSize = new int[1];

                    final int checkResult = PPCS_APIs.PPCS_Check_Buffer(
                        deviceSession,
                        (byte) P2PUtil.CH_CMD_DATA,
                        null,
                        bufferSize
                    );

                    final int availableSize = bufferSize[0];

                    // A nonzero check result or an empty buffer both lead to a 50 ms sleep instead
                    // of a read.
                    if (checkResult != 0 || availableSize <= 0) {
                        safeSleep(50);
                        continue;
                    }

                    // 单次读取最多 1MB
                    final int safeBufferSize = Math.min(availableSize, 1024 * 1024);
                    final byte[] dataBuffer = new byte[safeBufferSize];
                    final int[] actualReadSize = new int[]{safeBufferSize};

                    final int readResult = PPCS_APIs.PPCS_Read(
                        deviceSession,
                        (byte) P2PUtil.CH_CMD_DATA,
                        dataBuffer,
                        actualReadSize,
                        100
                    );

                    final int bytesRead = actualReadSize[0];

                    // Only return code 0 or -3, with at least one byte read, is decoded. Any other
                    // outcome drops that read.
                    if ((readResult == 0 || readResult == -3) && bytesRead > 0) {
                        try {
                            String receivedData = utf8.decode(dataBuffer, bytesRead);
                            responseBuilder.append(receivedData);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to convert bytes to string", e);
                            // A decoding failure discards all pending text, including any partial
                            // reply built up from earlier reads.
                            responseBuilder.setLength(0);
                            continue;
                        }

                        processCommandResponses(responseBuilder);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "命令线程运行异常", e);
                    safeSleep(100);
                }
            }
        } finally {
            cleanup();
            running.set(false);
        }
    }

    private void processCommandResponses(final StringBuilder responseBuilder) {
        if (responseBuilder == null || responseBuilder.length() == 0) {
            return;
        }

        while (!stopRequested && !stop) {
            int delimiterIndex = responseBuilder.indexOf(P2PUtil.CMD_Response_Delimiter);

            if (delimiterIndex == -1) {
                break;
            }

            try {
                final String jsonBody = responseBuilder.substring(0, delimiterIndex);

                // The reply and its delimiter are removed before processing, so a reply that fails
                // is not handled again on the next pass.
                responseBuilder.delete(0, delimiterIndex + P2PUtil.CMD_Response_Delimiter.length());

                // Blank bodies, such as the text between two delimiters in a row, are skipped.
                if (jsonBody.trim().isEmpty()) {
                    continue;
                }

                processSingleCommand(jsonBody);

            } catch (Exception e) {
                Log.e(TAG, "处理命令响应时异常", e);
                // After any failure all remaining buffered text is dropped, since its framing can
                // no longer be relied on.
                responseBuilder.setLength(0);
                break;
            }
        }

        // 缓冲区过大时丢弃
        if (responseBuilder.length() > 1024 * 1024) {
            // Text that still holds no delimiter after the replies are taken out is dropped once
            // it passes 1,048,576 characters.
            responseBuilder.setLength(0);
        }
    }

    private void processSingleCommand(final String jsonStr) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonStr);
            // getString throws JSONException if "uri" is missing; that exception is logged below
            // and the reply is ignored.
            final String uri = jsonObject.getString("uri");

            if (uri.isEmpty()) {
                return;
            }

            final MethodChannel.Result result = resultMap.get(uri);
            if (result == null) {
                return;
            }

            try {
                // Removing before success means each result is completed at most once (not when a
                // stop has just taken it); it receives the raw JSON text.
                if (resultMap.remove(uri, result)) {
                    new Handler(Looper.getMainLooper()).post(() -> result.success(jsonStr));
                }

            } catch (Exception e) {
                Log.e(TAG, "处理命令结果回调时异常", e);
            }

        } catch (JSONException e) {
            Log.e(TAG, "解析命令结果JSON时异常", e);
        } catch (Exception e) {
            Log.e(TAG, "处理命令结果时异常", e);
        }
    }

    /**
     * The flags are set before the pending results are answered. Each pending result gets a
     * "thread_cancelled" error on the main looper.
     */
    public void requestStop() {
        stopRequested = true;
        stop = true;
        interrupt();

        cleanupPendingCallbacks();
    }

    private int getDeviceSession() {
        if (p2pRecordConnect == null) {
            Log.e(TAG, "P2PRecordConnect is null, cannot get device session");
            return -1;
        }
        return p2pRecordConnect.deviceSession;
    }

    private void safeSleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is treated as a stop request, and the thread's interrupt flag is set
            // again so later blocking calls see it.
            stopRequested = true;
            stop = true;
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    private void cleanupPendingCallbacks() {
        if (resultMap.isEmpty()) {
            return;
        }

        // Iterating a ConcurrentHashMap tolerates concurrent adds and removes; each result is
        // removed before it is answered, and an entry removed meanwhile yields null, which is
        // skipped.
        for (String uri : resultMap.keySet()) {
            try {
                final MethodChannel.Result result = resultMap.remove(uri);
                if (result != null) {
                    new Handler(Looper.getMainLooper()).post(() -> result.error("thread_cancelled", "Command thread was cancelled", null));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error cleaning up callback for URI: " + uri, e);
            }
        }

        // Also clears any entry added while the loop above was running, without answering it.
        resultMap.clear();
    }

    /**
     * A null uri or result is ignored. A second put under the same uri replaces the earlier
     * result, which this thread then never completes.
     */
    public void addResultCallback(String uri, MethodChannel.Result result) {
        if (uri != null && result != null) {
            resultMap.put(uri, result);
        }
    }

    public void removeResultCallback(String uri) {
        if (uri != null) {
            resultMap.remove(uri);
        }
    }

    private void cleanup() {
        // Results still pending when the loop ends are removed here without any reply.
        resultMap.clear();
    }
}
