package com.tortavo.lemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.DeviceStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The radar connection (initRadarP2p) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadarConnectTest {
    private static final String COMMON = "com.tortavo.lemon.common.channel";
    private static final String SN = "RADAR1";
    private static final String LIVE = "/video/live/channel/" + SN;
    private static final String DID = "RADAR-DID";
    /**
     * The text the device pushes; it should reach the app as the data of /device/notify/msg.
     */
    private static final String NOTIFY = "{\"event\":\"radar\"}";
    /**
     * 1600 bytes make five 320-byte frames, which matches the "stream audio 5 frames" line the
     * device logs.
     */
    private static final byte[] AUDIO = new byte[1600];
    private static final long WAIT = 5000;

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // Values run from 1 to 199 and repeat every 199 bytes. The frame offsets 0, 320, 640,
            // 960 and 1280 fall at 0, 121, 43, 164 and 86 modulo 199, so no two frames are equal
            // and a received frame matches exactly one offset.
            AUDIO[i] = (byte) (i % 199 + 1);
        }
    }

    private Host host;
    private DeviceStandIn device;

    @Before
    public void setUp() {
        // This device has no video, only audio and notify.
        device = new DeviceStandIn(DID, 0, null, AUDIO, NOTIFY);
        // The property is set before the Host is built, so the radar connection made in setUp
        // already sees this port.
        System.setProperty("ppcs.device.port", String.valueOf(device.start()));
        host = new Host(line -> { });
        // Every test starts with the radar handler registered for SN.
        assertEquals("success success", host.call(COMMON, "initRadarP2p", Map.of("sn", SN)).toString());
    }

    @After
    public void tearDown() {
        // The finally block stops the device and clears the port even if the release call throws.
        try {
            host.call(COMMON, "releaseRadarP2p", null);
        } finally {
            device.stop();
            System.clearProperty("ppcs.device.port");
        }
    }

    private Host.Reply live(String channel, String method, Map<String, Object> params) {
        // Channel methods take their arguments wrapped under "params".
        return host.call(channel, method, Map.of("params", params));
    }

    private void connect(String channel, String did) {
        live(channel, "socket/connect", Map.of("did", did));
    }

    /** Connects to DID on LIVE and waits for /device/connect/success. */
    private void connected() {
        connect(LIVE, DID);
        assertNotNull("no connect success", host.awaitCall(LIVE, "/device/connect/success", WAIT));
    }

    /** The /device/connect/* events on the channel, in order. */
    private List<String> connectEvents(String channel) {
        // The loop holds the list's own lock while copying, so a call appended meanwhile cannot
        // change the list during the stream.
        synchronized (host.appCalls) {
            return host.appCalls.stream()
                    .filter(c -> c.channel.equals(channel) && c.method.startsWith("/device/connect/"))
                    .map(c -> c.method + " " + Host.format(c.arguments))
                    .collect(Collectors.toList());
        }
    }

    private boolean deviceSaw(String line) {
        // Polls the device log for up to WAIT ms, pumping 20 ms at a time, and returns false on
        // timeout so the caller's assert reports it.
        long end = System.currentTimeMillis() + WAIT;
        while (!device.received().contains(line)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.pump(20);
        }
        return true;
    }

    private int count(String method) {
        return host.calls(LIVE, method).size();
    }

    @Test
    public void connectSucceedsAndDisconnectClosesTheSession() {
        // A null argument is rejected straight away, before any connect event is sent.
        assertEquals("error NULL_PARAMS Parameters cannot be null",
                host.call(LIVE, "socket/connect", null).toString());

        connected();
        // Each event carries the sn and type 3; start always comes before the outcome.
        assertEquals(List.of("/device/connect/start {data={}, sn=RADAR1, type=3}",
                "/device/connect/success {data={}, sn=RADAR1, type=3}"), connectEvents(LIVE));
        assertTrue(deviceSaw("session open " + DID));
        // The audio reader opened the device's audio channel.
        assertTrue(deviceSaw("stream audio 5 frames"));

        // Disconnect answers {res=1} at once, and the session close is then seen on the device
        // side.
        assertEquals("success {res=1}", live(LIVE, "socket/disconnect", Map.of()).toString());
        assertTrue(deviceSaw("session closed " + DID));
    }

    @Test
    public void releaseAnswersAndClosesTheSession() {
        connected();
        assertEquals("success {res=1}", live(LIVE, "socket/release", Map.of()).toString());
        assertTrue(deviceSaw("session closed " + DID));
        // After release the channel has no handler, so even disconnect is notImplemented.
        assertEquals("notImplemented", live(LIVE, "socket/disconnect", Map.of()).toString());
    }

    @Test
    public void didTheDeviceDoesNotServeIsOfflineAndTheNextConnectOrReconnectIsTaken() {
        // Connect answers {code=0} at once; the outcome arrives later as an event.
        assertEquals("success {code=0}", live(LIVE, "socket/connect", Map.of("did", "OTHER-DID")).toString());
        assertNotNull(host.awaitCall(LIVE, "/device/connect/offline", WAIT));
        assertEquals(List.of("/device/connect/start {data={}, sn=RADAR1, type=3}",
                "/device/connect/offline {data={}, sn=RADAR1, type=3}"), connectEvents(LIVE));
        connected();

        // A reconnect finds the device offline; the next one, with the device back, connects.
        String port = System.getProperty("ppcs.device.port");
        DeviceStandIn other = new DeviceStandIn("OTHER-DID", 0, null, null, null);
        System.setProperty("ppcs.device.port", String.valueOf(other.start()));
        assertEquals("success {code=0}", live(LIVE, "socket/reconnect", Map.of()).toString());
        // The 2 waits for a second offline event, because the first came from the connect above.
        assertNotNull(host.awaitCall(LIVE, "/device/connect/offline", 2, WAIT));
        other.stop();
        System.setProperty("ppcs.device.port", port);
        live(LIVE, "socket/reconnect", Map.of());
        // The second success event, after the one from connected(), shows the reconnect was taken
        // and not ignored.
        assertNotNull("reconnect ignored", host.awaitCall(LIVE, "/device/connect/success", 2, WAIT));
    }

    @Test
    public void noDeviceListeningFailsAndTheNextConnectIsTaken() throws IOException {
        String port = System.getProperty("ppcs.device.port");
        // Binding an ephemeral port and closing it at once leaves a port that has no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("ppcs.device.port", String.valueOf(closed.getLocalPort()));
        }
        connect(LIVE, DID);
        assertNotNull(host.awaitCall(LIVE, "/device/connect/failed", WAIT));
        assertEquals(List.of("/device/connect/start {data={}, sn=RADAR1, type=3}",
                "/device/connect/failed {data={}, sn=RADAR1, type=3}"), connectEvents(LIVE));
        System.setProperty("ppcs.device.port", port);
        connected();
    }

    @Test
    public void disconnectDuringAConnectStopsItsRetries() throws IOException {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("ppcs.device.port", String.valueOf(closed.getLocalPort()));
        }
        connect(LIVE, DID);
        assertEquals("success {res=1}", live(LIVE, "socket/disconnect", Map.of()).toString());
        // Once disconnected, the connect's retries end without a failed event, even after 2 s.
        assertNull(host.awaitCall(LIVE, "/device/connect/failed", 2000));
    }

    @Test
    public void aNotifySplitAcrossReadsArrivesAsOneMessage() throws IOException {
        byte[] text = (NOTIFY + "\r\n").getBytes(StandardCharsets.UTF_8);
        // The fake device sends the notify line in two pieces, the first 5 bytes and then the
        // rest, so the app must join reads up to the CRLF.
        try (ServerSocket fake = RecordConnectTest.fakeDevice(1, Arrays.copyOf(text, 5),
                Arrays.copyOfRange(text, 5, text.length))) {
            System.setProperty("ppcs.device.port", String.valueOf(fake.getLocalPort()));
            connected();
            Host.AppCall notify = host.awaitCall(LIVE, "/device/notify/msg", WAIT);
            assertNotNull("no notify", notify);
            assertEquals(NOTIFY, ((Map<?, ?>) notify.arguments).get("data"));
            // Extra pumping checks that the two pieces did not also produce a second message.
            host.pump(500);
            assertEquals(1, count("/device/notify/msg"));
        }
    }

    @Test
    public void deviceInfoRequestIsAnsweredWithTheDeviceReply() {
        connected();
        Host.Reply reply = host.await(live(LIVE, "/request/device/info", Map.of("uri", "/device/info")), WAIT);
        assertEquals("success", reply.kind);
        assertTrue(reply.value.toString(), reply.value.toString().contains("\"uri\":\"/device/info\""));
        // The request reached the device as a logged receive on ch=0 type=4 carrying the uri.
        assertTrue(device.received().stream().anyMatch(l -> l.startsWith("recv ch=0 type=4 ") && l.contains("/device/info")));
    }

    @Test
    public void talkStartsAndStopsTheMicrophone() {
        connected();
        Host.Reply start = host.await(live(LIVE, "/request/device/info", Map.of("uri", "/audio/talk",
                "param", Map.of("type", 1, "sampleRate", 8000, "bitWidth", 16))), WAIT);
        assertTrue(String.valueOf(start.value), String.valueOf(start.value).contains("/audio/talk"));
        Host.AppCall first = host.awaitCall(LIVE, "/device/recording/data", WAIT);
        assertNotNull("no microphone data", first);
        assertTrue(((Map<?, ?>) first.arguments).get("data") instanceof byte[]);
        // Waiting for a fifth data event shows the microphone keeps delivering rather than sending
        // once.
        assertNotNull("microphone data stopped", host.awaitCall(LIVE, "/device/recording/data", 5, WAIT));

        Host.Reply stop = host.await(live(LIVE, "/request/device/info", Map.of("uri", "/audio/talk",
                "param", Map.of("type", 0))), WAIT);
        assertTrue(String.valueOf(stop.value), String.valueOf(stop.value).contains("/audio/talk"));
        // The 200 ms let any delivery already under way arrive before counting; the count must
        // then stay the same for 500 ms more.
        host.pump(200);
        int stopped = count("/device/recording/data");
        host.pump(500);
        assertEquals(stopped, count("/device/recording/data"));
    }

    @Test
    public void deviceAudioAndNotifyReachDartAndPauseStopsAudio() {
        connected();
        Host.AppCall notify = host.awaitCall(LIVE, "/device/notify/msg", WAIT);
        assertNotNull("no notify", notify);
        assertEquals(NOTIFY, ((Map<?, ?>) notify.arguments).get("data"));

        Host.AppCall audio = host.awaitCall(LIVE, "/device/audio/data", WAIT);
        assertNotNull("no audio", audio);
        Map<?, ?> args = (Map<?, ?>) audio.arguments;
        assertEquals(SN, args.get("sn"));
        byte[] frame = (byte[]) args.get("data");
        assertEquals(320, frame.length);
        int boundary = -1;
        // Tries each of the five frame offsets, 0 to 1280 in steps of 320.
        for (int i = 0; i < AUDIO.length; i += 320) {
            if (Arrays.equals(frame, Arrays.copyOfRange(AUDIO, i, i + 320))) {
                boundary = i;
            }
        }
        assertTrue("frame is not the device's bytes at a frame boundary", boundary >= 0);

        assertEquals("success {code=0}", host.call(LIVE, "socket/video/paused", Map.of("params", Map.of())).toString());
        // After 300 ms of settling, the audio count must not grow while paused.
        host.pump(300);
        int paused = count("/device/audio/data");
        host.pump(600);
        assertEquals(paused, count("/device/audio/data"));

        assertEquals("success {code=0}", host.call(LIVE, "socket/video/resumed", Map.of("params", Map.of())).toString());
        // Resume should bring at least three more audio events beyond the paused count.
        assertNotNull("audio did not resume", host.awaitCall(LIVE, "/device/audio/data", paused + 3, WAIT));
    }

    @Test
    public void audioSendReachesTheDeviceAudioChannel() {
        connected();
        byte[] pcm = new byte[160];
        Arrays.fill(pcm, (byte) 9);
        // Audio send takes the raw bytes as its argument, not a params map, and answers with an
        // empty map.
        assertEquals("success {}", host.call(LIVE, "/socket/audio/send", pcm).toString());
        // The 160 bytes arrive on the device's ch=3 as a type=3 receive.
        assertTrue(deviceSaw("recv ch=3 type=3 len=160"));
    }

    @Test
    public void releaseRadarP2pClosesTheSessionAndTheChannel() {
        connected();
        // Releasing through the common channel both unregisters the handler and closes the
        // session.
        assertEquals("success success", host.call(COMMON, "releaseRadarP2p", null).toString());
        assertEquals("notImplemented", live(LIVE, "socket/disconnect", Map.of()).toString());
        assertTrue(deviceSaw("session closed " + DID));
    }

    @Test
    public void secondInitRadarP2pReplacesTheFirst() {
        connected();
        String live2 = "/video/live/channel/RADAR2";
        // A second init closes the first session and removes RADAR1's handler before RADAR2's
        // takes over.
        assertEquals("success success", host.call(COMMON, "initRadarP2p", Map.of("sn", "RADAR2")).toString());
        assertTrue(deviceSaw("session closed " + DID));
        assertEquals("notImplemented", live(LIVE, "socket/disconnect", Map.of()).toString());

        connect(live2, DID);
        assertNotNull(host.awaitCall(live2, "/device/connect/success", WAIT));
        // Events on the new channel carry the new sn.
        assertEquals(List.of("/device/connect/start {data={}, sn=RADAR2, type=3}",
                "/device/connect/success {data={}, sn=RADAR2, type=3}"), connectEvents(live2));
    }
}
