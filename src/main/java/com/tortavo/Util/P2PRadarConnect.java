/*
 * Manages one P2P radar connection per device serial number and bridges it to a Flutter
 * MethodChannel named after that serial. handleChannelCall dispatches Flutter method calls by
 * name: it connects, reconnects, pauses or resumes audio, disconnects or releases, and forwards
 * audio frames or command JSON to the PPCS session. Connect attempts, their retries and session
 * teardown tasks run on a single-thread executor, so they execute one at a time in submission
 * order. Once a session checks out, notify, command and audio threads are started under
 * threadLock. Status events and microphone data go back to Flutter through sendNativeLiveMsg,
 * which posts to the main looper.
 */
package com.tortavo.Util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Model.DIDModel;
import com.tortavo.Model.P2PChannelData;
import com.tortavo.Model.SessionModel;
import com.tortavo.lemon.MainActivity;
import com.tortavo.lemon.socket.RadarAudioThread;
import com.tortavo.lemon.socket.RadarCMDThread;
import com.tortavo.lemon.socket.RadarNotifyThread;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In this class, any path that takes both locks takes connectionLock first and threadLock inside
 * it (reconnectDevice and cleanup), which keeps the two locks from being taken in opposite orders.
 */
public class P2PRadarConnect {
    private static final String TAG = "P2PRadarConnect";

    // 收发线程
    private RadarAudioThread radarAudioThread;
    private RadarNotifyThread radarNotifyThread;
    private RadarCMDThread radarCmdThread;

    // 录音管理器
    private AudioRecorderWithEchoCancellation audioRecorder;

