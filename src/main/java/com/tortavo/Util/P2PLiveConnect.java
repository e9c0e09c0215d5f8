/*
 * Bridges one device, identified by sn, between a P2P SDK session and a Flutter MethodChannel
 * named from that sn. Flutter calls arrive in handleChannelCall. A connect call queues
 * connectDeviceWithInfo on a one-thread executor, which initializes the SDK and calls
 * startConnectDevice; that method opens the session, retries on failure and, on success, starts
 * the notify, command and picture reader threads. Outgoing audio, video, command and picture
 * payloads are wrapped in P2PChannelData and written to deviceSession, and negative results can
 * start reconnectDevice. Events go back to Flutter through sendNativeLiveMsg on the main looper
 * until isExit is set; connectionLock orders connect, reconnect and cleanup, and threadLock guards
 * the thread fields.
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
import com.tortavo.lemon.socket.LiveAudioThread;
import com.tortavo.lemon.socket.LiveCMDThread;
import com.tortavo.lemon.socket.LiveNotifyThread;
import com.tortavo.lemon.socket.LiveVideoThread;
import com.tortavo.lemon.socket.PictureThread;
import com.zlmediakit.RTSPService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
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
 * P2P 直播连接管理类
 * 用于管理设备的直播连接，支持连接、断开、重连等功能
 */
public class P2PLiveConnect {

    // 常量定义
    private static final String TAG = "P2PLiveConnect";

    // 设备相关字段
    public String sn;                           // 设备序列号
    /**
     * Sent to Flutter as "type" 1 or 0 with every event; it starts true, changes through setLive,
     * and stopReadDevice clears it on a real exit.
     */
    public boolean isLive;                      // 是否处于直播状态
    /**
     * Set to null by cleanup, so both message paths check it for null before use.
     */
    public MethodChannel videoChannel;          // Flutter方法通道，用于与Flutter端通信
    /**
     * Replaced by each createRTSPServer call and stopped by cleanup.
     */
    public RTSPService rtspService;             // RTSP服务，用于视频流播放
    
