/*
 * Hosts the Flutter screen and serves one method channel through which Dart creates and removes
 * live and record P2P connections, opens or releases one radar connection, picks the LAN search
 * byte, toggles the background flag and sets up crash reporting. configureFlutterEngine builds the
 * channel and routes every call to handleMethodCall, whose handlers reply "success", an error
 * code, or notImplemented for unknown names. Live and record connections share the connects list
 * and are found again by sn; the radar connection has its own field. onResume and onDestroy walk
 * that list, so they rely on configureFlutterEngine having created it.
 */
package com.tortavo.lemon;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.TaskDescriptionColors;
import androidx.appcompat.app.TaskDescriptionBuilders;
import androidx.appcompat.app.TaskIconFactory;

import cn.jiguang.av.DisplayCutoutMode;

import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PRadarConnect;
import com.tortavo.Util.P2PRecordConnect;
import com.tortavo.lemon.view.PlayerViewPlugin;
import com.zlmediakit.RTSPService;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import taskdescription.TaskDescriptionFactory;

public class MainActivity extends FlutterFragmentActivity {
    private static final String TAG = "MainActivity";
    
    /**
     * Calls are routed here only when the Dart side opens a MethodChannel with exactly this name.
     */
    private static final String CHANNEL_NAME = "com.tortavo.lemon.common.channel";
    /**
     * Passed as the app id to CrashReport.initCrashReport in initializeBugly.
     */
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    
    // 将对象转为JSON字符串
    public static String returnJsonByObject(Object o) {
        // A new Gson is built on each call; a null argument yields the JSON text null.
        return new Gson().toJson(o);
    }

    /**
     * Kept so the create and init handlers can hand its binary messenger to each new connection.
     * After onDestroy sets it to null, those handlers hit an exception, which their catch blocks
     * report as an error reply.
     */
    private FlutterEngine flutterEngine;

    /**
     * Static and volatile, so a value written on the main thread by updateLanSearchConfig is seen
     * by other threads. It starts at 0x7A, the same tag updateLanSearchConfig uses when none is
     * given, and is only ever replaced by a value taken from LAN_SEARCH_CONFIG.
     */
    public static volatile byte bEnableLanSearch = (byte) 0x7A; // default val, update by "updateEnableLanSearch"
    /**
     * Works as a whitelist: each allowed tag maps to the byte of the same value. A tag missing
     * here, such as 0x02, is rejected with INVALID_TAG.
     */
    private static final Map<Integer, Byte> LAN_SEARCH_CONFIG = new HashMap<Integer, Byte>() {{
        put(0x01, (byte) 0x01);
        put(0x07, (byte) 0x07);
        put(0x1E, (byte) 0x1E);
        put(0x1F, (byte) 0x1F);
        put(0x21, (byte) 0x21);
        put(0x3F, (byte) 0x3F);
        put(0x5E, (byte) 0x5E);
        put(0x7A, (byte) 0x7A);
        put(0x7B, (byte) 0x7B);
        put(0x7D, (byte) 0x7D);
        put(0x7E, (byte) 0x7E);
        put(0x7F, (byte) 0x7F);
    }};
    /**
     * Set true by onPause and by socket/video/paused, and false by onResume and by
     * socket/video/resumed, so whichever of these ran last decides the value.
     */
    public static volatile boolean onBackground = false;

    // 用来监听和处理通信管道消息
    private MethodChannel commonChannel;

    /**
     * Holds P2PLiveConnect and P2PRecordConnect objects side by side, and each loop tells them
     * apart with instanceof. createP2pConnect adds without checking sn, so two entries may share
     * an sn.
     */
    private ArrayList connects;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // onDestroy and onResume iterate this list, so it must exist before either runs.
        connects = new ArrayList();

