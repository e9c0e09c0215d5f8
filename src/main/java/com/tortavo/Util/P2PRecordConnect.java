/*
 * Links one Flutter method channel per device serial number to a P2P session, for playing either
 * live or recorded video. Dart calls arrive in the handler installed by the constructor. Connect
 * attempts and retries run on a single-thread connection executor. On success, notify and command
 * reader threads start; pull, switch and resume calls start the video and audio threads. Teardown
 * goes through stopReadDevice, which stops the reader threads and then queues the P2P session
 * cleanup. Progress and results go back to Dart through sendNativeLiveMsg, which always posts to
 * the main looper.
 */
package com.tortavo.Util;

import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Model.DIDModel;
import com.tortavo.Model.P2PChannelData;
import com.tortavo.Model.SessionModel;
import com.tortavo.lemon.MainActivity;
import com.tortavo.lemon.socket.RecordAudioThread;
import com.tortavo.lemon.socket.RecordCMDThread;
import com.tortavo.lemon.socket.RecordNotifyThread;
import com.tortavo.lemon.socket.RecordVideoThread;
import com.zlmediakit.RTSPService;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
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
 * P2P录像/直播连接管理类
 * 负责设备连接、视频流处理、音频流处理、命令通信等功能
 */
public class P2PRecordConnect {
    private static final String TAG = "P2PRecordConnect";
    /**
     * Ceiling checked only by reconnectDevice against connectCount. Ordinary connect retries use
     * didModel.repeat instead, which is set to 3.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;

    // 基础属性
    public final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * True from the moment reconnectDevice commits to a reconnect until runReconnect finishes.
     * While it is set, stopReadDevice closes the session but leaves the SDK initialised, and
     * reconnectDevice ignores further requests.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);
    public final AtomicBoolean isPausing = new AtomicBoolean(false);
    /**
     * Once set, startConnectDevice stops early, sendNativeLiveMsg drops messages, and
     * checkSDKErrorCode no longer triggers reconnects. connectDeviceWithInfo clears it again.
     */
    private final AtomicBoolean isExit = new AtomicBoolean(false);
    /**
     * Selects the stream mode; it becomes the type field (1 live, 0 record) of every message sent
     * to Dart.
     */
    public final AtomicBoolean isLive = new AtomicBoolean(false);
    /**
     * Counts failed connect attempts within one connect sequence. startConnectDevice increases it,
     * and stopReadDevice and reconnectDevice reset it to 0.
     */
    private final AtomicInteger connectCount = new AtomicInteger(0);

    // 设备信息
    public String sn;
    /**
     * Holds the handle from the last connect call, or a negative SDK error code when that call
     * failed; -1 means no session. Every PPCS_Write uses this value, so writes made before a
     * connect succeeds go out with a negative handle.
     */
    public int deviceSession = -1;
    private DIDModel didModel;

    // 通信相关
    public io.flutter.plugin.common.MethodChannel videoChannel;
    /**
     * Replaced on each createRTSPServer call and stopped by cleanup.
     */
    public RTSPService rtspService;
    // 视频帧回调（播放器视图）
    public volatile RecordCallback recordCallback;

    // 线程管理
    private final ExecutorService connectionExecutor;
    private final ExecutorService cleanupExecutor;

    // 异步任务管理
    private Future<?> connectionTask;

    // 读取线程
    private RecordVideoThread recordVideoThread;
    private RecordAudioThread recordAudioThread;
    private RecordCMDThread recordCmdThread;
    private RecordNotifyThread recordNotifyThread;

    // 同步锁
    private final Object connectionLock = new Object();
    /**
     * Guards creation, start and replacement of the four reader threads. connectionLock instead
     * guards the connect, reconnect and cleanup sequences.
     */
    private final Object threadLock = new Object();

    /**
     * 构造函数
     */
    public P2PRecordConnect(io.flutter.plugin.common.BinaryMessenger messenger, String sn) {
        // For serial "A1", the channel becomes "/video/record/channel/A1", so each device instance
        // listens on its own channel name.
        this.isLive.set(false);
        this.sn = sn;

        // 简单的通道创建
        String channelName = "/video/record/channel/" + sn;
        this.videoChannel = new io.flutter.plugin.common.MethodChannel(messenger, channelName);

        // 守护线程工厂
        this.connectionExecutor = Executors.newSingleThreadExecutor(new RadarThreadFactory(sn, 1));

        // A separate single thread lets the final P2P teardown run without waiting behind a connect
        // retry that is sleeping on the connection thread.
        this.cleanupExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(sn, 1));

