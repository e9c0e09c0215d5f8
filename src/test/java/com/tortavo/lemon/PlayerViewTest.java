/*
 * Creates android_player_view platform views through a Host and checks their behaviour against a
 * DeviceStandIn that streams Annex B video. The device's port reaches the app through the system
 * property ppcs.device.port. The tests check that the live flag chooses LivePlayerView or
 * RecordPlayerView, and that bad arguments fall back to a record view registered under the sn
 * "fallback". Streamed frames should show the matching child view and raise the byte count in
 * host.decodedBytes for that MIME type. Dispose should remove the view's connection from
 * PlayerViewPlugin's static sets and close the device session, and a resume should reconnect a
 * live view. Every view id goes into ids so that tearDown disposes it.
 */
package com.tortavo.lemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.tortavo.lemon.view.LivePlayerView;
import com.tortavo.lemon.view.PlayerViewPlugin;
import com.tortavo.lemon.view.RecordPlayerView;

import device.DeviceStandIn;

import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The platform view android_player_view: its kinds, video, dispose and return to foreground. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    private static final String TYPE = "android_player_view";
    private static final String DID = "VIEW-DID";
    private static final String LIVE = "/video/live/channel/";
    private static final String RECORD = "/video/record/channel/";
    /**
     * Six NAL units built by annexB, which the device streams when this array is passed to
     * useDevice.
     */
    private static final byte[] H264 = annexB(new int[] {0x67, 0x42, 0x1F}, new int[] {0x68, 0xCE, 0x3C},
            new int[] {0x65, 0x88, 0x84}, new int[] {0x41, 0x9A, 0x11}, new int[] {0x41, 0x9A, 0x22},
            new int[] {0x41, 0x9A, 0x33});
    private static final byte[] H265 = annexB(new int[] {0x40, 0x01, 0x0C}, new int[] {0x42, 0x01, 0x01},
            new int[] {0x44, 0x01, 0xC1}, new int[] {0x26, 0x01, 0xAF}, new int[] {0x02, 0x01, 0xD0},
            new int[] {0x02, 0x01, 0xD1});

    private Host host;
    private DeviceStandIn device;
    /**
     * Every created view id, including ones a test already disposed; tearDown disposes them all
     * again.
     */
    private final List<Integer> ids = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host(line -> { });
        useDevice(H264);
    }

    @After
    public void tearDown() {
        for (int id : ids) {
            host.disposeView(id);
        }
        // Stopping the device and clearing the property means no port carries over into the next
        // test.
        device.stop();
        System.clearProperty("ppcs.device.port");
    }

    /** A device on a free loopback port, streaming {@code video} once the app reads the video channel. */
    private void useDevice(byte[] video) {
        // Switching videos replaces the running device, so the old one is stopped first.
        if (device != null) {
            device.stop();
        }
        // The two nulls are the audio and notify slots that RadarConnectTest fills.
        device = new DeviceStandIn(DID, 0, video, null, null);
        // start() returns the port that was actually bound, and the app's connections find the
        // device through this property.
        System.setProperty("ppcs.device.port", String.valueOf(device.start()));
    }

    /** NAL units, each 00 00 00 01, the given header bytes and a payload without zero bytes. */
    private static byte[] annexB(int[]... headers) {
        // Each unit is 4 start-code bytes plus the header bytes plus 200 payload bytes. For the
        // three-byte headers used here that is 207 bytes per unit, so six units give 1242 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] header : headers) {
            out.writeBytes(new byte[] {0, 0, 0, 1});
            for (int b : header) {
                out.write(b);
            }
            for (int i = 0; i < 200; i++) {
                // Values run from 0x10 to 0x6F and never hit zero, so the payload cannot form a
                // false start code.
                out.write(0x10 + i % 0x60);
            }
        }
        return out.toByteArray();
    }

    private PlatformView view(int id, String sn, int width, boolean live) {
        Map<String, Object> args = new HashMap<>();
        args.put("sn", sn);
        args.put("width", width);
        // Height is always 360; width and live vary between tests.
        args.put("height", 360);
        args.put("live", live);
        return view(id, args);
    }

    private PlatformView view(int id, Map<String, Object> args) {
        // The id is recorded before createView so that tearDown still disposes it if creation
        // throws.
        ids.add(id);
        return host.createView(TYPE, id, args);
    }

    private static Map<String, Object> params(Map<String, Object> params) {
        return Map.of("params", params);
    }

    private void connect(String channel) {
        // Sends the device id and an init string, then waits up to 5 s for /device/connect/success
        // on that same channel.
        host.call(channel, "socket/connect", params(Map.of("did", DID, "initString", "INIT")));
        assertNotNull(channel + " connected", host.awaitCall(channel, "/device/connect/success", 5000));
    }

    private void await(String what, BooleanSupplier condition) {
        // Polls for up to 8 s, pumping the host 20 ms at a time, then asserts once more so that a
        // timeout fails with the given message.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pump(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static View child(PlatformView view, int index) {
        // In these tests child 0 is the view shown for H.264 and child 1 the view shown for H.265.
        return ((ViewGroup) view.getView()).getChildAt(index);
    }

    @Test
    public void viewKindFollowsLiveFlagAndConnectsOnItsOwnChannel() {
        assertTrue(view(1, "LV1", 640, true) instanceof LivePlayerView);
        connect(LIVE + "LV1");
        assertTrue(view(2, "RV1", 640, false) instanceof RecordPlayerView);
        connect(RECORD + "RV1");
        // A live view for RV1 was never made, so only RV1's record channel has a handler.
        assertEquals("notImplemented", host.call(LIVE + "RV1", "socket/none", Map.of()).toString());
    }

    @Test
    public void badArgumentsGiveTheFallbackRecordView() {
        // The three bad inputs are a missing live flag, a blank sn and a zero width.
        Map<String, Object> noLive = new HashMap<>(Map.of("sn", "NK1", "width", 640, "height", 360));
        Map<String, Object> blankSn = new HashMap<>(Map.of("sn", "  ", "width", 640, "height", 360, "live", true));
        Map<String, Object> noWidth = new HashMap<>(Map.of("sn", "W01", "width", 0, "height", 360, "live", false));
        List<Map<String, Object>> cases = List.of(noLive, blankSn, noWidth);
        for (int i = 0; i < cases.size(); i++) {
            Map<String, Object> args = cases.get(i);
            assertTrue(args.toString(), view(10 + i, args) instanceof RecordPlayerView);
            // The fallback's record connection answers (a call without params is its NULL_PARAM
            // error); the sn's own channels have no handler.
            assertEquals(args.toString(), "error NULL_PARAM 参数为null",
                    host.call(RECORD + "fallback", "socket/none", null).toString());
            assertEquals("notImplemented", host.call(RECORD + args.get("sn"), "socket/none", null).toString());
            assertEquals("notImplemented", host.call(LIVE + args.get("sn"), "socket/none", Map.of()).toString());
            host.disposeView(10 + i);
            // Disposing the fallback view unregisters its handler, so the next case starts without
            // one.
            assertEquals("notImplemented", host.call(RECORD + "fallback", "socket/none", null).toString());
        }
    }

    @Test
    public void liveH264FramesShowTheH264ViewAndReachItsDecoder() {
        PlatformView view = view(3, "LV3", 640, true);
        connect(LIVE + "LV3");
        // The decoder byte count is kept per MIME type and starts at zero.
        assertEquals(0, host.decodedBytes.get("video/avc").get());
        // The device only streams once the app reads the video channel, and this pull starts that
        // read.
        host.call(LIVE + "LV3", "socket/video/pull", params(Map.of()));
        await("H.265 view hidden", () -> child(view, 1).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, child(view, 0).getVisibility());
        await("decoder took frames", () -> host.decodedBytes.get("video/avc").get() > 1000);
    }

    @Test
    public void recordH265FramesShowTheH265ViewAndReachItsDecoder() {
        useDevice(H265);
        PlatformView view = view(4, "RV4", 640, false);
        connect(RECORD + "RV4");
        // The record channel answers a pull with {code=0}.
        assertEquals("success {code=0}", host.call(RECORD + "RV4", "socket/video/pull", params(Map.of())).toString());
        await("H.264 view hidden", () -> child(view, 0).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, child(view, 1).getVisibility());
        await("decoder took frames", () -> host.decodedBytes.get("video/hevc").get() > 1000);
    }

    @Test
    public void disposeUnregistersAndClosesTheConnectionOnce() {
        PlatformView live = view(5, "LV5", 640, true);
        PlatformView record = view(6, "RV6", 640, false);
        connect(LIVE + "LV5");
        // Each view keeps its connection in p2pManager, which should also sit in the plugin's
        // static set for its kind.
        Object liveConnect = ReflectionHelpers.getField(live, "p2pManager");
        Object recordConnect = ReflectionHelpers.getField(record, "p2pManager");
        Set<?> lives = ReflectionHelpers.getStaticField(PlayerViewPlugin.class, "activeLiveConnections");
        Set<?> records = ReflectionHelpers.getStaticField(PlayerViewPlugin.class, "activeRecordConnections");
        assertTrue(lives.contains(liveConnect) && records.contains(recordConnect));

        // A live channel handler answers a call without params with {res=0}, a record one with
        // NULL_PARAM; with no handler the call is notImplemented.
        host.disposeView(5);
        assertFalse(lives.contains(liveConnect));
        assertEquals("notImplemented", host.call(LIVE + "LV5", "socket/none", Map.of()).toString());
        // Closing the connection shows up in the device's received log as a session-closed line.
        await("device session closed", () -> device.received().contains("session closed " + DID));
        host.disposeView(6);
        assertFalse(records.contains(recordConnect));
        assertEquals("notImplemented", host.call(RECORD + "RV6", "socket/none", null).toString());

        // A second dispose finds no connection and does nothing.
        live.dispose();
        record.dispose();
    }

    @Test
    public void resumeReconnectsALiveViewWhoseDeviceWentAway() {
        view(7, "LV7", 640, true);
        connect(LIVE + "LV7");
        device.stop();
        await("device session closed", () -> device.received().contains("session closed " + DID));
        // After the device goes away, 300 ms of pumping must not start a reconnect on its own.
        host.pump(300);
        assertTrue(host.calls(LIVE + "LV7", "/device/reconnect/start").isEmpty());

        // Only a pause followed by a resume should start the reconnect, within 3 s.
        host.lifecycle("pause");
        host.lifecycle("resume");
        assertNotNull(host.awaitCall(LIVE + "LV7", "/device/reconnect/start", 3000));
    }
}