        // 创建通信管道
        commonChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);

        this.flutterEngine = flutterEngine;

        // Registers the generated plugins on the engine that this method was handed.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // On API 29 and above, passes the window's layout params to
        // DisplayCutoutMode.setShortEdges. They must then be written back with setAttributes, or
        // the change is not applied to the window.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutMode.setShortEdges(lp);
            getWindow().setAttributes(lp);
        }

        // Flutter delivers method channel calls on the main thread, so every handler and the
        // connects list are used from that thread.
        commonChannel.setMethodCallHandler((call, result) -> {
            this.handleMethodCall(call, result);
        });
    }

    /**
     * Each branch must send exactly one reply on result, either through its handler or through
     * notImplemented.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        switch (method) {
            case "createP2pConnect":
                createP2pConnect(call, result);
                break;
            case "removeP2pConnect":
                removeP2pConnect(call, result);
                break;
            case "updateEnableLanSearch":
                updateLanSearchConfig(call, result);
                break;
            case "socket/video/paused":
                handleVideoPaused(result);
                break;
            case "socket/video/resumed":
                handleVideoResumed(result);
                break;
            case "initBuglySDK":
                initializeBugly(result);
                // Runs after initializeBugly even when that call has already replied with an
                // error.
                RTSPService.initZLMediaKit();
                break;
            case "setBuglyUserId":
                setBuglyUserId(call, result);
                break;
            case "initRadarP2p":
                initializeRadarP2p(call, result);
                break;
            case "releaseRadarP2p":
                releaseRadarP2p(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void setBuglyUserId(MethodCall call, MethodChannel.Result result) {
        try {
            String uid = call.argument("uid");
            // A null or empty uid is rejected before CrashReport is called.
            if (uid != null && !uid.isEmpty()) {
                CrashReport.setUserId(uid);
                result.success("success");
            } else {
                result.error("INVALID_ARGUMENT", "uid cannot be null or empty", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set Bugly user ID", e);
            result.error("BUGLY_USER_ID_ERROR", "Failed to set Bugly user ID: " + e.getMessage(), null);
        }
    }

    //修改任务描述的颜色
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-daemon Timer runs the task once, 1000 ms after onCreate, so setTaskDescription is
        // called from the timer thread, not the main thread. API 28 and above use
        // createTaskDescriptionP; lower levels use createTaskDescriptionBeforeP.
        Timer taskDescriptionTimer = new Timer("ChangingTaskDescriptionColor", false);
        taskDescriptionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.setTaskDescription(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? createTaskDescriptionP() : createTaskDescriptionBeforeP());
            }
        }, 1000);
    }

    @SuppressLint("ObsoleteSdkInt")
    private ActivityManager.TaskDescription createTaskDescriptionP() {
        // Inside the API 28+ path, levels below 33 take TaskDescriptionFactory.create(). Only API
        // 33+ builds a filled icon from mainColor and sets the primary color derived from that
        // icon.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) return TaskDescriptionFactory.create();
        Bitmap applicationIcon = TaskIconFactory.createFilledIcon(TaskDescriptionColors.mainColor());
        return TaskDescriptionBuilders.withPrimaryColor(TaskDescriptionColors.iconColor(applicationIcon)).build();
    }

    @SuppressLint("ObsoleteSdkInt")
    private ActivityManager.TaskDescription createTaskDescriptionBeforeP() {
        // Below API 28, the description uses a fixed red primary color, the launcher icon and a
        // fixed label through the three-argument constructor.
        int mainColor = Color.RED;
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        return new ActivityManager.TaskDescription("小睿智联", icon, mainColor);
    }

    @Override
    public void onDestroy() {
        // 清理 MethodChannel
        if (commonChannel != null) {
            // The channel handler is detached first, so no Dart call can create or use a
            // connection while the ones below are being cleaned up.
            commonChannel.setMethodCallHandler(null);
            commonChannel = null;
        }
        
        // 清理雷达P2P连接
        if (radarConnect != null) {
            radarConnect.cleanup();
            radarConnect = null;
        }

        // 清理直播和回放连接
        for (Object connect : connects) {
            if (connect instanceof P2PLiveConnect) {
                ((P2PLiveConnect) connect).cleanup();
            } else if (connect instanceof P2PRecordConnect) {
                ((P2PRecordConnect) connect).cleanup();
            }
        }
        // Cleared only after every live and record entry has had cleanup called.
        connects.clear();

        // 清理 FlutterEngine
        flutterEngine = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        onBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the connections are notified. An exception in the loop is
        // logged and skips the connections still left, but PlayerViewPlugin.handleAppForeground
        // runs anyway because it sits outside the try.
        onBackground = false;
        
        try {
            for (int i = 0; i < connects.size(); i++) {
                Object connect = connects.get(i);
                if (connect instanceof P2PLiveConnect) {
                    ((P2PLiveConnect) connect).onAppForeground();
                } else if (connect instanceof P2PRecordConnect) {
                    ((P2PRecordConnect) connect).onAppForeground();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling app foreground for P2P connections", e);
        }
        // The player views' own connections.
        PlayerViewPlugin.handleAppForeground();
    }

    private void createP2pConnect(MethodCall call, MethodChannel.Result result) {
        try {
            String sn = call.argument("sn");
            // Unboxed at the if below, so both arguments are checked for null first. true makes a
            // live connection and false a record one.
            Boolean isLive = call.argument("isLive");
            
            if (sn == null || isLive == null) {
                result.error("INVALID_ARGUMENT", "sn or isLive cannot be null", null);
                return;
            }

            // 创建P2P连接实例
            if (isLive) {
                // Each connection gets the engine's binary messenger and the device sn; it is not
                // stored anywhere except the connects list.
                P2PLiveConnect liveConnect = new P2PLiveConnect(flutterEngine.getDartExecutor().getBinaryMessenger(), sn);
                connects.add(liveConnect);

            } else {
                P2PRecordConnect recordConnect = new P2PRecordConnect(flutterEngine.getDartExecutor().getBinaryMessenger(), sn);
                connects.add(recordConnect);

            }
            
            result.success("success");
        } catch (Exception e) {
            Log.e(TAG, "Failed to create P2P connection", e);
            result.error("CREATE_P2P_ERROR", "Failed to create P2P connection: " + e.getMessage(), null);
        }
    }

    private void removeP2pConnect(MethodCall call, MethodChannel.Result result) {
        try {
            String sn = call.argument("sn");
            if (sn == null) {
                result.error("INVALID_ARGUMENT", "sn cannot be null", null);
                return;
            }

            // 移除并清理对应的P2P连接
            for (int i = 0; i < connects.size(); i++) {
                Object connect = connects.get(i);
                if (connect instanceof P2PLiveConnect) {
                    P2PLiveConnect liveConnect = (P2PLiveConnect) connect;
                    if (sn.equals(liveConnect.sn)) {
                        liveConnect.cleanup();
                        // Because connect is typed Object, this calls remove(Object), which
                        // removes by equals, not by index.
                        connects.remove(connect);
                        break;
                        
                    }
                } else if (connect instanceof P2PRecordConnect) {
                    P2PRecordConnect recordConnect = (P2PRecordConnect) connect;
                    if (sn.equals(recordConnect.sn)) {
                        recordConnect.cleanup();
                        connects.remove(connect);
                        break;
                    }
                }
            }
            
            result.success("success");
        } catch (Exception e) {
            Log.e(TAG, "Failed to remove P2P connection", e);
            result.error("REMOVE_P2P_ERROR", "Failed to remove P2P connection: " + e.getMessage(), null);
        }
    }

    private void updateLanSearchConfig(MethodCall call, MethodChannel.Result result) {
        try {
            // A non-integer tag sent from Dart fails the cast on this assignment, and the catch
            // block turns that into LAN_SEARCH_ERROR.
            Integer tag = call.argument("tag");
            if (tag == null) {
                tag = 0x7A; // default
            }

            // Example: tag 0x1E sets bEnableLanSearch to 0x1E. Tag 0x02 has no entry, so the field
            // keeps its old value and the call replies INVALID_TAG.
            Byte value = LAN_SEARCH_CONFIG.get(tag);
            if (value != null) {
                bEnableLanSearch = value;
                System.out.println("bEnableLanSearch: " + bEnableLanSearch);
                result.success("success");
            } else {
                result.error("INVALID_TAG", "Unsupported LAN search tag: " + tag, null);
            }
        } catch (Exception e) {
            result.error("LAN_SEARCH_ERROR", "Failed to update LAN search config: " + e.getMessage(), null);
        }
    }

    private void handleVideoPaused(MethodChannel.Result result) {
        // Only the flag changes; no stored connection is paused or notified.
        onBackground = true;
        result.success("success");
    }

    private void handleVideoResumed(MethodChannel.Result result) {
        onBackground = false;
        result.success("success");
    }

    private void initializeBugly(MethodChannel.Result result) {
        try {
            // Uses the application context rather than the activity.
            CrashReport.initCrashReport(getApplicationContext(), BUGLY_APP_ID, false);
            result.success("success");
        } catch (Exception e) {
            result.error("BUGLY_INIT_ERROR", "Failed to initialize Bugly: " + e.getMessage(), null);
        }
    }
    
    // 雷达P2P连接实例
    private P2PRadarConnect radarConnect;
    
    private void initializeRadarP2p(MethodCall call, MethodChannel.Result result) {
        try {
            String sn = call.argument("sn");
            if (sn == null || sn.isEmpty()) {
                result.error("INVALID_ARGUMENT", "sn cannot be null or empty", null);
                return;
            }
            
            // 如果已经存在实例，先清理
            if (radarConnect != null) {
                radarConnect.cleanup();
                radarConnect = null;
            }
            
            // 创建新的雷达P2P连接实例
            radarConnect = new P2PRadarConnect(flutterEngine.getDartExecutor().getBinaryMessenger(), sn);
            result.success("success");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize radar P2P", e);
            result.error("RADAR_INIT_ERROR", "Failed to initialize radar P2P: " + e.getMessage(), null);
        }
    }
    
    /**
     * Replies success even when no radar connection exists.
     */
    private void releaseRadarP2p(MethodChannel.Result result) {
        try {
            if (radarConnect != null) {
                radarConnect.cleanup();
                radarConnect = null;
            }
            result.success("success");
        } catch (Exception e) {
            Log.e(TAG, "Failed to release radar P2P", e);
            result.error("RADAR_RELEASE_ERROR", "Failed to release radar P2P: " + e.getMessage(), null);
        }
    }
}
