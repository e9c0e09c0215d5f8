/*
 * Reads JSON command replies from the command channel of a radar device session and answers the
 * Flutter MethodChannel results waiting for them. Callers put a pending result into resultMap
 * under a uri. run reads the channel, decodes the bytes as UTF-8 across reads and appends the text
 * to a StringBuilder, which processCommandResponses cuts at CMD_Response_Delimiter. A reply whose
 * uri has a pending result has that result removed from the map and answered on the main thread
 * with the raw JSON text. When the loop ends, or requestStop is called, each result still pending
 * gets a thread_cancelled error.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRadarConnect;
import com.tortavo.Util.P2PUtil;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarCMDThread extends Thread {
    private static final String TAG = "RadarCMDThread";

    /**
     * Checked together with stopRequested; requestStop and an interrupted sleep set both.
     */
    @Deprecated
    public volatile boolean stop = false;

    /**
     * Caps both a single read and the undelimited text kept between reads.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 1024;

    private static final int READ_TIMEOUT_MS = 100;

    private static final int SLEEP_INTERVAL_MS = 50;

    private final P2PRadarConnect p2PRadarConnect;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean stopRequested = false;
    private final String sn;

    /**
     * Pending results keyed by uri. Other threads fill it and this class empties it; it is a
     * concurrent map because the reader thread, the caller of requestStop and those threads all
     * touch it.
     */
    public final Map<String, MethodChannel.Result> resultMap;

    /**
     * A null connection still builds the thread. sn becomes unknown and the session lookup returns
     * -1, so run waits in its loop until it is stopped.
     */
    public RadarCMDThread(P2PRadarConnect p2PRadarConnect) {
        if (p2PRadarConnect != null) {
            this.p2PRadarConnect = p2PRadarConnect;
            this.sn = p2PRadarConnect.sn;
        } else {
            this.p2PRadarConnect = null;
            this.sn = "unknown";
        }
        this.resultMap = new ConcurrentHashMap<>();
    }

    private int getDeviceSession() {
        if (p2PRadarConnect == null) {
            Log.e(TAG, "P2PRadarConnect is null, cannot get device session");
            return -1;
        }
        return p2PRadarConnect.deviceSession;
    }

    private void processCommandResponses(StringBuilder cmdStream) {
        if (cmdStream == null || cmdStream.length() == 0) {
            return;
        }

        // Each pass removes one reply and its delimiter from the front, so the builder ends up
        // holding only the text after the last delimiter. Example: A<d><d>B<d>C yields A, skips
        // the empty piece, yields B and keeps C.
        while (!stopRequested && !stop) {
            int delimiterIndex = cmdStream.indexOf(P2PUtil.CMD_Response_Delimiter);

            if (delimiterIndex == -1) {
                break;
            }

            try {
                String cmdString = cmdStream.substring(0, delimiterIndex);
                cmdStream.delete(0, delimiterIndex + P2PUtil.CMD_Response_Delimiter.length());

                if (cmdString.isEmpty()) {
                    continue;
                }

                processSingleCommand(cmdString);
            } catch (Exception e) {
                Log.e(TAG, "\u5904\u7406\u547d\u4ee4\u54cd\u5e94\u6bb5\u65f6\u53d1\u751f\u9519\u8bef", e);
                // Any failure here discards all buffered text, including a partial reply.
                cmdStream.setLength(0);
                break;
            }
        }

        // 防止缓冲区无限增长
        if (cmdStream.length() > MAX_BUFFER_SIZE) {
            cmdStream.setLength(0);
        }
    }

    private void processSingleCommand(String cmdString) {
        try {
            // A reply that is not JSON or has no uri throws JSONException and is logged and
            // dropped. A reply whose uri has no pending result is dropped without a log.
            JSONObject jsonObject = new JSONObject(cmdString);
            String uri = jsonObject.getString("uri");

            if (uri.isEmpty()) {
                return;
            }

            MethodChannel.Result result = resultMap.get(uri);
            if (result == null) {
                return;
            }

            try {
                // A result that a stop has just taken is answered there, not here.
                if (resultMap.remove(uri, result)) {
                    // The reply is delivered on the main thread as the full JSON text, without the
                    // delimiter.
                    new Handler(Looper.getMainLooper()).post(() -> result.success(cmdString));
                }
            } catch (Exception e) {
                Log.e(TAG, "\u8c03\u7528\u7ed3\u679c\u56de\u8c03\u65f6\u53d1\u751f\u9519\u8bef\uff0cURI: " + uri, e);
            }

        } catch (JSONException e) {
            Log.e(TAG, "\u89e3\u6790\u547d\u4ee4JSON\u5931\u8d25: " + cmdString, e);
        } catch (Exception e) {
            Log.e(TAG, "\u5904\u7406\u547d\u4ee4\u65f6\u53d1\u751f\u610f\u5916\u9519\u8bef", e);
        }
    }

    /**
     * An interrupt, such as the one from requestStop, ends the loop by setting both flags; the
     * interrupt status is set again for any code that checks it.
     */
    private void safeSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            stopRequested = true;
            stop = true;
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public void requestStop() {
        stopRequested = true;
        stop = true;
        running.set(false);
        interrupt();
        
        // 主动清理所有待处理的回调
        cleanupPendingCallbacks();
    }

    @Override
    public void run() {
        // A second call to run while one is active returns at once, so only one loop reads the
        // channel.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        StringBuilder cmdStream = new StringBuilder(1024);
        // Decodes across reads, so a character split by a read is decoded whole.
        P2PUtil.Utf8Reads utf8 = new P2PUtil.Utf8Reads();

        try {
            while (!stopRequested && !stop) {

                int deviceSession = getDeviceSession();
                // A session below zero, including the -1 returned for a null connection, waits 50
                // ms and retries.
                if (deviceSession < 0) {
                    Log.e(TAG, "\u65e0\u6548\u7684\u8bbe\u5907\u4f1a\u8bdd\uff0c\u7b49\u5f85...: " + sn);
                    safeSleep(SLEEP_INTERVAL_MS);
                    continue;
                }

                try {
                    int[] readSize = new int[1];
                    int checkResult = PPCS_APIs.PPCS_Check_Buffer(
                            deviceSession,
                            (byte) P2PUtil.CH_CMD_DATA,
                            null,
                            readSize
                    );

                    int size = readSize[0];

                    if (checkResult != 0 || size <= 0) {
                        safeSleep(SLEEP_INTERVAL_MS);
                        continue;
                    }

                    // At most 1 MB is read per pass; anything beyond that stays in the channel for
                    // later passes.
                    if (size > MAX_BUFFER_SIZE) {
                        size = MAX_BUFFER_SIZE;
                    }

                    byte[] resData = new byte[size];
                    int[] pData = new int[]{size};

                    int result = PPCS_APIs.PPCS_Read(
                            deviceSession,
                            (byte) P2PUtil.CH_CMD_DATA,
                            resData,
                            pData,
                            READ_TIMEOUT_MS
                    );

                    int resSize = pData[0];

                    // Other results retry at once without sleeping, as does a read of zero bytes.
                    if (result != 0 && result != -3) {
                        continue;
                    }

                    if (resSize <= 0) {
                        continue;
                    }

                    String responseData;
                    try {
                        responseData = utf8.decode(resData, resSize);
                    } catch (Exception e) {
                        Log.e(TAG, "\u8f6c\u6362\u5b57\u8282\u6570\u7ec4\u4e3a\u5b57\u7b26\u4e32\u5931\u8d25", e);
                        // A decode failure also drops all buffered text.
                        cmdStream.setLength(0);
                        continue;
                    }

                    cmdStream.append(responseData);

                    processCommandResponses(cmdStream);

                } catch (Exception e) {
                    Log.e(TAG, "\u547d\u4ee4\u7ebf\u7a0b\u5faa\u73af\u4e2d\u53d1\u751f\u9519\u8bef", e);
                    safeSleep(SLEEP_INTERVAL_MS * 2);
                }
            }

        } finally {
            // Runs however the loop ends, so pending results are failed before running is cleared.
            cleanup();
            running.set(false);
        }
    }

    private void cleanup() {
        cleanupPendingCallbacks();
    }

    private void cleanupPendingCallbacks() {
        if (!resultMap.isEmpty()) {
            for (Map.Entry<String, MethodChannel.Result> entry : resultMap.entrySet()) {
                try {
                    // Removed here, so the reader thread can no longer answer it as well.
                    MethodChannel.Result result = resultMap.remove(entry.getKey());
                    if (result != null) {
                        new Handler(Looper.getMainLooper()).post(() -> result.error("thread_cancelled", "\u547d\u4ee4\u7ebf\u7a0b\u5df2\u53d6\u6d88", null));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u6e05\u7406\u56de\u8c03\u65f6\u53d1\u751f\u9519\u8bef\uff0cURI: " + entry.getKey(), e);
                }
            }

            resultMap.clear();
        }
    }

}
