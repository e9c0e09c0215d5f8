package com.tortavo.lemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PLiveConnect;

import device.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live connection with the device stand-in, as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class LiveConnectTest {
    private static final String DID = "LIVE-DID";
    private static final String SN = "L1";
    /**
     * Channel name the app uses for the live connection whose sn is SN; it must match the sn
     * passed to createP2pConnect.
     */
    private static final String CHANNEL = "/video/live/channel/" + SN;
    static final byte[] H264 = annexB(0x67, 0x68, 0x65, 0x41, 0x41, 0x41);
    static final byte[] G711 = filled(960);

    private Host host;
    private DeviceStandIn device;
    private File rtspDir;

    /** An Annex-B stream with one NAL unit per header byte; payload bytes are never 0. */
    static byte[] annexB(int... headers) {
        // Each unit is the 0 0 0 1 start code, the header byte, then filled(30 + i); annexB(0x67)
        // alone gives 35 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < headers.length; i++) {
            out.writeBytes(new byte[] {0, 0, 0, 1, (byte) headers[i]});
            out.writeBytes(filled(30 + i));
        }
        return out.toByteArray();
    }

    /**
     * Byte i is 1 + i % 250, so values cycle 1 to 250 and are never 0: i = 249 gives 250, i = 250
     * gives 1.
     */
    static byte[] filled(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (1 + i % 250);
        }
        return bytes;
    }

    @Before
    public void setUp() throws Exception {
        device = new DeviceStandIn(DID, 0, H264, G711, "{\"event\":\"ring\"}");
        // The port and rtsp.dir are set before Host starts MainActivity; tests that switch to a
        // fake device overwrite the port property later.
        System.setProperty("ppcs.device.port", String.valueOf(device.start()));
        rtspDir = Files.createTempDirectory("rtsp").toFile();
        System.setProperty("rtsp.dir", rtspDir.getPath());
        // The printer drops every line, so calls are only checked through host.calls and
        // host.awaitCall.
        host = new Host(line -> { });
    }

    @After
    public void tearDown() {
        // Runs even when a test never connected, so each test ends without a session on CHANNEL.
        host.call(CHANNEL, "socket/disconnect", params(Map.of()));
        device.stop();
    }

    /**
     * Wraps arguments under the params key, the shape the live channel's handlers take.
     */
    static Map<String, Object> params(Map<String, Object> params) {
        return Map.of("params", params);
    }

    /**
     * Waits only for connect/start, so each caller then waits for whichever outcome (success,
     * offline, failed) it expects.
     */
    private void connect(String did) {
        host.call("com.tortavo.lemon.common.channel", "createP2pConnect", Map.of("sn", SN, "isLive", true));
        host.call(CHANNEL, "socket/connect", params(Map.of("did", did, "initString", "INIT")));
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/start", 2000));
    }

    /**
     * Replies arrive only once the device answers, so callers pass the reply to host.await before
     * reading it.
     */
    private Host.Reply info(String uri, Map<String, Object> param) {
        return host.call(CHANNEL, "/request/device/info", params(Map.of("uri", uri, "param", param)));
    }

    private boolean deviceGot(String line) {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            if (device.received().contains(line)) {
                return true;
            }
            host.pump(20);
        }
        return false;
    }

    /**
     * Three requests are sent before any is awaited, so each reply must reach the caller whose uri
     * it carries, not merely the next one in order.
     */
    @Test
    public void connectsAnswersCommandsPicturesAndNotifiesThenDisconnects() {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        assertEquals("{\"event\":\"ring\"}", data(host.awaitCall(CHANNEL, "/device/notify/msg", 3000)));

        Host.Reply status = info("/device/status", Map.of("a", 1));
        Host.Reply battery = info("/device/battery", Map.of("b", 2));
        Host.Reply image = host.call(CHANNEL, "/request/device/image", params(Map.of("uri", "/device/image")));
        assertTrue(host.await(status, 3000).toString().contains("\"uri\":\"/device/status\""));
        assertTrue(host.await(battery, 3000).toString().contains("\"uri\":\"/device/battery\""));
        // The picture reply is the device's JSON text as it arrived, without its delimiter.
        assertEquals("success {\"code\":0,\"uri\":\"/device/image\"}", host.await(image, 3000).toString());

        assertEquals("success {res=1}", host.call(CHANNEL, "socket/disconnect", params(Map.of())).toString());
        assertTrue(deviceGot("session closed " + DID));
    }

    /**
     * A request without uri makes its handler throw; the error reply is already done after call
     * returns, since call runs the main looper, and a later request on the same channel still
     * succeeds.
     */
    @Test
    public void aThrowingHandlerAnswersAnErrorAndTheChannelGoesOn() {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        Host.Reply missingUri = host.call(CHANNEL, "/request/device/info", params(Map.of("param", Map.of("hour", 7))));
        assertEquals("error", missingUri.kind);
        assertEquals("error", missingUri.code);
        assertTrue(host.await(info("/device/status", Map.of()), 3000).toString().contains("\"uri\":\"/device/status\""));
    }

    /**
     * No connect is made here: null arguments and a list in place of a map are both answered
     * res=0.
     */
    @Test
    public void callsWithoutUsableArgumentsAreAnsweredRes0() {
        host.call("com.tortavo.lemon.common.channel", "createP2pConnect", Map.of("sn", SN, "isLive", true));
        assertEquals("success {res=0}", host.call(CHANNEL, "socket/reconnect", null).toString());
        assertEquals("success {res=0}", host.call(CHANNEL, "socket/reconnect", List.of("x")).toString());
    }

    /**
     * First an unknown id is reported offline; then the port points at a socket closed by
     * try-with-resources, so every attempt fails and, after the retries, connect/failed comes with
     * no connect/success.
     */
    @Test
    public void unknownDidIsOfflineAndNoDeviceFailsAfterRetries() throws Exception {
        connect("OTHER-DID");
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/offline", 3000));

        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ppcs.device.port", String.valueOf(closed.getLocalPort()));
        }
        host.call(CHANNEL, "socket/connect", params(Map.of("did", DID, "initString", "INIT")));
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/failed", 5000));
        assertTrue(host.calls(CHANNEL, "/device/connect/success").isEmpty());
    }

    /**
     * Setting PPCS_APIs.NEXT_HANDLE to 0 by reflection makes the next session handle 0, so the
     * test checks that handle 0 is served like any other session.
     */
    @Test
    public void sessionZeroIsServedKeptOnResumeAndClosedOnReconnect() throws Exception {
        Field next = PPCS_APIs.class.getDeclaredField("NEXT_HANDLE");
        next.setAccessible(true);
        ((AtomicInteger) next.get(null)).set(0);
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        Host.Reply image = host.call(CHANNEL, "/request/device/image", params(Map.of("uri", "/device/image")));
        assertEquals("success {\"code\":0,\"uri\":\"/device/image\"}", host.await(image, 3000).toString());

        // A pause and resume followed by 300 ms must not start a reconnect while the session is
        // alive.
        host.lifecycle("pause");
        host.lifecycle("resume");
        host.pump(300);
        assertTrue(host.calls(CHANNEL, "/device/reconnect/start").isEmpty());
        host.call(CHANNEL, "socket/reconnect", params(Map.of()));
        assertTrue(deviceGot("session closed " + DID));
    }

    @Test
    public void reconnectsOnRequestAndWhenTheSessionIsLost() {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        host.call(CHANNEL, "socket/switch/record", params(Map.of()));
        host.call(CHANNEL, "socket/reconnect", params(Map.of()));
        Host.AppCall start = host.awaitCall(CHANNEL, "/device/reconnect/start", 3000);
        assertEquals(0, ((Map<?, ?>) start.arguments).get("type"));
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 2, 3000));

        device.stop();
        host.pump(300);
        // The failed write reports a session code, which starts a reconnect.
        info("/device/status", Map.of());
        assertNotNull(host.awaitCall(CHANNEL, "/device/reconnect/start", 2, 3000));
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/failed", 5000));
    }

    /**
     * With a second connection on sn L2 using OTHER-DID, a reconnect on CHANNEL still succeeds,
     * which it could not if it used OTHER-DID, since that id is reported offline.
     */
    @Test
    public void eachConnectionReconnectsWithItsOwnDid() {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        String other = "/video/live/channel/L2";
        host.call("com.tortavo.lemon.common.channel", "createP2pConnect", Map.of("sn", "L2", "isLive", true));
        host.call(other, "socket/connect", params(Map.of("did", "OTHER-DID", "initString", "INIT")));
        assertNotNull(host.awaitCall(other, "/device/connect/offline", 3000));
        host.call(CHANNEL, "socket/reconnect", params(Map.of()));
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 2, 3000));
        host.call(other, "socket/disconnect", params(Map.of()));
    }

    /**
     * createRTSPServer with all five codec values gets back a link that ends in SN, and pulling
     * writes SN.h264 and SN.g711 into rtsp.dir.
     */
    @Test
    public void pulledFramesReachRtspUntilPaused() throws Exception {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        host.call(CHANNEL, "createRTSPServer", params(Map.of("videoCodec", 0, "audioCodec", 1,
                "sampleRate", 8000, "bitWidth", 16, "channel", 1)));
        assertEquals("rtsp://127.0.0.1:8554/" + SN,
                ((Map<?, ?>) data(host.awaitCall(CHANNEL, "/video/rtsp/link", 2000))).get("url"));

        host.call(CHANNEL, "socket/video/pull", params(Map.of()));
        File video = new File(rtspDir, SN + ".h264");
        File audio = new File(rtspDir, SN + ".g711");
        assertTrue(grows(video, H264.length) && grows(audio, G711.length));
        assertArrayEquals(H264, Arrays.copyOf(Files.readAllBytes(video.toPath()), H264.length));
        // The live status carries a byte count, which must be positive once frames flow.
        assertTrue((Integer) data(host.awaitCall(CHANNEL, "/device/video/live", 3000)) > 0);

        // The 200 ms pump lets frames already on their way land before the length is taken; the
        // file must then not change for 500 ms, and grow again after resume.
        host.call(CHANNEL, "socket/video/paused", params(Map.of()));
        host.pump(200);
        long paused = video.length();
        host.pump(500);
        assertEquals(paused, video.length());
        host.call(CHANNEL, "socket/video/resumed", params(Map.of()));
        assertTrue(grows(video, paused + 1));
    }

    @Test
    public void pullRestartsAVideoThreadThatEnded() {
        // Built directly on the engine's messenger with SN, without createP2pConnect, so this
        // object is the one serving CHANNEL.
        P2PLiveConnect live = new P2PLiveConnect(host.engine.getDartExecutor().getBinaryMessenger(), SN);
        AtomicInteger frames = new AtomicInteger();
        // An error in the first frame's callback ends the video thread.
        live.addLiveVideoCallback((P2PLiveConnect.LiveCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {P2PLiveConnect.LiveCallback.class}, (proxy, method, args) -> {
                    if (frames.incrementAndGet() == 1) {
                        // OutOfMemoryError is an Error, not an Exception, so catch blocks for
                        // Exception do not stop it.
                        throw new OutOfMemoryError("frame");
                    }
                    return null;
                }));
        host.call(CHANNEL, "socket/connect", params(Map.of("did", DID, "initString", "INIT")));
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        host.call(CHANNEL, "socket/video/pull", params(Map.of()));
        host.pump(500);
        // The second pull must start a new video thread for the second frame to reach the
        // callback.
        host.call(CHANNEL, "socket/video/pull", params(Map.of()));
        long end = System.currentTimeMillis() + 3000;
        while (frames.get() < 2 && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        assertTrue(frames.get() >= 2);
    }

    @Test
    public void framesSplitInsideAHeaderAreNotLost() throws Exception {
        // packets lays out frames of a 20-byte header then a payload, on channel 0, and fakeDevice
        // sends them on video channel 2.
        byte[][] payloads = {RecordConnectTest.nal(0x67, 10), RecordConnectTest.nal(0x68, 5),
                RecordConnectTest.nal(0x65, 30), RecordConnectTest.nal(0x41, 15)};
        byte[] stream = RecordConnectTest.packets(0, payloads);
        // The first read ends 12 bytes into the second frame's header, after its marker.
        int cut = 20 + payloads[0].length + 12;
        try (ServerSocket fake = RecordConnectTest.fakeDevice(2, Arrays.copyOf(stream, cut),
                Arrays.copyOfRange(stream, cut, stream.length))) {
            System.setProperty("ppcs.device.port", String.valueOf(fake.getLocalPort()));
            connect(DID);
            assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
            host.call(CHANNEL, "createRTSPServer", params(Map.of("videoCodec", 0, "audioCodec", 1,
                    "sampleRate", 8000, "bitWidth", 16, "channel", 1)));
            host.call(CHANNEL, "socket/video/pull", params(Map.of()));
            File video = new File(rtspDir, SN + ".h264");
            // Expected file contents: the first three payloads back to back, with no header bytes,
            // so the frame whose header was split must still be written whole.
            byte[] delivered = new ByteArrayOutputStream() {{
                writeBytes(payloads[0]);
                writeBytes(payloads[1]);
                writeBytes(payloads[2]);
            }}.toByteArray();
            assertTrue(grows(video, delivered.length));
            assertArrayEquals(delivered, Files.readAllBytes(video.toPath()));
        }
    }

    /** Connects through a fake device that sends text on ch in two pieces, the first cut pieces bytes in. */
    private ServerSocket connectToTextSplit(int ch, String text, int cut) throws Exception {
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.UTF_8);
        ServerSocket fake = RecordConnectTest.fakeDevice(ch, Arrays.copyOf(bytes, cut),
                Arrays.copyOfRange(bytes, cut, bytes.length));
        System.setProperty("ppcs.device.port", String.valueOf(fake.getLocalPort()));
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        return fake;
    }

    @Test
    public void aReplySplitInsideACharacterIsDecodedWhole() throws Exception {
        String reply = "{\"uri\":\"/device/name\",\"name\":\"客厅\"}";
        // Every character before 客 is ASCII, so its char index 30 is also its byte index, and cut
        // 31 ends the first read one byte into its three UTF-8 bytes; the reply must still decode
        // whole on command channel 0.
        try (ServerSocket fake = connectToTextSplit(0, reply, reply.indexOf('客') + 1)) {
            assertEquals("success " + reply, host.await(info("/device/name", Map.of()), 3000).toString());
        }
    }

    @Test
    public void aNotifySplitAcrossReadsArrivesAsOneMessage() throws Exception {
        // The first read holds only five bytes of the notify; after 500 ms exactly one message
        // must have been posted, not two.
        try (ServerSocket fake = connectToTextSplit(1, "{\"event\":\"ring\"}", 5)) {
            assertEquals("{\"event\":\"ring\"}", data(host.awaitCall(CHANNEL, "/device/notify/msg", 3000)));
            host.pump(500);
            assertEquals(1, host.calls(CHANNEL, "/device/notify/msg").size());
        }
    }

    @Test
    public void aPictureReplyOfMoreThan2MbIsAnswered() throws Exception {
        // 2200 * 1024 = 2,252,800 characters, more than 2 MiB (2,097,152 bytes); on picture
        // channel 4 the whole text must come back as the reply value.
        String reply = "{\"uri\":\"/device/image\",\"data\":\"" + "A".repeat(2200 * 1024) + "\"}";
        try (ServerSocket fake = connectToTextSplit(4, reply, 100)) {
            Host.Reply image = host.call(CHANNEL, "/request/device/image", params(Map.of("uri", "/device/image")));
            assertEquals("success", host.await(image, 3000).kind);
            assertEquals(reply, image.value);
        }
    }

    @Test
    public void rtspServerNeedsEveryCodecValue() {
        host.call("com.tortavo.lemon.common.channel", "createP2pConnect", Map.of("sn", SN, "isLive", true));
        // channel is left out, so no RTSP link may be posted within 500 ms.
        host.call(CHANNEL, "createRTSPServer", params(Map.of("videoCodec", 0, "audioCodec", 1, "sampleRate", 8000, "bitWidth", 16)));
        assertNull(host.awaitCall(CHANNEL, "/video/rtsp/link", 500));
    }

    @Test
    public void audioAndEncodedVideoReachTheDevice() {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        assertEquals("success {}", host.call(CHANNEL, "/socket/audio/send", Map.of("params", new byte[10])).toString());
        assertTrue(deviceGot("recv ch=3 type=3 len=10"));

        host.call(CHANNEL, "/socket/video/init", params(Map.of()));
        host.call(CHANNEL, "/socket/video/send", Map.of("params", filled(115200)));
        host.call(CHANNEL, "/socket/video/send", Map.of("params", filled(115200)));
        assertTrue(deviceGot("recv ch=2 type=1 len=115200"));
    }

    @Test
    public void talkStartsAndStopsTheMicrophoneAndStillReachesTheDevice() {
        connect(DID);
        assertNotNull(host.awaitCall(CHANNEL, "/device/connect/success", 3000));
        // Talk type 1 starts HostMicrophone, whose samples come back as /device/recording/data
        // byte arrays.
        Host.Reply start = info("/audio/talk", Map.of("type", 1, "sampleRate", 8000, "bitWidth", 16));
        assertTrue(data(host.awaitCall(CHANNEL, "/device/recording/data", 3000)) instanceof byte[]);
        assertTrue(host.await(start, 3000).toString().contains("\"uri\":\"/audio/talk\""));

        Host.Reply stop = info("/audio/talk", Map.of("type", 0));
        assertTrue(host.await(stop, 3000).toString().contains("\"type\":0"));
        // After a 200 ms settle the count of recording calls must stay the same for 400 ms,
        // showing the microphone stopped.
        host.pump(200);
        int stopped = host.calls(CHANNEL, "/device/recording/data").size();
        host.pump(400);
        assertEquals(stopped, host.calls(CHANNEL, "/device/recording/data").size());
    }

    /**
     * Waits up to 5 s, pumping 50 ms at a time, for the file to reach size bytes.
     */
    private boolean grows(File file, long size) {
        long end = System.currentTimeMillis() + 5000;
        while (file.length() < size && System.currentTimeMillis() < end) {
            host.pump(50);
        }
        return file.length() >= size;
    }

    static Object data(Host.AppCall call) {
        // A timed-out awaitCall returns null, so the test fails here rather than on a cast.
        assertNotNull(call);
        return ((Map<?, ?>) call.arguments).get("data");
    }
}