    // 设备信息
    private DIDModel didModel;
    /**
     * Sent as the "sn" field of every event and used in the channel name, so several instances can
     * live side by side without their channels colliding.
     */
    public final String sn;
    // 线程安全的连接状态管理
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Set while reconnectDevice is in progress; it blocks a second reconnect and makes
     * stopReadDevice keep the audio recorder.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);
    /**
     * Only set and read through the accessors and the paused/resumed calls; no logic in this class
     * branches on it.
     */
    private final AtomicBoolean isPausing = new AtomicBoolean(false);
    /**
     * Once true, queued connect attempts return at once and events to Flutter are dropped;
     * socket/connect clears it again.
     */
    private final AtomicBoolean isExit = new AtomicBoolean(false);
    /**
     * Counts retries within one connect attempt; compared against didModel.repeat.
     */
    private final AtomicInteger connectCount = new AtomicInteger(0);

    // 连接相关
    private final ExecutorService connectionExecutor;
    /**
     * The most recently submitted executor task, kept so that a new connect, reconnect or cleanup
     * can cancel it with interruption.
     */
    private Future<?> connectionTask;
    /**
     * -1 means no session; a negative value returned by a connect call is the SDK's error code and
     * is kept here until the next attempt.
     */
    public  volatile int deviceSession = -1;  // volatile 保证可见性
    /**
     * Guards the connect, reconnect and cleanup state changes so that two of them cannot
     * interleave.
     */
    private final Object connectionLock = new Object();
    /**
     * Guards creation, start and stop of the three reader threads; Java monitors are reentrant, so
     * stopReadDevice can call stopAudioThread while holding it.
     */
    private final Object threadLock = new Object();

    public MethodChannel videoChannel;

    /**
     * The channel handler is installed at construction, so Flutter can call in as soon as the
     * object exists.
     */
    public P2PRadarConnect(BinaryMessenger messenger, String sn) {
        this.sn = sn;

        // 创建单一线程池，用于连接和断连操作
        this.connectionExecutor = Executors.newSingleThreadExecutor(new RadarThreadFactory(sn, 0));

        // channel name 包含设备标识
        videoChannel = new MethodChannel(messenger, "/video/live/channel/" + sn);
        addSocketChannelHandler();
    }

    // ========== 连接管理 ==========

    /**
     * 连接设备
     * @param jsonObject 包含 DID、initString 等信息的 JSON 对象
     */
    private void connectDeviceWithInfo(JSONObject jsonObject) {
        // If a connection is already in progress or established, the call returns without
        // reconnecting; use socket/reconnect to force a new session.
        synchronized (connectionLock) {
            if (isConnecting.get()) return;
            isExit.set(false);
            isConnecting.set(true);

            // 取消之前的连接任务
            if (connectionTask != null && !connectionTask.isDone()) {
                // Cancelling with interruption stops a retry that is still sleeping, because the
                // sleep throws and the retry method returns.
                connectionTask.cancel(true);
            }

            PPCS_APIs.PPCS_GetAPIInformation();

            // 解析设备信息
            didModel = new DIDModel(jsonObject);
            // Three retries after the first attempt; delaySec is stored on the model but the retry
            // paths here sleep a fixed 300 ms.
            didModel.repeat = 3;
            didModel.delaySec = 3;

            // 通知连接开始
            sendNativeLiveMsg("/device/connect/start",sn);

            // 初始化 P2P SDK
            String initString = didModel.initString;
            // Any pending connect is broken before the SDK is initialised again, so a previous
            // attempt does not hold the SDK.
            PPCS_APIs.PPCS_Connect_Break();
            int result = P2PSDK.getInstance().initializeP2P(initString);
            boolean isServer;
            // The initializeP2P result picks the mode: -2 forces connect-by-server, 0 takes the
            // SDK flag AVAILABLE_0x7X_Timeout, and any other value connects directly.
            if (result == -2) {
                isServer = true;
            } else if (result == 0) {
                isServer = P2PSDK.AVAILABLE_0x7X_Timeout;
            } else {
                isServer = false;
            }
            // Both are reset before the task is queued, so the retry counter and isConnectionValid
            // start from a clean state.
            connectCount.set(0);
            deviceSession = -1;

            // 开始连接（异步执行）
            final boolean finalIsServer = isServer;
            // The connect runs on the executor thread, so the Flutter call returns right away and
            // the outcome is reported later through connect events.
            connectionTask = connectionExecutor.submit(() -> startConnectDeviceAsync(finalIsServer));
        }
    }

    /**
     * 异步连接设备
     */
    private void startConnectDeviceAsync(boolean isServer) {
        // Entry point for the first attempt; the same mode is reused by every retry of that
        // attempt.
        startConnectDevice(isServer);
    }

    /**
     * 创建 P2P 连接线程
     */

    static Thread newP2PConnectionThread(String sn, Runnable runnable) {
        // 线程名称包含设备标识
        Thread thread = new Thread(runnable, "P2PConnection-" + sn);
        // Daemon threads do not keep the process alive when only they are left running.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * 延迟后重试连接（带线程中断检查）
     */
    void retryConnectAfterDelay(boolean isServer) {
        // A retry waits 300 ms and then runs a full attempt. An interrupt from cancel ends the
        // retry, and the interrupt flag is restored for the executor.
        try {
            Thread.sleep(300);
            startConnectDevice(isServer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 真正开始连接设备
     */
    private void startConnectDevice(boolean isServer) {
        try {
            // Checked first, so a retry queued before a disconnect or release does nothing once it
            // runs.
            if (isExit.get()) return;

            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            String initString = didModel.initString;
            byte bEnableLanSearch = MainActivity.bEnableLanSearch;

            // Server mode also passes initString; the direct call relies on the SDK state set up
            // by initializeP2P.
            if (isServer) {
                deviceSession = PPCS_APIs.PPCS_ConnectByServer(didModel.did, bEnableLanSearch, 0, initString);
            } else {
                deviceSession = PPCS_APIs.PPCS_Connect(didModel.did, bEnableLanSearch, 0);
            }

            P2PSDK.getP2PErrorMessage(deviceSession);

            // An offline device ends the attempt with no retry, and clears both flags so that a
            // later connect or reconnect is taken.
            if (deviceSession == -6) {
                // 设备离线
                isConnecting.set(false);
                isReconnecting.set(false);
                sendNativeLiveMsg("/device/connect/offline",sn);
                return;
            }

            // 结束重连状态
            isReconnecting.set(false);

            // 检查连接结果
            if (deviceSession < 0) {
                // With repeat set to 3, connectCount goes from 0 to 1, 2 and 3 over three retries,
                // so a device that keeps failing gets four attempts in all before
                // /device/connect/failed is sent.
                if (connectCount.get() < didModel.repeat && !isExit.get()) {
                    connectCount.incrementAndGet();
                    // The retry is queued on the same single-thread executor and can only start
                    // after this task returns; connectionTask is reassigned so that a later cancel
                    // reaches the pending retry.
                    connectionTask = connectionExecutor.submit(new RadarBooleanTask(this, isServer, 0));
                } else {
                    isConnecting.set(false);
                    sendNativeLiveMsg("/device/connect/failed",sn);
                }
                return;
            }

            // 验证会话
            SessionModel sessionModel = P2PSDK.getInstance().checkSession(deviceSession);
            // A non-negative handle can still fail the session check; this case uses the same
            // retry budget as a failed connect.
            if (sessionModel == null) {
                // 会话无效，尝试重连
                if (connectCount.get() < didModel.repeat && !isExit.get()) {
                    connectCount.incrementAndGet();
                    connectionTask = connectionExecutor.submit(new RadarFlagTask(this, isServer, 0));
                } else {
                    isConnecting.set(false);
                    sendNativeLiveMsg("/device/connect/failed",sn);
                }
                return;
            }
            sessionModel.toString();
            // isConnecting stays true for the whole life of a connection, not only while
            // connecting. Only stopReadDevice and cleanup reset it, or an attempt that ends
            // offline or failed.
            isConnecting.set(true);

            // 读取 notify 数据
            readNotifyData();
            // 读取 CMD 通道数据
            readCMDChannelData();
            // 启动音频线程
            startAudioThread();

            // Sent only after all three threads have been asked to start.
            sendNativeLiveMsg("/device/connect/success",sn);

        } catch (Exception e) {
            // The executor captures this exception in the task's Future, so it does not reach any
            // caller thread and is not logged here.
            throw new RuntimeException(e);
        }
    }

    /**
     * 延迟后重新连接（带线程中断检查）
     */
    void connectAfterDelay(boolean isServer) {
        // Same behaviour as retryConnectAfterDelay: 300 ms wait, one attempt, and it returns
        // quietly on interrupt.
        try {
            Thread.sleep(300);
            startConnectDevice(isServer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 重连设备（内部使用，线程安全）
     */
    public void reconnectDevice() {
        // The first check, made without the lock, skips the lock when nothing will be done. The
        // check repeats inside, because another thread may have started a reconnect meanwhile.
        if (isReconnecting.get() || isExit.get()) return;

        synchronized (connectionLock) {
            if (isReconnecting.get() || isExit.get()) return;

            isReconnecting.set(true);
            // stopReadDevice queues its own teardown task on the executor before the reconnect
            // task is queued, so on the single-thread executor the teardown runs first. Because
            // isReconnecting is already true, shouldRelease there is false unless isExit is set.
            stopReadDevice();
            connectCount.set(0);
            isConnecting.set(false);

            // 取消之前的连接任务
            if (connectionTask != null && !connectionTask.isDone()) {
                connectionTask.cancel(true);
            }

            // 提交新的重连任务到线程池（异步执行）
            connectionTask = connectionExecutor.submit(new RadarAction(this, 0));
        }
    }

    /**
     * App 从后台回到前台时调用
     * 如果正在连接但 session 已失效，则重连；否则在连接有效时重新启动读取线程
     */
    public void onAppForeground() {
        // A connection that was up but whose session no longer checks out is rebuilt from scratch
        // through reconnectDevice.
        if (isConnecting.get() && !isConnectionValid()) {
            // Session 无效，需要重连
            reconnectDevice();
            return;
        }
        // Threads that are still alive are left running with stop cleared, and only NEW or
        // TERMINATED ones are started or replaced.
        if (isConnectionValid()) {
            // 连接有效：重新启动读取线程
            readNotifyData();
            readCMDChannelData();
            startAudioThread();
        }
    }

    /**
     * 异步重连设备（通过服务器）
     */
    void startReconnectDeviceAsync() {
        // Always uses connect-by-server mode, whatever mode the original connect chose.
        startConnectDevice(true);
    }

    /**
     * 安全停止线程
     * @param threadSupplier 线程获取器
     * @param releaseAction 释放资源的 Runnable
     */
    private void safeStopThread(Supplier<Thread> threadSupplier, Runnable releaseAction) {
        try {
            // The supplier is read once, so the thread stopped and the one released are the same
            // instance.
            Thread thread = threadSupplier.get();
            if (thread != null) {
                // 优先使用线程自己的停止方法
                if (thread instanceof com.tortavo.lemon.socket.RadarNotifyThread) {
                    ((com.tortavo.lemon.socket.RadarNotifyThread) thread).requestStop();
                } else if (thread instanceof com.tortavo.lemon.socket.RadarCMDThread) {
                    ((com.tortavo.lemon.socket.RadarCMDThread) thread).requestStop();
                } else if (thread instanceof com.tortavo.lemon.socket.RadarAudioThread) {
                    ((com.tortavo.lemon.socket.RadarAudioThread) thread).requestStop();
                }

                // The join is capped at one second, and releaseAction runs afterwards even if the
                // thread is still alive; any exception is only logged. If the supplier returns
                // null, releaseAction is not run.
                try {
                    // 等待线程结束，最多等待 1 秒
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                // 执行资源释放
                releaseAction.run();
            }
        } catch (Exception e) {
            Log.e(TAG, "\u505c\u6b62\u7ebf\u7a0b\u65f6\u53d1\u751f\u5f02\u5e38", e);
        }
    }

    /**
     * 停止音频线程
     */
    private void stopAudioThread() {
        // Runs under threadLock so that no start or restart can race with the stop.
        synchronized (threadLock) {
            safeStopThread(new RadarSupplier(this, 1), () -> radarAudioThread = null);
        }
    }

    /**
     * 读取通知数据
     */
    private void readNotifyData() {
        // A Java Thread cannot be started twice, so a finished thread is replaced by a new
        // instance rather than restarted.
        synchronized (threadLock) {
            try {

                // 获取或创建线程
                RadarNotifyThread thread = getNotifyThread();
                thread.stop = false;

                // In any other state the thread is already running; clearing stop above is what
                // keeps it going.
                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                } else if (thread.getState() == Thread.State.TERMINATED) {
                    // The old terminated object is dropped here, and the new thread becomes the
                    // one returned by getNotifyThread.
                    radarNotifyThread = new RadarNotifyThread(this);
                    radarNotifyThread.stop = false;
                    radarNotifyThread.start();
                }

            } catch (Exception e) {
                Log.e(TAG, "\u542f\u52a8\u901a\u77e5\u7ebf\u7a0b\u5931\u8d25", e);
            }
        }
    }

    /**
     * 读取 CMD 通道数据
     */
    private void readCMDChannelData() {
        // Same lifecycle as readNotifyData: start a new thread, replace a finished one, and leave
        // a running one alone.
        synchronized (threadLock) {
            try {
                // 获取或创建线程
                RadarCMDThread thread = getCmdThread();
                thread.stop = false;

                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                } else if (thread.getState() == Thread.State.TERMINATED) {
                    // The new instance has an empty resultMap, so command results still pending in
                    // the old thread's map are no longer reachable here.
                    radarCmdThread = new RadarCMDThread(this);
                    radarCmdThread.stop = false;
                    radarCmdThread.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "\u542f\u52a8\u547d\u4ee4\u7ebf\u7a0b\u5931\u8d25", e);
            }
        }
    }

    /**
     * 启动音频线程
     */
    private void startAudioThread() {
        // Same lifecycle as the other two starters; it is also used by socket/video/resumed to
        // restart audio after a pause.
        synchronized (threadLock) {
            try {
                // 获取或创建线程
                RadarAudioThread thread = getAudioThread();
                thread.stop = false;

                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                } else if (thread.getState() == Thread.State.TERMINATED) {
                    radarAudioThread = new RadarAudioThread(this);
                    radarAudioThread.stop = false;
                    radarAudioThread.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "\u542f\u52a8\u97f3\u9891\u7ebf\u7a0b\u5931\u8d25", e);
            }
        }
    }

    /**
     * 处理音频数据
     */
    private void processAudioData(byte[] data) {
        // Microphone frames are forwarded to Flutter as a /device/recording/data event with the
        // raw bytes as data.
        sendNativeLiveMsg("/device/recording/data",sn,data);
    }

    /**
     * Package-level entry for recorder callbacks; it adds nothing beyond forwarding.
     */
    void handleMicAudioData(byte[] data) {
        processAudioData(data);
    }

    /**
     * Unlike getNotifyThread, these accessors never create a thread and may return null.
     */
    Thread currentNotifyThread() {
        return radarNotifyThread;
    }

    Thread currentCmdThread() {
        return radarCmdThread;
    }

    Thread currentDataThread() {
        return radarAudioThread;
    }

    /**
     * Clearing the field makes the next getter call create a fresh thread.
     */
    void clearNotifyThread() {
        radarNotifyThread = null;
    }

    void clearCmdThread() {
        radarCmdThread = null;
    }

    // ========== 数据发送 ==========

    /**
     * 发送音频数据
     */
    private void sendAudioData(byte[] data) {
        // A null payload is ignored and nothing is written.
        if (data == null) return;
        // Audio frames use frame type 3; commands use 4.
        byte[] encodedData = new P2PChannelData(
                3,
                data
        ).toBytes();
        // A -12 or -13 result from this write triggers reconnectDevice through checkSDKErrorCode;
        // other errors are ignored here.
        int writeResult = PPCS_APIs.PPCS_Write(deviceSession, (byte) P2PUtil.CH_Audio_DATA, encodedData, encodedData.length);

        checkSDKErrorCode(writeResult);
    }

    /**
     * 发送命令数据
     */
    private void sendCMDData(JSONObject jsonObject, MethodChannel.Result result) {
        // The uri is the key that pairs a reply with its Flutter result.
        String uri;
        try {
            uri = jsonObject.getString("uri");

            // An empty uri is answered with code 1 and sends nothing. A missing uri throws from
            // getString.
            if(uri.isEmpty()){
                result.success("{\"code\":1,\"msg\":\"URI\u4e3a\u7a7a\"}");
                return;
            }

            // Each key holds one pending result at a time, so a second command with the same uri
            // before a reply replaces the first result, and that first result is never answered
            // here.
            RadarCMDThread cmdThread = getCmdThread();
            Map<String, MethodChannel.Result> resultMap = cmdThread.resultMap;
            resultMap.put(uri, result);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Android's org.json escapes "/" as "\/", and this replace sends plain slashes inside the
        // JSON text.
        byte[] dataToSend = new P2PChannelData(
                4,
                jsonObject.toString().replace("\\/", "/").getBytes()
        ).toBytes();

        // 发送命令
        int writeResult =  PPCS_APIs.PPCS_Write(deviceSession, (byte) P2PUtil.CH_CMD_DATA, dataToSend, dataToSend.length);

        // 检查发送结果
        checkSDKErrorCode(writeResult);


        // On failure the pending entry is removed and the caller gets code 1. checkSDKErrorCode
        // has already run, so a reconnect may start before this reply. On success the result stays
        // registered, and nothing in this method answers it.
        if (writeResult < 0) {
            RadarCMDThread cmdThread = getCmdThread();
            cmdThread.resultMap.remove(uri);
            result.success("{\"code\":1,\"msg\":\"\u547d\u4ee4\u8bf7\u6c42\u53d1\u9001\u5931\u8d25\"}");
        }

        P2PSDK.getP2PErrorMessage(writeResult);
    }

    // ========== 停止读取设备 ==========

    /**
     * 停止所有读取操作
     */
    public void stopReadDevice() {
        // Thread stops happen under threadLock. The session work is only queued on the executor
        // and is not run on the calling thread.
        synchronized (threadLock) {
            // 停止通知线程
            safeStopThread(new RadarSupplier(this, 0), new RadarTask(this, 1));
            // 停止 CMD 线程
            safeStopThread(new ConnectSupplier(this, 1), new RadarAction(this, 1));
            // 停止音频线程
            stopAudioThread();

            // 重置状态
            connectCount.set(0);
            isConnecting.set(false);

            // During a reconnect (isReconnecting true, isExit false) this is false, so the
            // recorder is kept. On disconnect or release isExit is true, so it is true and the
            // recorder is released.
            boolean shouldRelease = !isReconnecting.get() || isExit.get();
            // 释放音频录制器
            if (shouldRelease && audioRecorder != null) {
                audioRecorder.release();
                audioRecorder = null;
            }

            // The task is not stored in connectionTask, so a later cancel does not touch it.
            connectionExecutor.submit(new RadarBooleanTask(this, shouldRelease, 1));
        }
    }
    /**
     * Closes the session; shouldRelease also de-initializes the SDK.
     */
    void closeP2PSession(boolean shouldRelease) {
        // Breaks any pending connect, force-closes a live handle, and resets it to -1. Negative
        // handles are error codes and are not closed. Exceptions are only logged.
        try {
            // 断开 P2P 连接
            checkSDKErrorCode(PPCS_APIs.PPCS_Connect_Break());
            // 关闭设备连接
            if (deviceSession >= 0) {
                // A -12 or -13 result here goes to checkSDKErrorCode, which calls reconnectDevice;
                // that call returns at once while isReconnecting or isExit is set.
                int closeResult = PPCS_APIs.PPCS_ForceClose(deviceSession);
                checkSDKErrorCode(closeResult);
                deviceSession = -1;
            }
            // 彻底清理 SDK
            if (shouldRelease) {
                // After de-initialisation a later connect must initialise the SDK again, which
                // connectDeviceWithInfo does on every call.
                P2PSDK.getInstance().deInitializeP2P();
            }
        } catch (Exception e) {
            Log.e(TAG, "P2P\u6e05\u7406\u5931\u8d25", e);
        }
    }
    /**
     * 清理资源（应在类不再使用时调用）
     */
    public void cleanup() {
        // This must be the last call on the instance: the executor is shut down at the end, and a
        // later submit would throw RejectedExecutionException. stopReadDevice queues its task
        // before the shutdown, and shutdown still lets already queued tasks run.
        synchronized (connectionLock) {
            isExit.set(true);
            isConnecting.set(false);
            // 取消所有连接任务
            if (connectionTask != null && !connectionTask.isDone()) {
                connectionTask.cancel(true);
            }
            // 停止所有线程
            stopReadDevice();
            // 清理 MethodChannel
            if (videoChannel != null) {
                try {
                    videoChannel.setMethodCallHandler(null);
                } catch (Exception e) {
                    // 忽略清理错误
                }
                // With the channel null, any later sendNativeLiveMsg or queued
                // invokeMethodOnChannel returns without calling Flutter.
                videoChannel = null;
            }
            // 关闭连接线程池
            shutdownExecutor(connectionExecutor, "\u8fde\u63a5\u7ebf\u7a0b\u6c60");
        }
    }
    /**
     * 安全关闭 ExecutorService
     * @param executor 要关闭的线程池
     * @param name 线程池名称（用于日志）
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        // A null or already shut down executor is skipped, so a second cleanup does not shut it
        // down twice.
        if (executor == null || executor.isShutdown()) return;

        executor.shutdown();
        try {
            // Queued tasks get two seconds to finish; then shutdownNow interrupts them and waits
            // one more second. The caller can block for about three seconds, while cleanup holds
            // connectionLock.
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                // 再次等待，如果还是不行，记录日志
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    Log.e(TAG, name + "\u65e0\u6cd5\u7ec8\u6b62");
                }
            }
        } catch (InterruptedException e) {
            // If the wait is interrupted, the executor is forced down and the interrupt flag is
            // restored for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    // ========== Getter/Setter ==========

    /**
     * 获取连接状态
     */
    public boolean isConnecting() {
        return isConnecting.get();
    }

    /**
     * 检查连接是否有效（验证会话是否存在）
     */
    public boolean isConnectionValid() {
        // A negative handle is either unset (-1) or a failed connect's error code; neither counts
        // as valid.
        if (deviceSession < 0) {
            return false;
        }
        try {
            // checkSession returning null means the session is not usable; an exception is logged
            // and treated the same way.
            SessionModel sessionModel = P2PSDK.getInstance().checkSession(deviceSession);
            return sessionModel != null;
        } catch (Exception e) {
            Log.e(TAG, "\u68c0\u67e5\u4f1a\u8bdd\u72b6\u6001\u5931\u8d25", e);
            return false;
        }
    }

    public boolean isReconnecting() { return isReconnecting.get(); }
    public boolean isPausing() { return isPausing.get(); }

    public boolean isExit() { return isExit.get(); }

    /**
     * Lazily creates the thread but does not start it; the caller must start it, as the read/start
     * methods do.
     */
    public RadarNotifyThread getNotifyThread() {
        synchronized (threadLock) {
            if (radarNotifyThread == null) {
                radarNotifyThread = new RadarNotifyThread(this);
            }
            return radarNotifyThread;
        }
    }
    public RadarCMDThread getCmdThread() {
        synchronized (threadLock) {
            if (radarCmdThread == null) {
                radarCmdThread = new RadarCMDThread(this);
            }
            return radarCmdThread;
        }
    }
    public RadarAudioThread getAudioThread() {
        synchronized (threadLock) {
            if (radarAudioThread == null) {
                radarAudioThread = new RadarAudioThread(this);
            }
            return radarAudioThread;
        }
    }

    public void setPausing(boolean pausing) {
        this.isPausing.set(pausing);
    }

    // ========== 通知主线程 ==========

    /**
     * 在主线程执行 Flutter 回调（无数据）
     */
    public void sendNativeLiveMsg(String eventName, String sn) {
        // An empty map stands in for the data field when the event carries no payload.
        sendNativeLiveMsg(eventName, sn, new HashMap<>());
    }

    /**
     * 在主线程执行 Flutter 回调（带数据）
     *
     * @param eventName 事件名称
     * @param sn        设备序列号
     * @param data      事件数据
     */
    public void sendNativeLiveMsg(String eventName, String sn, Object data) {
        // Checked at post time; invokeMethodOnChannel checks again because cleanup may run between
        // the post and its execution on the main thread.
        if (isExit.get() || videoChannel == null) return;

        Map<String, Object> params = new HashMap<>();
        params.put("sn", sn);
        params.put("type", 3);
        params.put("data", data);

        // Flutter requires MethodChannel.invokeMethod to run on the platform main thread, so the
        // call is posted to the main looper whatever thread calls this method.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> invokeMethodOnChannel(eventName, params));
    }

    /**
     * 安全执行 Flutter MethodChannel 调用
     *
     * @param method 方法名（事件类型）
     * @param params 参数 Map
     */
    private void invokeMethodOnChannel(String method, Map<String, Object> params) {
        // Exceptions from Flutter are logged and not rethrown, so a failing event cannot break the
        // main-thread loop.
        if (videoChannel == null || isExit.get()) {
            return;
        }

        try {
            videoChannel.invokeMethod(method, params);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke method: " + method, e);
        }
    }
    // ========== Method Call Handler ==========

    /**
     * 添加方法调用处理器
     */
    public void addSocketChannelHandler() {
        // The handler is given this instance. cleanup later removes it by setting a null handler.
        videoChannel.setMethodCallHandler(new RadarCallHandler(this));
    }

    /**
     * Method names are matched exactly, and some carry a leading slash while others do not. Every
     * branch except audio send needs the arguments to convert to JSON with a "params" object.
     */
    void handleChannelCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;

        // 处理音频发送
        if ("/socket/audio/send".equals(method)) {
            // Audio send is handled before JSON parsing because its argument is raw bytes. A
            // non-byte[] argument makes the cast throw ClassCastException.
            sendAudioData((byte[]) call.arguments);
            result.success(new HashMap<>());
            return;
        }

        // 解析参数
        JSONObject params = null;
        try {
            if (call.arguments != null) {
                // Arguments are turned into a JSON string first and then parsed, so any map-like
                // payload from Flutter becomes a JSONObject.
                String jsonString = MainActivity.returnJsonByObject(call.arguments);
                params = new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON from arguments", e);
            result.error("PARSE_ERROR", "Failed to parse JSON: " + e.getMessage(), null);
            return;
        }

        if (params == null) {
            result.error("NULL_PARAMS", "Parameters cannot be null", null);
            return;
        }

        params.optInt("type");
        JSONObject uriParams = null;
        try {
            uriParams = params.getJSONObject("params");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get params from JSON", e);
            result.error("PARSE_ERROR", "Failed to get params: " + e.getMessage(), null);
            return;
        }

        // 处理不同的 URI 路径
        if ("socket/connect".equals(method)) {
            // The reply code 0 only means the request was accepted; the connect result arrives
            // later as a /device/connect event.
            connectDeviceWithInfo(uriParams);
            result.success(new HashMap<String, Object>() {{ put("code", 0); }});

        } else if ("socket/reconnect".equals(method)) {
            reconnectDevice();
            result.success(new HashMap<String, Object>() {{ put("code", 0); }});

        } else if ("socket/video/paused".equals(method)) {
            // Pausing only stops the audio thread; the session and the notify and command threads
            // stay up.
            stopAudioThread();
            isPausing.set(true);
            result.success(new HashMap<String, Object>() {{ put("code", 0); }});

        } else if ("socket/video/resumed".equals(method)) {
            startAudioThread();
            setPausing(false);
            result.success(new HashMap<String, Object>() {{ put("code", 0); }});

        } else if ("socket/disconnect".equals(method)) {
            // isExit stops a connect retry still queued from dropping in after the teardown; the
            // next socket/connect clears it.
            isExit.set(true);
            stopReadDevice();
            Map<String, Integer> resultMap = new HashMap<>();
            resultMap.put("res", 1);
            result.success(resultMap);

        } else if ("socket/release".equals(method)) {
            // isExit is set before cleanup so that events queued during the teardown are dropped.
            isExit.set(true);
            cleanup();
            Map<String, Integer> resultMap = new HashMap<>();
            resultMap.put("res", 1);
            result.success(resultMap);

        } else if ("/request/device/info".equals(call.method)) {
            try {
                // A missing uri or param object throws JSONException here, which is rethrown as a
                // RuntimeException to the caller.
                if (uriParams.getString("uri").equals("/audio/talk")) {
                    if (uriParams.getJSONObject("param").getInt("type") == 1) {
                        int sampleRate = uriParams.getJSONObject("param").getInt("sampleRate");
                        int bitWidth = uriParams.getJSONObject("param").getInt("bitWidth");
                        // The recorder is created once; later talk requests reuse it with the
                        // first sample rate and bit width even if the new values differ.
                        if (audioRecorder == null)
                            audioRecorder = new AudioRecorderWithEchoCancellation(sampleRate, bitWidth, new RadarCallHandler(this));
                        audioRecorder.startRecording();
                    } else if (audioRecorder != null) {
                        audioRecorder.stopRecording();
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The talk command is still sent to the device after the local recorder is started or
            // stopped.
            sendCMDData(uriParams, result);

        } else {
            // Any unmatched method name gets notImplemented.
            result.notImplemented();
        }
    }
    /**
     * Non-negative codes mean success. Negative codes other than -12 and -13 are ignored here and
     * only show up in the caller's own handling.
     */
    public void checkSDKErrorCode(int errorCode) {
        if (errorCode >= 0) {
            // 正常情况，无需处理
            return;
        }

        // 会话关闭类错误码时重连
        switch (errorCode) {
            case -12:
                reconnectDevice();
                break;
            case -13:
                reconnectDevice();
                break;
        }
    }
}