        // Installed last because the handler submits work to connectionExecutor, which must
        // already exist when the first call arrives.
        addSocketChannelHandler();
    }

    /**
     * Creates a daemon thread named after the serial number, so it does not keep the process alive
     * on its own.
     */
    static Thread newConnectionThread(String sn, Runnable runnable) {
        Thread thread = new Thread(runnable, "P2PRecordConnection-" + sn);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Same as newConnectionThread, but with a cleanup name so teardown work can be told apart in
     * thread dumps.
     */
    static Thread newCleanupThread(String sn, Runnable runnable) {
        Thread thread = new Thread(runnable, "P2PRecord-Cleanup-" + sn);
        thread.setDaemon(true);
        return thread;
    }
    /**
     * 添加Socket通道处理器
     */
    public void addSocketChannelHandler() {
        // Calls are matched by exact method name, and the first match answers and returns. Each
        // path answers the result exactly once, except sendCMDData, which may answer later from
        // the command thread.
        videoChannel.setMethodCallHandler((call, result) -> {
            // Audio frames are handled before JSON parsing because their params value is raw bytes
            // (a Dart Uint8List arrives as byte[]) and never goes through returnJsonByObject.
            if ("/socket/audio/send".equals(call.method)) {
                Map<String, Object> args = (Map<String, Object>) call.arguments;
                if (args != null) {
                    sendAudioData((byte[]) args.get("params"));
                }
                // Answered with an empty map even when arguments were null and nothing was
                // written.
                result.success(new HashMap<String, Object>());
                return;
            }

            // 1. JSON解析
            JSONObject arguments = null;
            String method = call.method;

            try {
                if (call.arguments != null) {
                    String jsonStr = MainActivity.returnJsonByObject(call.arguments);
                    arguments = new JSONObject(jsonStr);
                }
            } catch (JSONException e) {
                android.util.Log.e(TAG, "解析参数失败", e);
                result.error("JSON_ERROR", "参数解析失败", e.getMessage());
                return;
            }

            // Any method other than audio send requires arguments; a call with none is answered
            // NULL_PARAM before dispatch.
            if (arguments == null) {
                android.util.Log.e(TAG, "参数为null: " + method);
                result.error("NULL_PARAM", "参数为null", null);
                return;
            }

            // 2. 提取参数
            JSONObject params;
            try {
                arguments.optInt("type");
                // getJSONObject throws when params is missing or is not an object, so every later
                // branch can assume a non-null params.
                params = arguments.getJSONObject("params");
            } catch (JSONException e) {
                android.util.Log.e(TAG, "获取params字段失败", e);
                result.error("PARAM_ERROR", "获取params字段失败", e.getMessage());
                return;
            }

            // 3. 方法调用分发
            try {
                // 连接相关
                if ("socket/connect".equals(method)) {
                    // The connect runs later on the connection thread. The immediate code 0 only
                    // means it was queued; the outcome reaches Dart through the
                    // /device/connect/start, success, offline or failed messages.
                    connectionTask = connectionExecutor.submit(() -> connectDeviceWithInfo(params));
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                if ("socket/disconnect".equals(method)) {
                    // This first stop runs while isExit is still false. cleanup then sets isExit
                    // and stops again, so that second pass counts as a final one and deinitialises
                    // the SDK.
                    stopReadDevice();
                    isExit.set(true);
                    cleanup();

                    HashMap<String, Object> res = new HashMap<>();
                    res.put("res", 1);
                    result.success(res);
                    return;
                }

                // RTSP服务
                if ("createRTSPServer".equals(method)) {
                    createRTSPServer(params, result);
                    return;
                }

                // 视频控制
                if ("socket/video/pull".equals(method)) {
                    // Pull and switch/live both go through setLive(true). When already live, that
                    // only resends the loading message and leaves the running threads alone.
                    setLive(true);
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                if ("socket/video/stop".equals(method)) {
                    // Stops the video and audio threads but keeps the P2P session, notify and
                    // command threads, and live mode as they were.
                    stopVideoThread();
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                // 录制控制
                if ("socket/switch/live".equals(method)) {
                    setLive(true);
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                if ("socket/switch/record".equals(method)) {
                    setLive(false);
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                // Mute, record start and end, and image requests are answered with code 0 and
                // perform no other action.
                if ("socket/video/mute".equals(method)) {
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                // 暂停/恢复
                if ("socket/video/paused".equals(method)) {
                    // Threads are stopped before the flag is set; on resume they start before it
                    // clears. isPausing is therefore true only while no stream threads run.
                    stopVideoThread();
                    isPausing.set(true);
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                if ("socket/video/resumed".equals(method)) {
                    startVideoThread();
                    isPausing.set(false);
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                // 录制文件管理
                if ("socket/video/record/start".equals(method)) {
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                if ("socket/video/record/end".equals(method)) {
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                // 设备请求
                if ("/request/device/image".equals(method)) {
                    result.success(new HashMap<String, Object>() {{ put("code", 0); }});
                    return;
                }

                // Unlike the other branches, the result is not answered here; sendCMDData answers
                // it directly on failure or stores it for the command thread.
                if ("/request/device/info".equals(call.method)) {
                    sendCMDData(params, result);
                    return;
                }

                // 默认：未实现
                result.notImplemented();

            } catch (Exception e) {
                // 处理方法执行过程中的异常
                android.util.Log.e(TAG, "处理方法调用时发生异常: " + method, e);
                // Reports exceptions thrown inside the dispatch as UNKNOWN_ERROR. JSON errors were
                // already answered earlier with their own codes.
                result.error("UNKNOWN_ERROR", "处理请求时发生异常", e.getMessage());
            }
        });
    }

    // ================== 连接管理 ==================

    private void connectDeviceWithInfo(JSONObject config) {
        synchronized (connectionLock) {
            // connectionLock is held for the whole attempt, including the blocking connect call.
            // cleanup and reconnectDevice called meanwhile wait until this attempt returns or has
            // queued its retry.
            isExit.set(false); // Reset exit flag

            // 获取P2P API信息
            PPCS_APIs.PPCS_GetAPIInformation();

            // 创建设备模型
            didModel = new DIDModel(config);
            // repeat sets the retry limit in startConnectDevice: with 3, the device gets one first
            // attempt and up to three retries.
            didModel.repeat = 3;
            didModel.delaySec = 3;

            sendNativeLiveMsg("/device/connect/start", sn);

            // 根据初始化结果决定连接方式
            int result = P2PSDK.getInstance().initializeP2P(didModel.initString);
            P2PSDK.getP2PErrorMessage(result);

            // Chooses the connect call. Init result -2 selects connect-by-server, any other
            // nonzero result selects plain connect, and 0 keeps the SDK's AVAILABLE_0x7X_Timeout
            // default. For example, result -2 gives PPCS_ConnectByServer with initString.
            boolean isServer = P2PSDK.AVAILABLE_0x7X_Timeout;
            if (result == -2) {
                isServer = true;
            } else if (result != 0) {
                isServer = false;
            }


            // Network detection gets the init string only in server mode; otherwise it gets null.
            P2PSDK.getInstance().networkDetect(isServer ? didModel.initString : null);


            // 重置连接计数
            connectCount.set(0);
            // Count and handle are reset so retries from an earlier sequence do not shorten this
            // one, and so isConnectionValid reports no session until the connect returns.
            deviceSession = -1;
            startConnectDevice(isServer);
        }
    }

    // ================== 媒体服务 ==================

    private void createRTSPServer(JSONObject params, MethodChannel.Result result) {
        // A service from an earlier request is stopped before it is replaced.
        if (rtspService != null) {
            rtspService.stop();
        }
        // The delegate only forwards the generated RTSP URL to Dart; the other callbacks trigger
        // no action here.
        rtspService = new RTSPService(this.sn,true);
        rtspService.setDelegate(new RTSPService.Delegate() {
            @Override
            public void onStateChanged(RTSPService server, RTSPService.State state) {
                Objects.toString(state);
            }

            @Override
            public void onError(RTSPService server, RTSPService.ErrorCode errorCode, String error) {
                errorCode.getValue();
            }

            @Override
            public void onStartPlay(RTSPService server, String rtspUrl) {
                // 播放开始时的处理
            }

            @Override
            //生成rtsp 地址
            public void onSendChannelMessage(RTSPService server, String rtspUrl) {
                // Sent as /video/rtsp/link with data {url: rtspUrl}, so Dart learns the address
                // only through this message and not through the call result.
                HashMap<String, Object> res = new HashMap<>();
                res.put("url", rtspUrl);
                sendNativeLiveMsg("/video/rtsp/link", sn, res);
            }

            @Override
            public void onStopPlay(RTSPService server, String rtspUrl) {

            }
        });
        try {
            // All five keys are required. If any is missing, start is skipped and the call is
            // answered with an error.
            int videoCodec = params.getInt("videoCodec");
            int audioCodec = params.getInt("audioCodec");
            int sampleRate = params.getInt("sampleRate");
            int bitWidth = params.getInt("bitWidth");
            int channel = params.getInt("channel");

            rtspService.start(videoCodec, audioCodec, sampleRate, bitWidth, channel);
            result.success(new HashMap<String, Object>() {{ put("code", 0); }});
        } catch (org.json.JSONException e) {
            result.error("PARAM_ERROR", "获取params字段失败", e.getMessage());
        }
    }



    /**
     * Breaks any pending connect, then force-closes a held session and sets the handle to -1, so a
     * second cleanup skips the close. Only a final teardown (isSystemDeinit true) also
     * deinitialises the SDK. Exceptions are logged, not rethrown.
     */
    void performP2PCleanup(boolean isSystemDeinit) {
        try {
            // 断开P2P连接
            int breakResult = PPCS_APIs.PPCS_Connect_Break();
            // Negative results go through checkSDKErrorCode like any other SDK write. During a
            // final teardown isExit is already set, so no reconnect follows.
            checkSDKErrorCode(breakResult);

            // 强制关闭会话
            if (deviceSession >= 0) {
                int closeResult = PPCS_APIs.PPCS_ForceClose(deviceSession);
                checkSDKErrorCode(closeResult);
                deviceSession = -1;
            }

            // 系统级反初始化
            if (isSystemDeinit) {
                P2PSDK.getInstance().deInitializeP2P();
            }

        } catch (Exception e) {
            android.util.Log.e(TAG, "P2P清理失败", e);
        }
    }

    // ================== 线程管理 ==================

    private void readCMDChannelData() {
        // A reader still running is left as is. Only a never-started thread is started, and a
        // finished one is replaced, because a Java thread can be started only once. Calling this
        // twice in a row therefore starts at most one command reader.
        synchronized (threadLock) {
            try {
                Thread cmdThread = getCmdThread();
                if (cmdThread.getState() == Thread.State.NEW) {
                    cmdThread.start();
                } else if (cmdThread.getState() == Thread.State.TERMINATED) {
                    // Assigned directly under threadLock, which the getter also takes, so the
                    // field and the started thread stay the same object.
                    recordCmdThread = new RecordCMDThread(this);
                    recordCmdThread.start();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "启动命令线程失败", e);
            }
        }
    }

    private void readNotifyChannelData() {
        synchronized (threadLock) {
            try {
                Thread notifyThread = getRecordNotifyThread();
                if (notifyThread.getState() == Thread.State.NEW) {
                    notifyThread.start();
                } else if (notifyThread.getState() == Thread.State.TERMINATED) {
                    recordNotifyThread = new RecordNotifyThread(this);
                    recordNotifyThread.start();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "启动通知线程失败", e);
            }
        }
    }

    /**
     * Asks the thread to stop by the method its type provides (cleanup for video), waits up to one
     * second, then runs clearAction. The field is cleared even if the thread is still alive after
     * the wait. An exception before clearAction skips it and only logs.
     */
    private void safeStopThread(Supplier<Thread> threadSupplier,
                               Runnable clearAction) {
        try {
            Thread thread = threadSupplier.get();
            if (thread != null) {
                // 调用线程的停止方法
                if (thread instanceof com.tortavo.lemon.socket.RecordNotifyThread) {
                    ((com.tortavo.lemon.socket.RecordNotifyThread) thread).requestStop();
                } else if (thread instanceof com.tortavo.lemon.socket.RecordCMDThread) {
                    ((com.tortavo.lemon.socket.RecordCMDThread) thread).requestStop();
                } else if (thread instanceof com.tortavo.lemon.socket.RecordAudioThread) {
                    ((com.tortavo.lemon.socket.RecordAudioThread) thread).requestStop();
                } else if (thread instanceof com.tortavo.lemon.socket.RecordVideoThread) {
                    ((com.tortavo.lemon.socket.RecordVideoThread) thread).cleanup();
                }

                // 等待线程结束
                try {
                    // The timeout caps a stop at about one second per thread; stopReadDevice can
                    // take a few seconds across all readers.
                    thread.join(1000); // 等待最多1秒
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller, possibly a cancelled connection
                    // task, still sees it.
                    Thread.currentThread().interrupt();
                }

                clearAction.run();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "停止线程时发生异常", e);
        }
    }

    // ================== 数据通信 ==================

    private void sendAudioData(byte[] params) {
        // Null audio from the Dart side is dropped silently; the call was already answered.
        if (params == null) {
            return;
        }

        // 构造音频数据包
        byte[] buffer = new P2PChannelData(3, params).toBytes();
        // A negative result can start a reconnect through checkSDKErrorCode.
        int result = PPCS_APIs.PPCS_Write(deviceSession, (byte) P2PUtil.CH_Audio_DATA, buffer, buffer.length);
        checkSDKErrorCode(result);
    }

    private void sendCMDData(JSONObject params, MethodChannel.Result callback) {
        String uri;
        try {
            // getString throws when uri is missing, which is answered with code 1 through success
            // rather than error, so Dart reads one JSON shape for all failures.
            uri = params.getString("uri");
            if (uri.isEmpty()) {
                callback.success("{\"code\":1,\"msg\":\"URI为空\"}");
                return;
            }
            // 将回调存储到命令线程的结果映射中
            getCmdThread().resultMap.put(uri, callback);
        } catch (JSONException e) {
            android.util.Log.e(TAG, "获取URI失败", e);
            callback.success("{\"code\":1,\"msg\":\"获取URI失败\"}");
            return;
        }

        try {
            // 构造命令数据包
            String jsonString = params.toString().replace("\\/", "/");
            // Android's org.json writes each / as \/. The replace above restores plain slashes, so
            // a uri such as /request/device/info goes out as written.
            byte[] buffer = new P2PChannelData(4, jsonString.getBytes()).toBytes();

            int result = PPCS_APIs.PPCS_Write(deviceSession, (byte) P2PUtil.CH_CMD_DATA, buffer, buffer.length);
            checkSDKErrorCode(result);

            // On a failed write the stored callback is removed and answered here, so it is never
            // answered twice. A write of zero or more bytes leaves the answer to the command
            // thread.
            if (result < 0) {
                getCmdThread().resultMap.remove(uri);
                callback.success("{\"code\":1,\"msg\":\"命令请求发送失败\"}");
            }

            P2PSDK.getP2PErrorMessage(result);

        } catch (Exception e) {
            android.util.Log.e(TAG, "发送命令数据失败", e);
            // uri is always set here, since the first try returns on every path that leaves it
            // unset.
            getCmdThread().resultMap.remove(uri);
            callback.success("{\"code\":1,\"msg\":\"发送命令失败\"}");
        }
    }

    // ================== 工具方法 ==================

    /**
     * 关闭线程池，快速退出
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        // Total wait is at most about three seconds: two after shutdown, which lets queued tasks
        // finish, and one more after shutdownNow interrupts them.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();

            try {
                // 最简等待：2秒关机，1秒确认
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    // 最后确认：关机失败只记录日志
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                        android.util.Log.e(TAG, name + "无法终止");
                    }
                }
            } catch (InterruptedException e) {
                // 中断时直接关闭
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * 状态检查工具方法
     */
    public boolean isConnectionValid() {
        // Any negative value counts as no session, including the -1 sentinel; 0 is a valid handle.
        if (deviceSession < 0) return false;

        // A non-negative handle still counts as invalid when checkSession returns null or throws.
        try {
            // 直接检查P2P会话状态
            return P2PSDK.getInstance().checkSession(deviceSession) != null;

        } catch (Exception e) {
            android.util.Log.e(TAG, "检查会话状态失败", e);
            return false;
        }
    }







    /**
     * 彻底停止设备相关操作（命令、通知、视频等）
     * P2P清理异步执行
     */
    public void stopReadDevice() {
        // Runs under threadLock so no reader thread can be created or started while the readers
        // are being torn down.
        synchronized (threadLock) {
            // 停止视频线程
            stopVideoThread();

            // 停止命令线程
            safeStopThread(new ConnectSupplier(this, 2), () -> recordCmdThread = null);

            // 停止通知线程
            safeStopThread(new LiveConnectSupplier(this, 1), new RecordAction(this, 1));

            // 重置连接状态
            connectCount.set(0);
            isConnecting.set(false);
            // Leaving live mode here means a later setLive(true) is treated as a change and
            // restarts the stream threads.
            isLive.set(false);

            // 非重连或已退出时需要系统级反初始化
            boolean isSystemDeinit = !isReconnecting.get() || isExit.get();

            // 异步执行P2P清理
            // A reconnect's cleanup runs on the connection thread, so it ends before the reconnect
            // queued after it starts; a final one runs on the cleanup thread.
            if (cleanupExecutor != null && !cleanupExecutor.isShutdown()) {
                // Decides who runs the session cleanup. During a reconnect (isReconnecting true,
                // isExit false) isSystemDeinit is false and the SDK stays initialised. A user stop
                // (isReconnecting false) or an exit gives true and a full deinit. If the cleanup
                // executor is shut down or rejects the task, the cleanup runs right here on the
                // calling thread.
                try {
                    (isSystemDeinit ? cleanupExecutor : connectionExecutor).submit(new RecordFlagTask(this, isSystemDeinit, 1));
                } catch (Exception e) {
                    performP2PCleanup(isSystemDeinit); // fallback
                }
            } else {
                performP2PCleanup(isSystemDeinit);
            }
        }
    }


    // ================== 视频控制 ==================

    private void startConnectDevice(boolean isServer) {
        // 检查退出标志
        if (isExit.get()) {
            // A connect queued before an exit does nothing once isExit is set.
            return;
        }

        // 尝试连接设备
        String initString = didModel.initString;
        // The LAN search setting is a shared flag of the activity, so every device instance uses
        // the same value.
        byte bEnableLanSearch = MainActivity.bEnableLanSearch;

        // 根据初始化结果选择连接方式
        deviceSession = isServer
            ? PPCS_APIs.PPCS_ConnectByServer(didModel.did, bEnableLanSearch, 0, initString)
            : PPCS_APIs.PPCS_Connect(didModel.did, bEnableLanSearch, 0);

        // The connect result is stored in deviceSession before any check, so a failed attempt
        // leaves a negative error code there.
        P2PSDK.getP2PErrorMessage(deviceSession);

        // 检查连接结果：设备离线
        if (deviceSession == -6) {
            // -6 means the device is offline. It is final for this sequence: no retry is queued
            // and the failed message is not sent.
            sendNativeLiveMsg("/device/connect/offline", sn);
            return;
        }

        // 重置重连标志
        isReconnecting.set(false);

        // 检查连接是否失败（负数表示失败）
        if (deviceSession < 0) {
            // 重连机制
            int maxRetries = didModel.repeat;
            // Trace with repeat 3: counts 0, 1 and 2 each queue a retry and reach 3. At 3 the
            // check fails and /device/connect/failed is sent, so the device gets four connect
            // calls in total. A retry is queued on the single connection thread, so it runs only
            // after this call returns.
            if (connectCount.get() < maxRetries) {
                connectCount.incrementAndGet();

                // 延迟重连
                connectionExecutor.submit(new RecordFlagTask(this, isServer, 0));
                return;
            } else {
                // 达到最大重试次数，通知连接失败
                sendNativeLiveMsg("/device/connect/failed", sn);
                return;
            }
        }

        // 检查会话有效性
        SessionModel sessionData = P2PSDK.getInstance().checkSession(deviceSession);

        // A non-negative handle that checkSession cannot resolve counts as a failed attempt and
        // uses the same retry budget.
        if (sessionData == null) {
            int maxRetries = didModel.repeat;
            if (connectCount.get() < maxRetries) {
                connectCount.incrementAndGet();

                // 延迟重连
                connectionExecutor.submit(new RecordFlagTask(this, isServer, 0));
                return;
            } else {
                sendNativeLiveMsg("/device/connect/failed", sn);
                return;
            }
        }

        sessionData.toString();
        // isConnecting set to true means a checked session exists. It stops checkSDKErrorCode from
        // triggering reconnects and makes onAppForeground check the session.
        isConnecting.set(true);

        // 启动通知和命令通道
        readNotifyChannelData();
        // Both readers start before the success message, so Dart requests sent after that message
        // can be answered.
        readCMDChannelData();

        // 发送连接成功通知
        sendNativeLiveMsg("/device/connect/success", sn);
    }

    /**
     * The 300 ms pause spaces out back-to-back connect attempts. An interrupt, for example from
     * cancel(true) or shutdownNow, abandons the attempt instead of connecting.
     */
    void delayedStartConnect(boolean isServer) {
        try {
            Thread.sleep(300L);
            startConnectDevice(isServer);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            android.util.Log.e(TAG, "连接被中断", e);
        }
    }

    void runReconnect() {
        try {
            // Always connects through the server path, whatever mode the first connect used.
            startConnectDevice(true);
        } catch (Exception e) {
            android.util.Log.e(TAG, "重连过程中发生异常", e);
            isReconnecting.set(false);
            isConnecting.set(false);
            sendNativeLiveMsg("/device/reconnect/error", sn, "重连异常: " + e.getMessage());
        } finally {
            // Cleared in every case, including when startConnectDevice only queued a retry, so a
            // later error code can start a fresh reconnect.
            isReconnecting.set(false);
        }
    }

    /**
     * Unlike getCmdThread, this returns the field as it is, possibly null, and creates nothing.
     */
    Thread cmdThreadOf() {
        return recordCmdThread;
    }

    Thread notifyThreadOf() {
        return recordNotifyThread;
    }

    /**
     * Clears only the field; the thread itself is not stopped here.
     */
    void clearNotifyThread() {
        recordNotifyThread = null;
    }

    /**
     * The getters create threads when their fields are null, so after stopVideoThread a fresh
     * video and audio thread pair is built and started.
     */
    private void startVideoThread() {
        try {
            if (!getVideoThread().isAlive()) {
                getVideoThread().start();
            }
            if (!getAudioThread().isAlive()) {
                getAudioThread().start();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "启动视频线程失败", e);
            e.fillInStackTrace();
        }
    }

    /**
     * Not synchronized on threadLock, unlike the getters. The video thread gets cleanup without a
     * join, while the audio thread is asked to stop and joined for up to one second before its
     * field is cleared.
     */
    private void stopVideoThread() {
        if (recordVideoThread != null) {
            recordVideoThread.cleanup();
            recordVideoThread = null;
        }
        if (recordAudioThread != null) {
            recordAudioThread.requestStop();
            try {
                recordAudioThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordAudioThread = null;
        }
    }

    public RecordAudioThread getAudioThread() {
        synchronized (threadLock) {
            if (recordAudioThread == null) {
                recordAudioThread = new RecordAudioThread(this);
            }
            return recordAudioThread;
        }
    }

    public RecordCMDThread getCmdThread() {
        synchronized (threadLock) {
            if (recordCmdThread == null) {
                recordCmdThread = new RecordCMDThread(this);
            }
            return recordCmdThread;
        }
    }

    public RecordNotifyThread getRecordNotifyThread() {
        synchronized (threadLock) {
            if (recordNotifyThread == null) {
                recordNotifyThread = new RecordNotifyThread(this);
            }
            return recordNotifyThread;
        }
    }

    public RecordVideoThread getVideoThread() {
        synchronized (threadLock) {
            if (recordVideoThread == null) {
                recordVideoThread = new RecordVideoThread(this);
            }
            return recordVideoThread;
        }
    }

    /**
     * 检查SDK错误码并在必要时重连
     */
    public void checkSDKErrorCode(int result) {
        // Zero and positive results are byte counts or handles, not errors, and are ignored.
        if (result >= 0) return;

        boolean shouldReconnect = false;
        // Only these four codes are treated as a lost link; any other negative code is ignored
        // here.
        switch (result) {
            case -19:
            case -14:
            case -13:
            case -12:
                shouldReconnect = true;
                break;
        }

        // Reconnects only while not exiting and while isConnecting is false. reconnectDevice
        // repeats its own guards against exit and a reconnect already running.
        if (shouldReconnect && !isExit.get() && !isConnecting.get()) {
            reconnectDevice();
        }
    }

    /**
     * P2P系统完全清理
     */
    public void cleanup() {
        // Taken under connectionLock, so cleanup waits for a connect attempt in progress and
        // cannot overlap reconnectDevice.
        synchronized (connectionLock) {
            isExit.set(true);
            isConnecting.set(false);

            // 取消连接任务
            if (connectionTask != null && !connectionTask.isDone()) {
                // cancel(true) interrupts the task if it is running, which makes a sleeping
                // delayedStartConnect give up.
                connectionTask.cancel(true);
            }

            // 停止RTSP服务
            if (rtspService != null) {
                rtspService.stop();
            }

            // isExit is already true here, so stopReadDevice treats this as final and queues a
            // full SDK deinit on the cleanup thread. The executors are shut down only afterwards,
            // and shutdown still runs already queued tasks.
            stopReadDevice();



            if (videoChannel != null) {
                try {
                    // Removing the handler first means no Dart call can reach this instance once
                    // its executors are closing.
                    videoChannel.setMethodCallHandler(null);
                } catch (Exception e) {
                    // Ignore
                }
                videoChannel = null;
            }

            // 关闭线程池
            shutdownExecutor(connectionExecutor, "连接线程池");
            shutdownExecutor(cleanupExecutor, "清理线程池");
        }
    }

    // ================== 公共方法 ==================

    /**
     * 应用回到前台 - 检查连接状态
     */
    public void onAppForeground() {
        // A connection that was marked established but whose session is now gone is reconnected.
        // If no connect ever succeeded, nothing happens.
        if (isConnecting.get() && !isConnectionValid()) {
            reconnectDevice();
            return;
        }
        // Restarting is idempotent for readers that are still alive: readers left running are not
        // started again, and only missing or finished ones are started or replaced.
        if (isConnectionValid()) {
            // P2P连接有效，重新启动通知和命令线程
            readNotifyChannelData();
            readCMDChannelData();

            // 重新启动视频线程
            startVideoThread();

        }
    }

    public void reconnectDevice() {
        // Checked once without the lock to return quickly, and again inside the lock because
        // another thread may have started a reconnect or an exit in between.
        if (isReconnecting.get() || isExit.get()) return;

        synchronized (connectionLock) {
            if (isReconnecting.get() || isExit.get()) return;

            // 检查重连次数限制
            if (connectCount.get() >= MAX_RECONNECT_ATTEMPTS) {
                // connectCount is compared with the five-attempt ceiling before any teardown, so a
                // refused reconnect leaves the current threads and session as they are.
                sendNativeLiveMsg("/device/reconnect/max_attempts_reached", sn);
                // 不设置 isConnecting 为 true，因为重连彻底失败
                isConnecting.set(false);
                return;
            }

            // Must be set before stopReadDevice, so that stopReadDevice sees a reconnect in
            // progress and keeps the SDK initialised instead of deinitialising it.
            isReconnecting.set(true);

            try {

                // 停止通知、命令等线程，P2P清理异步执行
                stopReadDevice();

                // 清空连接计数，重新开始 - 要在 stopReadDevice 之后
                connectCount.set(0);

                // 重置连接状态
                isConnecting.set(false);

                // 取消之前的连接任务
                if (connectionTask != null && !connectionTask.isDone() && !connectionTask.isCancelled()) {
                    // A queued or running connect from an earlier sequence is cancelled so it
                    // cannot race the reconnect queued next on the same single thread.
                    connectionTask.cancel(true);
                }

                // 提交重连任务
                connectionTask = connectionExecutor.submit(new RecordAction(this, 0));

                // 通知开始重连
                sendNativeLiveMsg("/device/reconnect/start", sn);

            } catch (Exception e) {
                android.util.Log.e(TAG, "重连准备过程中发生异常", e);
                isReconnecting.set(false);
                isConnecting.set(false);
                sendNativeLiveMsg("/device/reconnect/error", sn, "重连准备异常: " + e.getMessage());
            }
        }
    }

    /**
     * 设置视频帧回调，视频线程把每一帧交给它
     */
    public void addRecordVideoCallback(RecordCallback callback) {
        // volatile on the field makes a callback set from the caller's thread visible to the video
        // thread without locking.
        this.recordCallback = callback;
    }

    /**
     * 录像播放器回调接口
     */
    public interface RecordCallback {
        /**
         * Called on the video thread with each frame; codec is 1 for H.264 and 0 for H.265.
         */
        void onRecordVideoData(byte[] data, int length, int codec);

        void changeRecordStreamType();

        void pauseRecordPlayer();

        void onRecordVideoSizeUpdate(int width, int height);

        void onRecordVideoSnapImage(String path, P2PLiveConnect.SnapImageCallback snapImageCallback);

        void clearRecordVideoCache();
    }

    public void sendNativeLiveMsg(String cmd, String sn) {
        // Sends an empty map as data when no payload is given.
        sendNativeLiveMsg(cmd, sn, new HashMap<>());
    }

    public void sendNativeLiveMsg(String cmd, String sn, Object param) {
        // Messages are dropped once the instance is exiting or the channel has been released by
        // cleanup.
        if (isExit.get() || videoChannel == null) {
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("sn", sn);
        // For example, a success message in record mode carries {sn, type: 0, data: {}}.
        params.put("type", isLive.get() ? 1 : 0);
        params.put("data", param);

        // Flutter requires invokeMethod on the platform main thread, so messages raised on
        // connection or reader threads are posted there.
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(() -> {
            // Checked again on the main thread because cleanup may run between posting and
            // delivery, clearing the channel or setting isExit.
            if (videoChannel != null && !isExit.get()) {
                try {
                    videoChannel.invokeMethod(cmd, params);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "发送本地消息失败: " + cmd, e);
                }
            }
        });
    }

    /**
     * 设置直播模式
     */
    public void setLive(boolean live) {
        // Asking for the mode already in use sends only the loading message and keeps the current
        // threads and stream.
        if (isLive.get() == live) {
            sendNativeLiveMsg("/device/video/loading/start", sn);
            return;
        }

        // 停止当前视频线程
        stopVideoThread();

        // 更新状态
        isLive.set(live);

        // 重新启动视频线程
        startVideoThread();
    }
}
