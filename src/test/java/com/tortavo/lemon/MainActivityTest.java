/*
 * Drives MainActivity's common method channel through a Host and checks each reply by its text
 * form: "success X", "error CODE message" or "notImplemented". Creating a connection registers a
 * handler on a per-sn channel, and removing it, or the activity's destroy, unregisters that
 * handler again. Other tests check argument rejection, the LAN search tag, the background flag,
 * the Bugly user id, log tags, and the task description colour that appears after a delay. Some
 * results are read straight from MainActivity's static fields, so those values are shared between
 * tests rather than owned by one host.
 */
package com.tortavo.lemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.ActivityManager;
import android.graphics.Color;

import com.tencent.bugly.crashreport.CrashReport;
import com.tortavo.Util.LogUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's common channel, as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.tortavo.lemon.common.channel";
    private Host host;

    @Before
    public void setUp() {
        // A new Host is built before every test, and the lambda throws away each line the host
        // hands it.
        host = new Host(line -> { });
    }

    /**
     * Sends a call to the common channel and returns the reply for comparison through its
     * toString.
     */
    private Host.Reply call(String method, Object args) {
        return host.call(CHANNEL, method, args);
    }

    @Test
    public void createsAndRemovesConnectionsByKind() {
        // isLive picks the channel path: true registers /video/live/channel/<sn> and false
        // registers /video/record/channel/<sn>, as the calls below show.
        assertEquals("success success", call("createP2pConnect", Map.of("sn", "L1", "isLive", true)).toString());
        assertEquals("success success", call("createP2pConnect", Map.of("sn", "R1", "isLive", false)).toString());
        // Each connection serves its own channel; an unknown method there is notImplemented, not a
        // missing handler.
        assertEquals("success {res=0}", host.call("/video/live/channel/L1", "socket/none", Map.of()).toString());
        // The record handler rejects null arguments with NULL_PARAM, while the live handler
        // answers an empty map with {res=0}, so each reply also shows which kind of handler
        // answered.
        assertEquals("error NULL_PARAM 参数为null", host.call("/video/record/channel/R1", "socket/none", null).toString());

        assertEquals("success success", call("removeP2pConnect", Map.of("sn", "L1")).toString());
        // After removeP2pConnect the same call finds no handler on the channel.
        assertEquals("notImplemented", host.call("/video/live/channel/L1", "socket/none", Map.of()).toString());
        assertEquals("success success", call("removeP2pConnect", Map.of("sn", "R1")).toString());
        assertEquals("notImplemented", host.call("/video/record/channel/R1", "socket/none", null).toString());
    }

    @Test
    public void destroyCleansUpEveryConnection() {
        call("createP2pConnect", Map.of("sn", "L1", "isLive", true));
        call("createP2pConnect", Map.of("sn", "R1", "isLive", false));
        // The radar connection registers under the live path for its sn, which is why D1 is probed
        // on /video/live/channel/ below.
        call("initRadarP2p", Map.of("sn", "D1"));
        // A single destroy must unregister all three handlers: live, record and radar.
        host.lifecycle("destroy");
        assertEquals("notImplemented", host.call("/video/live/channel/L1", "socket/none", Map.of()).toString());
        assertEquals("notImplemented", host.call("/video/record/channel/R1", "socket/none", null).toString());
        assertEquals("notImplemented", host.call("/video/live/channel/D1", "socket/none", Map.of()).toString());
    }

    @Test
    public void missingArgumentsAreRejected() {
        // createP2pConnect reports a missing sn and a missing isLive with one combined message.
        assertEquals("error INVALID_ARGUMENT sn or isLive cannot be null",
                call("createP2pConnect", Map.of("isLive", true)).toString());
        assertEquals("error INVALID_ARGUMENT sn cannot be null", call("removeP2pConnect", Map.of()).toString());
        assertEquals("error INVALID_ARGUMENT sn cannot be null or empty", call("initRadarP2p", Map.of()).toString());
        assertEquals("notImplemented", call("noSuchMethod", null).toString());
    }

    @Test
    public void lanSearchTagMustBeListed() {
        assertEquals("success success", call("updateEnableLanSearch", Map.of("tag", 0x1E)).toString());
        // An accepted tag is stored in the static bEnableLanSearch.
        assertEquals(0x1E, MainActivity.bEnableLanSearch);
        assertEquals("error INVALID_TAG Unsupported LAN search tag: 2",
                call("updateEnableLanSearch", Map.of("tag", 2)).toString());
        // A rejected tag leaves the earlier value in place.
        assertEquals(0x1E, MainActivity.bEnableLanSearch);
        assertEquals("success success", call("updateEnableLanSearch", Map.of()).toString());
        // When the tag is absent, the call succeeds and the value becomes 0x7A.
        assertEquals(0x7A, MainActivity.bEnableLanSearch);
    }

    @Test
    public void videoPausedAndResumedSetBackground() {
        call("socket/video/paused", null);
        // Both the channel methods and the activity lifecycle write the same static onBackground
        // flag.
        assertEquals(true, MainActivity.onBackground);
        call("socket/video/resumed", null);
        assertEquals(false, MainActivity.onBackground);
        host.lifecycle("pause");
        assertEquals(true, MainActivity.onBackground);
        host.lifecycle("resume");
        assertEquals(false, MainActivity.onBackground);
    }

    @Test
    public void buglyUserIdNeedsAValue() {
        // Bugly is initialised first, and the uid that follows ends up in CrashReport.
        assertEquals("success success", call("initBuglySDK", null).toString());
        assertEquals("success success", call("setBuglyUserId", Map.of("uid", "u-7")).toString());
        assertEquals("u-7", CrashReport.getUserId());
        assertEquals("error INVALID_ARGUMENT uid cannot be null or empty",
                call("setBuglyUserId", Map.of("uid", "")).toString());
        // An empty uid is rejected and the earlier id is kept.
        assertEquals("u-7", CrashReport.getUserId());
    }

    @Test
    public void logTagsNameTheCallingClass() {
        LogUtil.d("from the test");
        // LogUtil tags each message with the simple name of the calling class, so the log appears
        // under this test's class name.
        assertEquals("from the test", ShadowLog.getLogsForTag("MainActivityTest").get(0).msg);
    }

    @Test
    public void taskDescriptionColourIsSetAboutASecondAfterCreate() {
        // The colour is not set at creation. The loop pumps the host in 50 ms steps until the
        // colour turns red or 3 seconds pass.
        assertNotEquals(Color.RED, primaryColor());
        long end = System.currentTimeMillis() + 3000;
        while (primaryColor() != Color.RED && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        assertEquals(Color.RED, primaryColor());
    }

    private int primaryColor() {
        // mTaskDescription is a private Activity field, so it is read by reflection.
        ActivityManager.TaskDescription description = ReflectionHelpers.getField(host.activity, "mTaskDescription");
        return description.getPrimaryColor();
    }
}
