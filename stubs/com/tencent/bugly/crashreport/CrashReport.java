// Stand-in for the Bugly crash-reporting SDK (a reporting service is not rebuilt here): it keeps
// the user id and logs caught exceptions; it sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/** Crash reporting that stays on this machine. */
public final class CrashReport {
    private static final String TAG = "CrashReport";
    private static volatile String appId;
    private static volatile String userId;

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String crashReportAppID, boolean isDebug) {
        appId = crashReportAppID;
        Log.i(TAG, "init " + crashReportAppID + " debug=" + isDebug);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static void postCatchedException(Throwable thr) {
        Log.e(TAG, "caught exception (app " + appId + ", user " + userId + ")", thr);
    }
}