    // 连接状态标志（使用AtomicBoolean确保线程安全）
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);   // 是否正在连接
    /**
     * Set by reconnectDevice before it calls stopReadDevice, which reads this flag to tell a
     * reconnect from a real exit. It is cleared once startConnectDevice gets a result other than
     * -6, in runReconnect's finally, and when reconnect setup throws.
     */
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false); // 是否正在重连
    /**
     * Written only by the paused and resumed channel calls and exposed through isPausing().
     */
    private final AtomicBoolean isPausing = new AtomicBoolean(false);      // 是否暂停
    /**
     * Once set, events are dropped, startConnectDevice and reconnectDevice return at once, and
     * invokeVideoChannel skips the call. Only connectDeviceWithInfo sets it back to false.
     */
    private final AtomicBoolean isExit = new AtomicBoolean(false);         // 是否退出
    private final AtomicBoolean isForceExit = new AtomicBoolean(false);   // 是否强制退出

    // 线程锁对象
    private final Object connectionLock = new Object();  // 连接操作锁对象
    /**
     * Guards the five reader-thread fields. Java monitors are reentrant, so methods that hold it
     * can still call the getters, which lock it again.
     */
    private final Object threadLock = new Object();      // 线程操作锁对象

    // 连接相关字段
    private final AtomicInteger connectCount = new AtomicInteger(0); // 连接尝试次数
    /**
     * After a failed attempt this holds the SDK's negative return code, not -1. That is why the
     * close paths test for >= 0 instead of != -1.
     */
    public volatile int deviceSession = -1;      // P2P 会话ID，初始值为-1表示未连接
    /**
     * Read by every connect attempt for the did, the init string and the retry limit, so
     * connectDeviceWithInfo must have run before startConnectDevice.
     */
    private DIDModel didModel;     // 设备DID（Device Identifier）模型，包含设备的唯一标识和连接参数
     
    // 线程池（使用final确保线程池不被重新赋值）
    private final ExecutorService connectionExecutor;    // 连接任务线程池（单线程，确保连接操作顺序执行）
    /**
     * Runs the asynchronous SDK close queued by stopReadDevice, separate from the connection
     * executor.
     */
    private final ExecutorService cleanupExecutor;       // 清理任务线程池（单线程，确保清理操作顺序执行）
    /**
     * The latest future from a connect or reconnect submit. reconnectDevice and cleanup cancel it
     * with interruption, which also cuts short the 300 ms retry sleeps.
     */
    private Future<?> connectionTask;  

    // 各种数据处理线程
    private LiveVideoThread liveVideoThread;    // 视频数据处理线程
    /**
     * Each reader thread is created lazily by its getter under threadLock. A reader that has
     * terminated is replaced by a new instance when it is next started.
     */
    private LiveCMDThread liveCmdThread;        // 命令数据处理线程
    private LiveNotifyThread liveNotifyThread;  // 通知数据处理线程
    private PictureThread pictureThread;        // 图片数据处理线程
    private LiveAudioThread liveAudioThread;    // 音频数据处理线程
    /**
     * Created on the first talk-start request with that request's sample rate and bit width, then
     * reused. Later talk requests with other rates do not rebuild it. Released and set to null
     * only on a real exit.
     */
    AudioRecorderWithEchoCancellation audioRecorder;
    // 视频帧回调（播放器视图）
    public volatile LiveCallback liveCallback;
    // 硬件编码器
    private final H264Encoder h264Encoder;
 

    /**
     * 构造函数，初始化P2P直播连接对象
     * 
     * @param messager Flutter消息通道
     * @param sn        设备序列号
     */
    public P2PLiveConnect(BinaryMessenger messager, String sn) {  
        // isLive starts true, so events sent before any switch call report type 1.
        this.sn = sn;
        this.isLive = true;
        // The channel name includes sn, so each device instance gets its own channel and handler.
        this.videoChannel = new MethodChannel(messager,
                "/video/live/channel/" + sn);

        // 连接线程池（守护线程）
        this.connectionExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(sn, 0));

        // 清理线程池（守护线程）
        this.cleanupExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "P2PLive-Cleanup-" + sn);
            t.setDaemon(true);
            return t;
        });
        // From here on, every Flutter call on this channel is routed to handleChannelCall.
        addSocketChannelHandler();
        h264Encoder = new H264Encoder();

    }

    /**
     * 连接设备，使用传入的连接信息
     * 
     * @param connectInfo 连接信息JSON对象
     */
    private void connectDeviceWithInfo(JSONObject connectInfo) {
        String JsonString = connectInfo.toString();
        // reconnectDevice and cleanup take the same lock, so neither can run in the middle of this
        // setup.
        synchronized (connectionLock) {
            // Clearing the exit flag lets events and startConnectDevice run again for this new
            // connect.
            isExit.set(false);
            PPCS_APIs.PPCS_GetAPIInformation();
            // Each instance keeps the model of its own latest connect, which its retries and
            // reconnects use.
            didModel = new DIDModel(connectInfo);
            // With connectCount reset to 0, failures raise it to 1, 2 and then 3. At 3 the check 3
            // < 3 fails and "/device/connect/failed" is sent, so one call gets up to four
            // attempts.
            didModel.repeat = 3; // 最大重试次数
            didModel.delaySec = 3; // 设置重连延迟时间

            // 发送连接开始消息
            sendNativeLiveMsg("/device/connect/start", sn); 

            // 调用 sdk 的 init
            String initString = didModel.initString;
            // The init result and the SDK's timeout flag decide below which connect call is used.
            int initResult = P2PSDK.getInstance().initializeP2P(initString);
            String msg = P2PSDK.getInstance().mLastResultString;
            boolean bNetDetect = P2PSDK.AVAILABLE_0x7X_Timeout;

            // 根据初始化结果判断是否启用网络检测
            boolean isInited = false;
            // -2 selects the server path. 0 selects it only if AVAILABLE_0x7X_Timeout is set. Any
            // other result leaves isInited false, so the code uses plain PPCS_Connect and passes
            // null to networkDetect.
            if (initResult == -2) {
                isInited = true;
            } else if (initResult == 0) {
                isInited = bNetDetect;
            }
 
            // 如果需要网络检测，则进行网络检测
            P2PSDK.getInstance().networkDetect(isInited ? initString : null);

            // Both resets happen before the first attempt, so the retry count starts at zero and
            // no earlier session id is reused.
            connectCount.set(0); // 重置连接计数
            deviceSession = -1; // 重置设备会话ID
            startConnectDevice(isInited);
        }
    }

    /**
     * 创建 RTSP 服务器
     * 
     * @param connectInfo 连接信息JSON对象
     * @return false when a codec value is missing and the service was not started
     */
    private boolean createRTSPServer(JSONObject connectInfo) {
        // A service from an earlier call is stopped before it is replaced.
        if (rtspService != null) {
            // Stopping first keeps two services for the same sn from running at once.
            rtspService.stop();
        }
        rtspService = new RTSPService(sn, true);
        rtspService.setDelegate(new RTSPService.Delegate() {
            @Override
            public void onSendChannelMessage(RTSPService service, String url) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("url", url);
                // The delegate passes the RTSP URL to Flutter as "/video/rtsp/link" with data
                // {"url": url}.
                sendNativeLiveMsg("/video/rtsp/link", sn, map);

            }

            @Override
            public void onStateChanged(RTSPService service, RTSPService.State state) {
                Objects.toString(state);
            }

            @Override
            public void onStartPlay(RTSPService service, String sn) {
            }

            @Override
            public void onStopPlay(RTSPService service, String sn) {
            }

            @Override
            public void onError(RTSPService service, RTSPService.ErrorCode errorCode, String sn) {
                errorCode.getValue();
            }
        });
        try {
            // All five keys are required. getInt also accepts numeric strings, but a missing or
            // non-numeric key throws before start, leaving the new service created but not
            // started.
            int videoCodec = connectInfo.getInt("videoCodec");
            int audioCodec = connectInfo.getInt("audioCodec");
            int sampleRate = connectInfo.getInt("sampleRate");
            int bitWidth = connectInfo.getInt("bitWidth");
            int channel = connectInfo.getInt("channel");
            rtspService.start(videoCodec, audioCodec, sampleRate, bitWidth, channel);
            return true;
        } catch (JSONException e) {
            e.getLocalizedMessage();
            return false;
        }
    }

    /**
     * 创建连接线程
     * 
     * @param sn       设备序列号
     * @param runnable 线程执行的任务
     * @return 创建的线程
     */
    static Thread createConnectionThread(String sn, Runnable runnable) {
        // The thread is a daemon and is named after the device sn so it can be found in thread
        // dumps.
        Thread t = new Thread(runnable, "P2PLive-Connection-" + sn);
        t.setDaemon(true);
        return t;
    }

    /**
     * 重连设备（在后台线程中执行）
     */
    void runReconnect() {
        try {
            // Always uses the server connect path, whatever path the first connect chose.
            startConnectDevice(true);
        } catch (Exception e) {
            Log.e(TAG, "重连过程中发生异常", e);
            isReconnecting.set(false);
            sendNativeLiveMsg("/device/reconnect/error", sn, "重连异常: " + e.getMessage());
        } finally {
            // The finally clears the flag whether the attempt returns or throws, so a later
            // reconnectDevice is not blocked.
            isReconnecting.set(false);
        }
    }

    /**
     * 安全地调用videoChannel的方法，避免空指针异常
     * 
     * @param method 方法名
     * @param data   传递的数据
     */
    private void invokeVideoChannel(String method, Map<String, Object> data) {
        // Checked again here because this runs later on the main thread, and cleanup may have set
        // isExit or nulled the channel after the message was posted.
        if (videoChannel == null || isExit.get()) {
            return;
        }

        try {
            // No result callback is passed, so Flutter's reply to the event is not read.
            videoChannel.invokeMethod(method, data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke method: " + method, e);
        }
    }

    /**
     * 延迟重试连接
     */
    void retryConnectDelayed(boolean isInited) {
        try {
            // An interrupt during the pause, such as a cancel(true) or shutdownNow, skips the
            // attempt and restores the thread's interrupt flag.
            Thread.sleep(300);
            startConnectDevice(isInited);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "连接被中断", e);
        }
    }

    /**
     * 再次重试连接
     */
    private void retryConnectDelayedAlt(boolean isInited) {
        try {
            // Same pause-and-retry as retryConnectDelayed. startConnectDevice uses it when the
            // session check returns null.
            Thread.sleep(300);
            startConnectDevice(isInited);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "连接被中断", e);
        }
    }

 
    void clearPictureThread() {
        // Drops the reference without stopping the thread, so the next getPictureThread creates a
        // new one.
        pictureThread = null;
    }
 
    /**
     * 关闭P2P会话连接并清理资源
     * 
     * @param bDeInit 是否反初始化P2P SDK
     */
    void closeP2PSession(boolean bDeInit) {
        try {
            // Negative results go through checkSDKErrorCode. During a reconnect or after exit, its
            // reconnectDevice call returns at once because isReconnecting or isExit is set.
            checkSDKErrorCode(PPCS_APIs.PPCS_Connect_Break());

            // Only non-negative ids, 0 included, are treated as open sessions. -1 and negative SDK
            // error codes are never passed to ForceClose. The id is reset to -1 so that a later
            // stop does not close it twice.
            if (deviceSession >= 0) {
                checkSDKErrorCode(PPCS_APIs.PPCS_ForceClose(deviceSession));
                deviceSession = -1;
            }

            if (bDeInit) {
                // Deinitializes the object returned by P2PSDK.getInstance(), not only this
                // device's session.
                P2PSDK.getInstance().deInitializeP2P();
            }
        } catch (Exception e) {
            Log.e(TAG, "P2P清理失败", e);
        }
    }


 

    private Thread currentNotifyThread() {
        // Returns the field without creating a thread, unlike getNotifyThread, so a stop does not
        // build a thread only to stop it.
        return liveNotifyThread;
    }

    private void clearNotifyThread() {
        // Passed to safeStopThread as its cleanup step after the stop request and join.
        liveNotifyThread = null;
    }

  
    Thread currentCmdThread() {

        // Same non-creating read as currentNotifyThread, for the command thread.
        return liveCmdThread;
    }

    private void clearCmdThread() {
        liveCmdThread = null;
    }

   
    Thread currentPictureThread() {
        // Same non-creating read, for the picture thread.
        return pictureThread;
    }


    /**
     * 在指定线程中执行P2P清理操作
     */
    private void performP2PCleanup(boolean bDeInit) {
        // Same close sequence as closeP2PSession. stopReadDevice calls it directly when the
        // cleanup executor is unavailable or refuses the task.
        try {
            checkSDKErrorCode(PPCS_APIs.PPCS_Connect_Break());
            if (deviceSession >= 0) {
                checkSDKErrorCode(PPCS_APIs.PPCS_ForceClose(deviceSession));
                deviceSession = -1;
            }

            if (bDeInit) {
                P2PSDK.getInstance().deInitializeP2P();
            }
        } catch (Exception e) {
            Log.e(TAG, "P2P清理失败", e);
        }
    }

    /**
     * 请求设备图片数据通道处理
     */
    private void pictureChannelData() {
        // A thread in any state other than NEW or TERMINATED is left running, so repeated connects
        // do not start a second picture reader.
        synchronized (threadLock) {
            try {
                Thread pictureThread = getPictureThread();
                if (pictureThread.getState() == Thread.State.NEW) {
                    pictureThread.start();
                } else if (pictureThread.getState() == Thread.State.TERMINATED) {
                    // A thread that has ended cannot be started again, so a new instance replaces
                    // the field.
                    this.pictureThread = new PictureThread(this);
                    this.pictureThread.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "启动图片线程失败", e);
            }
        }
    }

    /**
     * 处理音频数据
     * 
     * @param data 音频数据字节数组
     */
    private void processAudioData(byte[] data) {
        // Each captured chunk from the echo-cancelling recorder goes to Flutter as the event's
        // "data", not to the device.
        sendNativeLiveMsg("/device/recording/data", this.sn, data);
    };

    /**
     * 命令数据通道处理
     */
    private void readCMDChannelData() {
        // Same start-or-replace rule as the picture thread, for the command reader.
        synchronized (threadLock) {
            try {
                Thread cmdThread = getCmdThread();
                if (cmdThread.getState() == Thread.State.NEW) {
                    cmdThread.start();
                } else if (cmdThread.getState() == Thread.State.TERMINATED) {
                    this.liveCmdThread = new LiveCMDThread(this);
                    this.liveCmdThread.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "启动命令线程失败", e);
            }
        }
    };

    /**
     * 通知数据通道处理
     */
    private void readNotifyData() {
        // Same start-or-replace rule, for the notify reader.
        synchronized (threadLock) {
            try {
                Thread notifyThread = getNotifyThread();
                if (notifyThread.getState() == Thread.State.NEW) {
                    notifyThread.start();
                } else if (notifyThread.getState() == Thread.State.TERMINATED) {
                    this.liveNotifyThread = new LiveNotifyThread(this);
                    this.liveNotifyThread.start();
                }
            } catch (Exception e) {
                Log.e(TAG, "启动通知线程失败", e);
            }
        }
    };

    /**
     * 安全停止线程
     */
    private void safeStopThread(Supplier<Thread> threadSupplier, Runnable cleanup) {
        try {
            // A null thread skips both the stop and the cleanup step.
            Thread thread = threadSupplier.get();
            if (thread != null) {
                // 尝试各种线程类型的停止方法
                if (thread instanceof LiveNotifyThread) {
                    ((LiveNotifyThread) thread).requestStop();
                } else if (thread instanceof LiveCMDThread) {
                    ((LiveCMDThread) thread).requestStop();
                } else if (thread instanceof PictureThread) {
                    ((PictureThread) thread).requestStop();
                } else if (thread instanceof LiveAudioThread) {
                    ((LiveAudioThread) thread).requestStop();
                }

                // 等待最多1秒，如果不完成就放弃
                try {
                    // The cleanup step runs after this bounded wait even if the thread is still
                    // alive, so the field can be dropped while the old thread finishes.
                    thread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                cleanup.run();
            }
        } catch (Exception e) {
            Log.e(TAG, "停止线程时发生异常", e);
        }
    }

    /**
     * 发送音频数据到设备
     * 
     * @param data 音频数据字节数组
     */
    private void sendAudioData(byte[] data) {
        // Audio is written only while isConnecting is true. Before a connect succeeds, or after
        // stopReadDevice, chunks are dropped without notice.
        if (data == null || !isConnecting.get()) {
            return;
        }

        // The packet type codes used in this class are 0 and 1 for video frames, 3 for audio and 4
        // for JSON requests.
        byte[] packet = new P2PChannelData(3, data).toBytes();
        int result = PPCS_APIs.PPCS_Write(deviceSession, (byte) P2PUtil.CH_Audio_DATA, packet, packet.length);

        // A failed write with one of the codes in checkSDKErrorCode starts a reconnect from the
        // thread that made this call.
        checkSDKErrorCode(result);

        // 错误信息
        String errorMsg_write_audio = P2PSDK.getP2PErrorMessage(result);
    }

    /**
     * 发送命令数据到设备
     * 
     * @param jsonObject 包含命令数据的JSON对象
     * @param result     方法调用结果回调
     */
    private void sendCMDData(JSONObject jsonObject, MethodChannel.Result result) {
        String uri;
        try {
            // A missing "uri" throws JSONException, which is rethrown unchecked out of the channel
            // handler. An empty uri is answered at once with code 1.
            uri = jsonObject.getString("uri");
            if (uri.isEmpty()) {
                result.success("{\"code\":1,\"msg\":\"命令请求发送失败\"}");
                return;
            }

            // 获取命令线程并添加结果回调
            LiveCMDThread cmdThread = getCmdThread();
            // The pending Flutter result is stored under the request's uri so it can be removed by
            // uri if the write fails.
            cmdThread.resultMap.put(uri, result);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // 构建数据包并发送
        String jsonString = jsonObject.toString().replace("\\/", "/");
        byte[] packet = new P2PChannelData(4,
                jsonString.getBytes()).toBytes();
        int writeResult = PPCS_APIs.PPCS_Write(deviceSession,
                (byte) P2PUtil.CH_CMD_DATA, packet, packet.length);

        // 检查发送结果和错误码
        checkSDKErrorCode(writeResult);

        // On success the result stays pending and is not answered here. On failure the stored
        // entry is removed before the error reply, so the same result is answered only from this
        // path.
        if (writeResult < 0) {
            // 发送失败，移除回调并返回错误结果
            LiveCMDThread cmdThread = getCmdThread();
            cmdThread.resultMap.remove(uri);

            result.success("{\"code\":1,\"msg\":\"命令请求发送失败\"}");
        }

        // 错误信息
        String errorMsg_write_cmd = P2PSDK.getP2PErrorMessage(writeResult);
    }

    /**
     * 发送图片数据请求到设备
     * 
     * @param jsonObject 包含图片请求数据的JSON对象
     * @param result     方法调用结果回调
     */
    private void sendPictureData(JSONObject jsonObject, MethodChannel.Result result) {
        // 获取图片线程并添加结果回调
        PictureThread pictureThread = getPictureThread();
        // The result is queued before the write, so a reply from the device cannot arrive before
        // its result is registered.
        pictureThread.addResult(result);

        // 构建数据包并发送
        String jsonString = jsonObject.toString().replace("\\/", "/");
        byte[] packet = new P2PChannelData(4,
                jsonString.getBytes()).toBytes();
        int writeResult = PPCS_APIs.PPCS_Write(deviceSession,
                (byte) P2PUtil.CH_Picture_DATA, packet, packet.length);

        // 检查发送结果和错误码
        checkSDKErrorCode(writeResult);

        // A failed write removes the same result object and answers it with code 1.
        if (writeResult < 0) {
            // 发送失败，移除回调并返回错误结果
            getPictureThread().removeResult(result);

            result.success("{\"code\":1,\"msg\":\"图片请求发送失败\"}");
        }

        // 错误信息
        String errorMsg_write_cmd = P2PSDK.getP2PErrorMessage(writeResult);
    }

    /**
     * 安全关闭执行器
     * 
     * @param executor 要关闭的执行器
     * @param name     执行器名称（用于日志）
     */
    private void shutdownExecutor(ExecutorService executor, String name) {
        if (executor == null || executor.isShutdown()) {
            return;
        }

        // Worst case, the caller blocks about three seconds: two seconds for a normal finish, then
        // shutdownNow interrupts running tasks and waits one more second.
        executor.shutdown(); // 禁止新任务提交
        try {
            // 等待任务终止，设置超时时间
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                // 超时则尝试强制终止
                executor.shutdownNow();

                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    Log.e(TAG, name + "无法终止");
                }
            }
        } catch (InterruptedException e) {
            // 处理中断异常
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 启动设备连接
     * 支持P2P云连接和服务器连接两种方式
     * @param isInited 是否已通过服务器初始化，true使用服务器连接，false直接P2P连接
     */
    private void startConnectDevice(boolean isInited) {
        // Stops queued retries and reconnects once disconnect or cleanup has set isExit.
        if (isExit.get()) {
            return;
        }

        String initString = didModel.initString;
        byte bEnableLanSearch = MainActivity.bEnableLanSearch;

        // The server path passes the init string along with the did. Both paths pass the
        // LAN-search setting held in MainActivity.
        if (isInited) {
            // 使用服务器连接模式
            this.deviceSession = PPCS_APIs.PPCS_ConnectByServer(
                    didModel.did, bEnableLanSearch, 0, initString);
        } else {
            // 直接P2P连接模式
            this.deviceSession = PPCS_APIs.PPCS_Connect(didModel.did, bEnableLanSearch, 0);
        }

        // 解析连接错误信息
        String errorMsg_write = P2PSDK.getP2PErrorMessage(this.deviceSession);
        String did = didModel.did;

        // 设备离线处理
        if (this.deviceSession == -6) {
            sendNativeLiveMsg("/device/connect/offline", sn);
            return;
        }

        // 重置重连状态
        isReconnecting.set(false);
        
        // 处理连接失败情况
        if (this.deviceSession < 0) {
            // A failed connect and a failed session check raise the same counter. For example, two
            // connect failures and one session-check failure use up the limit of 3 together.
            if (connectCount.get() < didModel.repeat) {
                connectCount.incrementAndGet();
                // The retry is queued on the single connection thread and runs after this attempt
                // returns.
                connectionExecutor.submit(new LiveConnectFlagTask(this, isInited, 0));
            } else {
                sendNativeLiveMsg("/device/connect/failed", sn);
            }
            return;
        }

        // 获取会话信息
        SessionModel sessionModel = P2PSDK.getInstance().checkSession(deviceSession);

        // 处理会话检测失败
        if (sessionModel == null) {
            if (connectCount.get() < didModel.repeat) {
                connectCount.incrementAndGet();
                connectionExecutor.submit(() -> retryConnectDelayedAlt(isInited));
            } else {
                sendNativeLiveMsg("/device/connect/failed", sn);
            }
            return;
        }

        // 连接成功，输出会话信息
        sessionModel.toString();
        // Set before the readers start, so the audio and video write paths accept data from this
        // point on.
        isConnecting.set(true);
        
        // 启动各种数据读取通道
        readNotifyData();       // 通知通道
        readCMDChannelData();   // 命令通道
        pictureChannelData();   // 图片通道

        // Sent only after the readers have been started.
        sendNativeLiveMsg("/device/connect/success", sn);
    }


    /**
     * 设置直播状态
     *
     * @param isLive 是否直播状态
     */
    public void setLive(boolean isLive) {
        if (this.isLive == isLive) {
            return;
        }

        // Read by sendNativeLiveMsg for the "type" field of every later event.
        this.isLive = isLive;
    }

    /**
     * 设置暂停状态
     * 
     * @param isPausing 是否暂停
     */
    public void setPausing(boolean isPausing) {
        // Only the flag changes. No thread is stopped or started here.
        this.isPausing.set(isPausing);
    }

    /**
     * 停止设备读取并清理资源
     */
    public void stopReadDevice() {
        // 使用线程锁确保对各数据线程的线程安全访问
        synchronized (threadLock) {
            // 停止视频和音频线程
            stopVideoThread();

            // 安全停止各种线程
            safeStopThread(() -> currentNotifyThread(), () -> clearNotifyThread());
            // Like the notify stop, each of these requests a stop where the thread type supports
            // it, waits up to one second and then runs its cleanup step.
            safeStopThread(new ConnectSupplier(this, 0), () -> clearCmdThread());
            safeStopThread(new LiveConnectSupplier(this, 0), new LiveConnectAction(this, 1));

            // 清理连接和状态
            connectCount.set(0);
            // From here on, sendAudioData and sendVideoData return early.
            this.isConnecting.set(false);

            // 检查是否为真正的退出
            boolean isRealExit = !(isReconnecting.get() && !isExit.get());

            // 真正退出时释放编码器和录音器
            if (isRealExit) {
                // isRealExit is false only while a reconnect runs and exit is not set. A reconnect
                // keeps the encoder, the recorder and isLive. A disconnect, or cleanup, which sets
                // isExit first, releases them.
                h264Encoder.release();
                this.isLive = false;

                if (audioRecorder != null) {
                    audioRecorder.release();
                    audioRecorder = null;
                }
            }

            // 异步执行P2P清理操作
            if (cleanupExecutor != null && !cleanupExecutor.isShutdown()) {
                try {
                    // The SDK close is queued on the cleanup thread so this method returns without
                    // waiting for it. If submit throws, for example after shutdown, the close runs
                    // here instead.
                    cleanupExecutor.submit(new LiveConnectFlagTask(this, isRealExit, 1));
                } catch (Exception e) {
                    performP2PCleanup(isRealExit);
                }
            } else {
                performP2PCleanup(isRealExit);
            }
        }
    }

    // 连接状态检查方法
    private boolean isConnectionValid() {
        // A connection counts as valid only with a non-negative session id, the connecting flag
        // set, and an SDK session check that returns a model.
        if (this.deviceSession < 0 || !this.isConnecting.get()) {
            return false;
        }
        try {
            // 检查 deviceSession 是否仍然有效
            SessionModel sessionModel = P2PSDK.getInstance().checkSession(deviceSession);
            // An exception from the check counts as an invalid connection.
            return sessionModel != null;
        } catch (Exception e) {
            Log.e(TAG, "检查连接状态时发生异常", e);
            return false;
        }
    }

    /**
     * 使用指定的连接信息连接设备
     * @param connectionInfo 连接信息JSON对象
     */
    private void connectWithInfo(JSONObject connectionInfo) {
        // Thin wrapper that "socket/connect" submits to the connection executor.
        connectDeviceWithInfo(connectionInfo);
    }
 
    private void startVideoThread() {
        try {
            // 启动视频线程（如果未运行）
            LiveVideoThread videoThread = getVideoThread();
            // A Java Thread cannot be restarted. A NEW media thread is started, one that ended on
            // its own is replaced by a new instance, and a running one is left alone, so a call
            // while streaming does not start a second reader.
            if (videoThread.getState() == Thread.State.NEW) {
                videoThread.start();
            } else if (videoThread.getState() == Thread.State.TERMINATED) {
                this.liveVideoThread = new LiveVideoThread(this);
                this.liveVideoThread.start();
            }
            // 启动音频线程（如果未运行）
            LiveAudioThread audioThread = getAudioThread();
            // The audio reader follows the same start-or-replace rule as the video reader.
            if (audioThread.getState() == Thread.State.NEW) {
                audioThread.start();
            } else if (audioThread.getState() == Thread.State.TERMINATED) {
                this.liveAudioThread = new LiveAudioThread(this);
                this.liveAudioThread.start();
            }

        } catch (Exception e) {
            // Any failure here is only logged, and the channel call is still answered res 1.
            Log.e(TAG, "启动视频线程失败", e);
            e.fillInStackTrace();
        }
    }

    /**
     * Called from stopReadDevice under threadLock. Setting both fields to null makes the next
     * startVideoThread build new readers through the getters.
     */
    private void stopVideoThread() {
        if (liveVideoThread != null) {
            // The video reader is stopped through cleanup() without a join, while the audio reader
            // below gets a stop request and a wait of up to one second.
            liveVideoThread.cleanup();
            liveVideoThread = null;
        }
        if (liveAudioThread != null) {
            liveAudioThread.requestStop();
            try {
                liveAudioThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            liveAudioThread = null;
        }
    }

    /**
     * 发送本地消息
     *
     * @param eventName 事件名称
     * @param data      传递给客户端的键值对数据
     */
    public void sendNativeLiveMsg(String eventName, String sn, Object data) {
        // While live, sendNativeLiveMsg("/device/connect/success", sn) sends {"sn": sn, "type": 1,
        // "data": {}}. Nothing is sent after exit.
        if (isExit.get()) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("sn", sn);
        map.put("type", isLive ? 1 : 0);
        map.put("data", data);

        if (videoChannel == null) {
            return;
        }
        // 在主线程中调用 Flutter 通道
        new Handler(Looper.getMainLooper()).post(() -> invokeVideoChannel(eventName, map));
    }

    public void sendNativeLiveMsg(String eventName, String sn) {
        // Sends an empty map as "data" for events that carry only the sn and type.
        sendNativeLiveMsg(eventName, sn, new HashMap<>());
    }

    /**
     * 获取通知线程
     * 如果通知线程为空，则创建新的通知线程
     * 
     * @return 返回通知线程实例
     */
    public LiveNotifyThread getNotifyThread() {
        // The thread is created but not started. Callers check its state and start it themselves.
        synchronized (threadLock) {
            if (liveNotifyThread == null) {
                liveNotifyThread = new LiveNotifyThread(this);
            }
            return liveNotifyThread;
        }
    }

    /**
     * 获取命令线程
     * 每次调用都返回同一个命令线程实例，确保单例模式
     * 
     * @return 返回命令线程实例
     */
    public LiveCMDThread getCmdThread() {
        // Because the getter creates a missing thread, sendCMDData can create an unstarted command
        // thread when none is stored.
        synchronized (threadLock) {
            if (liveCmdThread == null) {
                liveCmdThread = new LiveCMDThread(this);
            }
            return liveCmdThread;
        }
    }

    public PictureThread getPictureThread() {
        // Lazy create under threadLock, shared by sendPictureData and the picture start path.
        synchronized (threadLock) {
            if (pictureThread == null) {
                pictureThread = new PictureThread(this);
            }
            return pictureThread;
        }
    }

    /**
     * 获取音频线程
     *
     * @return 返回当前音频线程实例
     */
    public LiveAudioThread getAudioThread() {
        // Returns the stored instance even if it has terminated. startVideoThread is the caller
        // that replaces terminated ones.
        synchronized (threadLock) {
            if (liveAudioThread == null) {
                liveAudioThread = new LiveAudioThread(this);
            }
            return liveAudioThread;
        }
    }

    /**
     * 获取视频线程
     * 如果视频线程为空，则创建新的视频线程
     *
     * @return 返回视频线程实例
     */
    public LiveVideoThread getVideoThread() {
        // Same lazy create, used by startVideoThread.
        synchronized (threadLock) {
            if (liveVideoThread == null) {
                liveVideoThread = new LiveVideoThread(this);
            }
            return liveVideoThread;
        }
    }

    /**
     * 发送视频数据的方法
     * 该方法用于发送二进制的视频数据到指定设备
     *
     * @param data    包含视频数据的二进制字节数组，不可为空
     * @param isKeyFrame 关键帧标志，true 时数据类型为 0，false 时为 1
     */
    public void sendVideoData(byte[] data, boolean isKeyFrame) {
        // Null frames are ignored. Frames before a successful connect or after a stop are dropped
        // by the check below.
        if (data == null) {
            return;
        }

        // 检查连接状态，未连接则返回
        if (!isConnecting.get()) {
            return;
        }

        // 封装命令包
        byte[] packet = new P2PChannelData(isKeyFrame ? 0 : 1, data).toBytes();
        // Key frames go as type 0 and other frames as type 1 on the video channel. A failed write
        // may start a reconnect through checkSDKErrorCode.
        int result = PPCS_APIs.PPCS_Write(deviceSession, (byte) P2PUtil.CH_Video_DATA, packet, packet.length);
        checkSDKErrorCode(result);
        // 解析返回数据
        String errorMsg = P2PSDK.getP2PErrorMessage(result);
    }

    /**
     * 添加 socket 通道处理
     */
    public void addSocketChannelHandler() {
        // Replaces any earlier handler on this channel. cleanup removes it by setting a null
        // handler.
        videoChannel.setMethodCallHandler((call, result) -> handleChannelCall(call, result));
    };

    /**
     * 处理通道方法调用的方法
     * 当Flutter端通过MethodChannel发送方法调用时，这里会被调用
     * @param call Flutter端发送的方法调用对象
     * @param result 结果回调对象，用于返回执行结果
     */
    private void handleChannelCall(MethodCall call, MethodChannel.Result result) {
        // 处理音频和视频数据的快速路径
        if ("/socket/audio/send".equals(call.method)) {
            // The fast path needs no "params" object. The value is cast to byte[], and the call is
            // answered with an empty map whether or not anything was written.
            Map args = call.arguments();
            if (args != null) {
                sendAudioData((byte[]) (args.get("params")));
            }
            result.success(new HashMap<String, Object>());
            return;

        } else if ("/socket/video/send".equals(call.method)) {
            Map args = call.arguments();
            if (args != null) {
                // Raw frames go to the H.264 encoder, not straight to the device.
                h264Encoder.encode((byte[]) (args.get("params")));
            }
            result.success(new HashMap<String, Object>());
            return;
        }
        // Missing or unparsable arguments leave this empty, so the params check below answers
        // them with res 0.
        JSONObject connectInfo = new JSONObject();
            // 解析方法参数
        try {
            // 处理方法参数   这里做了一个转换，因为连接信息是从Flutter传递过来的，所以需要转换为JSONObject
            if (call.arguments != null) {
                // The arguments are converted to a JSON string by MainActivity.returnJsonByObject,
                // then parsed.
                connectInfo = new JSONObject(MainActivity.returnJsonByObject(call.arguments));
            }
        } catch (JSONException e) {
            e.fillInStackTrace();
        }

        String method = call.method;
        int type = connectInfo.optInt("type");
        JSONObject params;
        try {
            // Every method below needs a "params" object, even ones that ignore it, such as
            // reconnect. Without one, the call gets res 0 and does nothing.
            params = connectInfo.getJSONObject("params");
        } catch (JSONException e) {
            e.getLocalizedMessage();
            // 如果解析参数失败，返回错误结果
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("res", 0);
            result.success(data);
            return;
        }
        // 处理不同类型的请求方法
        // Calls that have nothing else to return are answered res 1, as disconnect is.
        Map<String, Object> done = new HashMap<String, Object>();
        done.put("res", 1);
        // Method names must match exactly, and some start with "/" and some do not. For example
        // "socket/connect" matches, but "/socket/connect" falls through to notImplemented.
        if ("socket/connect".equals(method)) {
   
            // The call is answered at once with res 1. The connect outcome reaches Flutter later
            // as a "/device/connect/..." event.
            this.connectionTask = connectionExecutor.submit(() -> connectWithInfo(params));
            result.success(done);
        } else if ("socket/reconnect".equals(method)) {
            // Answered res 1 even when reconnectDevice returns early because a reconnect is
            // running or exit is set.
            reconnectDevice();
            result.success(done);
        } else if ("socket/disconnect".equals(method)) {
            // stopReadDevice runs while isExit is still false, so it treats this as a real exit.
            // isExit then blocks further events, and cleanup removes this handler, so no later
            // call reaches this instance.
            stopReadDevice();
            isExit.set(true);
            cleanup();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("res", 1);
            result.success(data);
        } else if ("/socket/video/init".equals(method)) {
            try {
                // An encoder init failure escapes the handler as an unchecked exception instead of
                // a res value.
                h264Encoder.init(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            result.success(done);
        } else if ("createRTSPServer".equals(method)) {
            // res 0 when a codec value is missing and the service was not started.
            done.put("res", createRTSPServer(params) ? 1 : 0);
            result.success(done);
        } else if ("socket/video/pull".equals(method)) {

            // Starts or replaces the video and audio readers. A reader that is already running is
            // left alone.
            startVideoThread();
            result.success(done);

        } else if ("socket/video/stop".equals(method)) {
            // Answered res 1 without changing any state.
            result.success(done);

        } else if ("socket/switch/live".equals(method)) {
            // The switch calls only change the "type" reported in later events.
            setLive(true);
            result.success(done);

        } else if ("socket/switch/record".equals(method)) {
            setLive(false);
            result.success(done);

        } else if ("socket/video/mute".equals(method)) {
            // Answered res 1 without changing any state.
            result.success(done);

        } else if ("socket/video/paused".equals(method)) {
            // Only the flag changes here.
            setPausing(true);
            result.success(done);

        } else if ("socket/video/resumed".equals(method)) {
            setPausing(false);
            result.success(done);

        } else if ("/request/device/image".equals(method)) {
            // The result is answered later, or at once with code 1 if the write fails.
            sendPictureData(params, result);

        } else if ("/request/device/info".equals(call.method)) {
            // 处理不同类型的设备信息请求
            try {
                // Some uris change local state first. Every info request, whatever its uri, is
                // then sent to the device through sendCMDData.
                String uri = params.getString("uri");
                switch (uri) {
                    case "/stream/stream_type": {
                        break;
                    }
                    case "/stream/play_control": {
                        JSONObject paramsData = params.getJSONObject("param");
                        // play_cmd 11 selects live mode and any other value selects record mode,
                        // so {"play_cmd": 11} makes events report type 1.
                        setLive(paramsData.getInt("play_cmd") == 11);

                        break;
                    }
                    case "/audio/talk": {
                        JSONObject paramsData = params.getJSONObject("param");
                        int talkType = paramsData.getInt("type");

                            // Type 1 starts talk. Any other type stops the recorder if one exists,
                            // and does nothing otherwise.
                            if (talkType == 1) {
                                // == 1 start talk
                                int sampleRate = params.getJSONObject("param").getInt("sampleRate");
                                int bitWidth = params.getJSONObject("param").getInt("bitWidth");
                                if(audioRecorder == null){
                                    audioRecorder = new AudioRecorderWithEchoCancellation(sampleRate, bitWidth, data -> processAudioData(data));
                                }
                                audioRecorder.startRecording();

                            } else if (audioRecorder != null) {
                              // stop talk
                                audioRecorder.stopRecording();
                            }

                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Runs after the local handling, so a request whose local step throws is never sent.
            sendCMDData(params, result);
        } else {
            // Tells Flutter no handler matched the method name.
            result.notImplemented(); // 如果找不到对应的方法
        }
    }

    /**
     * 检查SDK错误码，会话相关错误时触发重连
     *
     * @param result SDK返回的结果码
     */
    public void checkSDKErrorCode(int result) {
        // Non-negative results are successes. The switch below then acts on exactly four negative
        // codes.
        if (result >= 0) {
            return;
        }

        // -19, -13, -12 and -11 start a reconnect on the calling thread, and every other negative
        // code is ignored. reconnectDevice returns at once if a reconnect is running or exit is
        // set.
        switch (result) {
            case -19:
                reconnectDevice();
                break;

            case -13:
                reconnectDevice();
                break;

            case -12:
                reconnectDevice();
                break;

            case -11:
                reconnectDevice();
                break;

            default:
                break;
        }
    }

    /**
     * 释放资源并清理现有的连接和任务
     */
    public void cleanup() {
        synchronized (connectionLock) {
            // Set first, so reconnects, retries and events stop before teardown starts.
            isExit.set(true); // 设置退出标志
            isConnecting.set(false); // 清除连接状态

            // 处理 RTSP 服务
            if (rtspService != null) {
                rtspService.stop();
            }
            // 取消连接任务
            if (connectionTask != null && !connectionTask.isDone()) {
                // Interrupts a running connect task, which cuts short any 300 ms retry sleep.
                connectionTask.cancel(true);
            }

            // Runs with isExit already set, so it is treated as a real exit and the encoder and
            // recorder are released.
            stopReadDevice(); // 停止读取设备数据

            // 分别关闭两个线程池
            shutdownExecutor(connectionExecutor, "连接线程池");
            // The cleanup executor is shut down after stopReadDevice queues its close task. The
            // graceful wait gives that task up to two seconds to run.
            shutdownExecutor(cleanupExecutor, "清理线程池");

            // 清理消息通道
            if (videoChannel != null) {
                try {
                    // 先移除消息回调
                    videoChannel.setMethodCallHandler(null);

                } catch (Exception e) {
                    // 静默处理可能发生的异常
                } finally {
                    // With the field null, later events return early in sendNativeLiveMsg.
                    videoChannel = null;
                }
            }
        }
    }

    /**
     * 检查设备是否处于退出状态
     *
     * @return 如果设备已退出则返回true，否则返回false
     */
    public boolean isExit() {
        // Lets other code check the exit flag without reaching the private field.
        return isExit.get(); // 转换AtomicBoolean为boolean
    }

    /**
     * 检查设备是否处于暂停状态
     *
     * @return 返回当前暂停状态的布尔值
     */
    public boolean isPausing() {
        return isPausing.get();
    }

    /**
     * 检查连接状态
     *
     * @return 如果连接中则返回true，否则返回false
     */
    public boolean isConnecting() {
        // True from a successful connect until stopReadDevice or cleanup.
        return isConnecting.get(); // 转换AtomicBoolean为boolean
    }

    /**
     * 检查是否正在重连
     *
     * @return 返回是否正在重连的布尔值
     */
    public boolean isReconnecting() {
        return isReconnecting.get();
    }

    /**
     * 当应用回到前台时调用此方法，用于恢复视频流
     */
    public void onAppForeground() {
        // Does nothing unless a connect had succeeded and no stop has happened since.
        if (isConnecting.get()) {

            // 验证连接状态，无效则重连
            if (!isConnectionValid()) {
                // A stale session triggers a full reconnect. A valid one only restarts readers
                // that are new or have ended.
                reconnectDevice();
            } else {

                // 重启视频线程
                startVideoThread();
            }
        }
    }

    /**
     * 重新连接设备
     * 该方法用于重新与设备建立连接，确保设备处于可用状态
     */
    public void reconnectDevice() {
        // 快速检查，避免不必要的同步
        if (isReconnecting.get() || isExit.get()) {
            // An unlocked first check lets frequent error callbacks return without waiting on
            // connectionLock.
            return;
        }

        // 使用连接锁确保线程安全
        synchronized (connectionLock) {
            // 再次检查，防止竞态条件
            if (isReconnecting.get() || isExit.get()) {
                return;
            }

            // 设置重连状态为true
            isReconnecting.set(true);

            // 发送重连消息
            try {
                // 清理现有的系统资源
                stopReadDevice();

                // 重置连接状态和计数
                connectCount.set(0);
                // Cleared so write calls are dropped until the new session succeeds.
                isConnecting.set(false);

                // Cancels an attempt still queued or running, so it does not compete with the new
                // one on the same executor.
                if (this.connectionTask != null && !this.connectionTask.isDone() && !this.connectionTask.isCancelled()) {
                    this.connectionTask.cancel(true);
                }

                // 提交新的重连任务
                this.connectionTask = connectionExecutor.submit(new LiveConnectAction(this, 0));
                sendNativeLiveMsg("/device/reconnect/start", sn);
            } catch (Exception e) {
                Log.e(TAG, "重连准备过程中发生异常", e);
                // Cleared on failure so a later error code can try again.
                isReconnecting.set(false);
                sendNativeLiveMsg("/device/reconnect/error", sn, "重连准备异常: " + e.getMessage());
            }
        }
    }

    /**
     * 设置视频帧回调，视频线程把每一帧交给它
     */
    public void addLiveVideoCallback(LiveCallback callback) {
        // The field is volatile, so a callback set here is seen by the reader threads that read
        // the field.
        this.liveCallback = callback;
    }

    /**
     * 直播播放器回调接口
     */
    public interface LiveCallback {
        /**
         * Called on the video thread with each frame; frameType is 1 for H.264 and 0 for H.265.
         */
        void onLiveVideoData(byte[] data, int frameType, long timestamp);

        void onVideoSizeUpdate(int width, int height);

        void changeStreamType();

        void clearVideoCache();

        void onVideoSnapImage(String fileName, SnapImageCallback imageCallback);

        void startRecord(String recordFilePath, String coverImagePath);

        void stopRecord(SnapImageCallback imageCallback);

        void pauseLivePlayer();

        void resumeLivePlayer();
    }

   /**
     * 抓图回调接口
     */
    public interface SnapImageCallback {
        /**
         * 抓图成功回调
         */
        void onSuccess();

        /**
         * 抓图失败回调
         */
        void onError();
    }
}
