/*
 * Exercises P2PRecordConnect on its record channel against a DeviceStandIn listening on loopback,
 * with Host playing the Dart side under Robolectric. setUp starts the device and uses system
 * properties to point PPCS_APIs at the device's port and the RTSP output at a temporary folder. It
 * then calls createP2pConnect on the common channel for R1 with isLive false. Tests call channel
 * methods and check both the replies and the calls made back to the app. Tests that need frames
 * build their own P2PRecordConnect with ownConnection, so this class, as its RecordCallback,
 * collects frames and codecs. Two tests replace the device with fakeDevice, a raw server in
 * PPCS_APIs' framing that sends a packet stream cut inside its headers.
 */
package com.tortavo.lemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PRecordConnect;

import device.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P2PRecordConnect on its channel /video/record/channel/<sn>, against a device on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RecordConnectTest implements P2PRecordConnect.RecordCallback {
    /**
     * R1 is the serial number of the record connection that setUp creates, and CH is its channel
     * path.
     */
    private static final String SN = "R1";
    private static final String CH = "/video/record/channel/" + SN;
    /**
     * Channel of the second record connection, which
     * pulledStreamReachesRtspFilesAndCallbackUntilPaused creates for itself with ownConnection.
     */
    private static final String R2 = "/video/record/channel/R2";
    /**
     * The DID the device in setUp is built with;
     * unservedDidIsOfflineAndMissingDeviceFailsAfterRetries connects with a different one to get
     * the offline report.
     */
    private static final String DID = "CAM1-DID";
    private static final String NOTIFY = "{\"event\":\"ring\"}";
    /**
     * Six H.264 NAL units with header bytes of type 7 (SPS), 8 (PPS), 5 (IDR slice) and three of
     * type 1. Each is 5 bytes of start code and header plus its payload, so 17 + 11 + 45 + 25 + 26
     * + 27 = 151 bytes in all.
     */
    private static final byte[] VIDEO = concat(nal(0x67, 12), nal(0x68, 6), nal(0x65, 40),
            nal(0x41, 20), nal(0x41, 21), nal(0x41, 22));
    /**
     * 700 bytes of G.711 audio, given to the device alongside VIDEO.
     */
    private static final byte[] AUDIO = g711(700);
    /**
     * Arguments for createRTSPServer, wrapped under params like every channel call here.
     */
    private static final Map<String, Object> RTSP = params(Map.of("videoCodec", 0, "audioCodec", 0,
            "sampleRate", 8000, "bitWidth", 16, "channel", 1));

    /**
     * rtsp.dir points at this folder, where the pulled streams are expected as <sn>.h264 and
     * <sn>.g711.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private DeviceStandIn device;
    /**
     * Connection made by the test itself with this class as its callback; null unless a test calls
     * ownConnection, which is why tearDown checks it.
     */
    private P2PRecordConnect own;
    /**
     * Set only by pullSplitStream; tearDown closes it.
     */
    private ServerSocket fake;
    /**
     * Filled by onRecordVideoData with a copy of each delivered frame and its codec, in arrival
     * order; both lists are synchronized so appends and the test's reads are serialized.
     */
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> codecs = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        device = new DeviceStandIn(DID, 0, VIDEO, AUDIO, NOTIFY);
        // PPCS_APIs reads ppcs.device.port on every connect and probe, so this is what points the
        // transport at the device, and a test that sets it again affects only its next connect.
        System.setProperty("ppcs.device.port", String.valueOf(device.start()));
        System.setProperty("rtsp.dir", tmp.getRoot().getPath());
        // The line consumer discards everything the host prints.
        host = new Host(line -> { });
        // Creates the record connection for R1 that the tests reach on CH.
        host.call("com.tortavo.lemon.common.channel", "createP2pConnect", Map.of("sn", SN, "isLive", false));
    }

    @After
    public void tearDown() throws IOException {
        // Disconnects CH in every test, even those that worked on R2 or R3, before the owned
        // connection is cleaned up and the device stopped last.
        host.call(CH, "socket/disconnect", params(Map.of()));
        if (own != null) own.cleanup();
        if (fake != null) fake.close();
        device.stop();
    }

    /**
     * Expects exactly the start report and then the success report among the connect reports, then
     * a disconnect that the device logs as closing the session for DID.
     */
    @Test
    public void connectReportsStartThenSuccessAndDisconnectClosesTheSession() {
        connect(CH);
        // appCalls is streamed while holding its monitor so that calls recorded meanwhile don't
        // interleave with the iteration; filtering to /device/connect/ lets other reports come in
        // between.
        synchronized (host.appCalls) {
            assertEquals(List.of("/device/connect/start", "/device/connect/success"), host.appCalls.stream()
                    .map(c -> c.method).filter(m -> m.startsWith("/device/connect/")).toList());
        }
        assertEquals("{data={}, sn=R1, type=0}",
                Host.format(host.calls(CH, "/device/connect/success").get(0).arguments));
        // The device records the closed session some time after the disconnect reply, so the test
        // polls for it.
        assertEquals("success {res=1}", host.call(CH, "socket/disconnect", params(Map.of())).toString());
        assertTrue(await(() -> device.received().contains("session closed " + DID)));
    }

    @Test
    public void unservedDidIsOfflineAndMissingDeviceFailsAfterRetries() throws IOException {
        // PPCS_APIs turns any handshake answer other than 1 into -6, and for a DID the device does
        // not serve this is expected to surface as an offline report with no success.
        host.call(CH, "socket/connect", params(Map.of("did", "OTHER-DID", "initString", "")));
        assertNotNull(host.awaitCall(CH, "/device/connect/offline", 5000));
        assertNull(host.awaitCall(CH, "/device/connect/success", 300));

        // Binds a free port and closes it at once, so connects to that port are refused and
        // PPCS_Connect returns -3 on every attempt.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ppcs.device.port", String.valueOf(closed.getLocalPort()));
        }
        // Timing starts before the call, so the check below covers all the retry waits.
        long start = System.currentTimeMillis();
        host.call(CH, "socket/connect", params(Map.of("did", DID, "initString", "")));
        assertNotNull(host.awaitCall(CH, "/device/connect/failed", 10000));
        // Three retries, each 300 ms after the attempt before it.
        assertTrue(System.currentTimeMillis() - start >= 900);
        // Start reports are counted over both connects in this test, so 2 means one per
        // socket/connect call and none for the retries.
        assertEquals(2, host.calls(CH, "/device/connect/start").size());
    }

    /**
     * A null argument map and a map without a params key are both refused with an error reply, and
     * neither begins a connect.
     */
    @Test
    public void callsNeedArgumentsWithParams() {
        assertEquals("error NULL_PARAM 参数为null", host.call(CH, "socket/connect", null).toString());
        assertEquals("error PARAM_ERROR 获取params字段失败",
                host.call(CH, "socket/connect", Map.of("did", DID)).toString());
        assertNull(host.awaitCall(CH, "/device/connect/start", 300));
    }

    /**
     * The info request is answered asynchronously, so its reply is awaited, and the device must
     * have received the uri on channel 0 as a type 4 packet; an empty uri is refused at once with
     * code 1.
     */
    @Test
    public void deviceInfoRequestIsAnsweredWithTheDeviceReply() {
        connect(CH);
        Host.Reply reply = host.await(host.call(CH, "/request/device/info",
                params(Map.of("uri", "/device/info/get", "n", 7))), 5000);
        assertTrue(reply.toString(), reply.toString().startsWith("success {\"code\":0"));
        assertTrue(reply.toString(), reply.toString().contains("\"uri\":\"/device/info/get\""));
        assertTrue(device.received().stream()
                .anyMatch(l -> l.startsWith("recv ch=0 type=4 ") && l.contains("/device/info/get")));

        assertEquals("success {\"code\":1,\"msg\":\"URI为空\"}",
                host.call(CH, "/request/device/info", params(Map.of("uri", ""))).toString());
    }

    /**
     * After a pull nothing reports loading; switching to live reports loading/start with type 1
     * and then a live report of type 1, while switching back to record adds no loading report but
     * a further live report of type 0.
     */
    @Test
    public void switchingToTheModeSetSendsLoadingElseRestartsTheReaders() {
        connect(CH);
        assertEquals("success {code=0}", host.call(CH, "socket/video/pull", params(Map.of())).toString());
        assertEquals(0, host.calls(CH, "/device/video/loading/start").size());
        assertEquals("success {code=0}", host.call(CH, "socket/switch/live", params(Map.of())).toString());
        assertEquals("{data={}, sn=R1, type=1}",
                Host.format(host.awaitCall(CH, "/device/video/loading/start", 2000).arguments));
        assertEquals(1, ((Map<?, ?>) host.awaitCall(CH, "/device/video/live", 3000).arguments).get("type"));

        // The count so far goes to awaitCall so the report checked is one after the record switch,
        // not the earlier type 1 report.
        int before = host.calls(CH, "/device/video/live").size();
        assertEquals("success {code=0}", host.call(CH, "socket/switch/record", params(Map.of())).toString());
        assertEquals(0, ((Map<?, ?>) host.awaitCall(CH, "/device/video/live", before + 1, 3000).arguments).get("type"));
        assertEquals(1, host.calls(CH, "/device/video/loading/start").size());
    }

    /**
     * Uses its own connection on R2 so that the callback lists fill; checks the RTSP link, the
     * written files and the frames, then that pausing stops the frames and resuming restarts them.
     */
    @Test
    public void pulledStreamReachesRtspFilesAndCallbackUntilPaused() throws Exception {
        ownConnection("R2");
        connect(R2);
        // The link is expected on loopback port 8554 with the serial number as its path.
        host.call(R2, "createRTSPServer", RTSP);
        assertEquals("{data={url=rtsp://127.0.0.1:8554/R2}, sn=R2, type=0}",
                Host.format(host.awaitCall(R2, "/video/rtsp/link", 2000).arguments));
        host.call(R2, "socket/video/pull", params(Map.of()));

        // The stream loops: the files hold it twice over from its first unit on.
        int v = 2 * VIDEO.length;
        // With 151 video bytes, v is 302 and a is 1400; only these prefixes are compared because
        // the files keep growing while the test reads them.
        int a = 2 * AUDIO.length;
        assertArrayEquals(concat(VIDEO, VIDEO), Arrays.copyOf(awaitFile("R2.h264", v), v));
        assertArrayEquals(concat(AUDIO, AUDIO), Arrays.copyOf(awaitFile("R2.g711", a), a));
        // Each callback frame is one NAL unit with its start code, so the first two are exactly
        // the SPS and PPS units of VIDEO.
        assertArrayEquals(nal(0x67, 12), frames.get(0));
        assertArrayEquals(nal(0x68, 6), frames.get(1));
        // Every frame must be reported with codec 1.
        assertEquals(List.of(1), codecs.stream().distinct().toList());
        // The live report's data must be a positive Integer.
        Object bytes = ((Map<?, ?>) host.awaitCall(R2, "/device/video/live", 3000).arguments).get("data");
        assertTrue(String.valueOf(bytes), (Integer) bytes > 0);

        assertEquals("success {code=0}", host.call(R2, "socket/video/paused", params(Map.of())).toString());
        // The first pump lets frames already under way arrive before the count is taken; none may
        // arrive in the next 500 ms, and more must arrive within 500 ms of resuming.
        host.pump(200);
        int paused = frames.size();
        host.pump(500);
        assertEquals(paused, frames.size());
        assertEquals("success {code=0}", host.call(R2, "socket/video/resumed", params(Map.of())).toString());
        host.pump(500);
        assertTrue(frames.size() > paused);
    }

    /**
     * Expects NOTIFY as a notify report once connected, and audio sent with a raw byte[] as
     * params, not a map, to reach the device on channel 3 as a type 3 packet of 160 bytes.
     */
    @Test
    public void audioSentReachesTheDeviceAndNotifyTextArrives() {
        connect(CH);
        assertEquals("{data=" + NOTIFY + ", sn=R1, type=0}",
                Host.format(host.awaitCall(CH, "/device/notify/msg", 3000).arguments));
        assertEquals("success {}",
                host.call(CH, "/socket/audio/send", Map.of("params", new byte[160])).toString());
        assertTrue(await(() -> device.received().contains("recv ch=3 type=3 len=160")));
    }

    @Test
    public void videoFramesSplitAcrossReadsReachTheCallback() throws Exception {
        // Payloads are 6, 10, 35, 20 and 21 bytes, so the 192-byte stream arrives as pieces of 38,
        // 85 and 69 bytes, cut inside the second and fourth headers.
        byte[][] payloads = {nal(0x67, 1), nal(0x68, 5), nal(0x65, 30), nal(0x41, 15), nal(0x41, 16)};
        pullSplitStream(2, payloads);
        await(() -> frames.size() >= 4);
        // The extra pump shows that no fifth frame comes out later.
        host.pump(300);
        assertEquals(4, frames.size()); // the last frame waits for a next marker
        for (int i = 0; i < 4; i++) {
            assertArrayEquals("frame " + i, payloads[i], frames.get(i));
        }
    }

    @Test
    public void audioFramesSplitAcrossReadsReachTheG711File() throws Exception {
        // Payloads of 6, 161, 162, 163 and 164 bytes give 756 bytes of packets, cut into pieces of
        // 38, 363 and 355 bytes.
        byte[][] payloads = {g711(6), g711(161), g711(162), g711(163), g711(164)};
        pullSplitStream(3, payloads);
        // Only the first four payloads are expected in the file, as the video test expects only
        // four frames.
        byte[] expected = concat(payloads[0], payloads[1], payloads[2], payloads[3]);
        assertArrayEquals(expected, awaitFile("R3.g711", expected.length));
    }

    /**
     * Losing the device, then going to the background and back, must report reconnect/start; the
     * pump gives the connection time to see the closed session first.
     */
    @Test
    public void foregroundAfterTheDeviceIsLostStartsAReconnect() {
        connect(CH);
        device.stop();
        host.pump(200);
        host.lifecycle("pause");
        host.lifecycle("resume");
        assertEquals("{data={}, sn=R1, type=0}",
                Host.format(host.awaitCall(CH, "/device/reconnect/start", 2000).arguments));
    }

    /**
     * Pulls on R3 from a fake device that sends payloads on ch in three pieces, each of the first
     * two ending 12 bytes into a header (after its marker): the second frame's, which follows a
     * 6-byte payload, and the fourth frame's.
     */
    private void pullSplitStream(int ch, byte[][] payloads) throws IOException {
        // Video on channel 2 is packed as type 0, any other channel as type 3.
        byte[] stream = packets(ch == 2 ? 0 : 3, payloads);
        // The first header's 20 bytes, the first payload, then 12 bytes of the second header (8 of
        // marker, 4 of type); with a 6-byte payload this cuts at 38.
        int first = 20 + payloads[0].length + 12;
        // Three whole packets (60 header bytes and three payloads) plus the same 12 bytes of the
        // fourth header.
        int second = 60 + payloads[0].length + payloads[1].length + payloads[2].length + 12;
        fake = fakeDevice(ch, Arrays.copyOf(stream, first), Arrays.copyOfRange(stream, first, second),
                Arrays.copyOfRange(stream, second, stream.length));
        // Repoints PPCS_APIs at the fake device before R3 is created and connected.
        System.setProperty("ppcs.device.port", String.valueOf(fake.getLocalPort()));
        ownConnection("R3");
        connect("/video/record/channel/R3");
        host.call("/video/record/channel/R3", "createRTSPServer", RTSP);
        host.call("/video/record/channel/R3", "socket/video/pull", params(Map.of()));
    }

    /**
     * Every channel call here takes its arguments as a map under the key params.
     */
    private static Map<String, Object> params(Map<String, Object> params) {
        return Map.of("params", params);
    }

    /**
     * Fails the test unless the reply is code 0 and a success report comes within 5 s.
     */
    private void connect(String channel) {
        assertEquals("success {code=0}",
                host.call(channel, "socket/connect", params(Map.of("did", DID, "initString", ""))).toString());
        assertNotNull("connect/success", host.awaitCall(channel, "/device/connect/success", 5000));
    }

    private void ownConnection(String sn) {
        // The connection talks over the host engine's binary messenger, and this test becomes its
        // record callback.
        own = new P2PRecordConnect(host.engine.getDartExecutor().getBinaryMessenger(), sn);
        own.addRecordVideoCallback(this);
    }

    @Override
    public void onRecordVideoData(byte[] data, int length, int codec) {
        codecs.add(codec);
        // Copies only the first length bytes, as data may be longer than the frame.
        frames.add(Arrays.copyOf(data, length));
    }

    /**
     * No test checks these callbacks.
     */
    @Override public void changeRecordStreamType() { }
    @Override public void pauseRecordPlayer() { }
    @Override public void onRecordVideoSizeUpdate(int width, int height) { }
    @Override public void onRecordVideoSnapImage(String path, P2PLiveConnect.SnapImageCallback c) { }
    @Override public void clearRecordVideoCache() { }

    /** Pumps the main looper until done holds, at most 5 s; returns done's last value. */
    private boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        // Pumps in 20 ms steps; done is evaluated once more after the loop, so a condition met in
        // the last step still counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pump(20);
        }
        return done.getAsBoolean();
    }

    private byte[] awaitFile(String name, int atLeast) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // The failure message shows how many bytes the file reached.
        assertTrue(name + " has " + file.length() + " bytes", await(() -> file.length() >= atLeast));
        return Files.readAllBytes(file.toPath());
    }

    /** An H.264 NAL unit: start code, header byte, then len payload bytes without zeros. */
    static byte[] nal(int header, int len) {
        // Start code 0 0 0 1, the header, then len zero bytes that the loop overwrites.
        byte[] b = concat(new byte[] {0, 0, 0, 1, (byte) header}, new byte[len]);
        // Payload bytes run from 0x10 to 0x6F, so no payload holds a start code or the 0xAA of the
        // frame marker; for header 0x67 the first byte is 0x10 + (0x67 + 5) % 0x60 = 0x1C.
        for (int i = 5; i < b.length; i++) b[i] = (byte) (0x10 + (header + i) % 0x60);
        return b;
    }

    /** G.711 bytes without the frame marker's bytes AA and 55. */
    private static byte[] g711(int len) {
        byte[] b = new byte[len];
        // Values fall from 0xD5 to 0xAE and repeat every 40 bytes, so neither 0xAA nor 0x55
        // occurs.
        for (int i = 0; i < len; i++) b[i] = (byte) (0xD5 - i % 40);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** Device frames: 20-byte header (marker, LE type, LE length, LE epoch seconds), then payload. */
    static byte[] packets(int type, byte[]... payloads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : payloads) {
            ByteBuffer h = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            // -86 is 0xAA, so the marker is AA AA AA AA 55 55 55 55, and with three 4-byte ints
            // the header is 20 bytes; epoch seconds are truncated to an int.
            h.put(new byte[] {-86, -86, -86, -86, 0x55, 0x55, 0x55, 0x55}).putInt(type).putInt(p.length)
                    .putInt((int) (System.currentTimeMillis() / 1000));
            out.writeBytes(h.array());
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /**
     * A device in the PPCS stand-in's framing: when channel ch opens (on the request channels 0
     * and 4, when a request arrives) it sends the pieces 300 ms apart.
     */
    static ServerSocket fakeDevice(int ch, byte[]... pieces) throws IOException {
        // A free port on loopback, backlog 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Serves one connection at a time until the server is closed; closing it makes accept
            // throw, the catch absorbs that and the loop ends.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    in.readUTF(); // EOF here: the network probe
                    // Answers 1 to any DID, which PPCS_Connect takes as the device serving it.
                    out.write(1);
                    while (true) {
                        // Reads frames in PPCS_APIs' framing and skips their payloads; the loop
                        // ends when the app closes the socket and this read throws.
                        int channel = in.readUnsignedByte();
                        int len = in.readInt();
                        if (len > 0) {
                            in.skipNBytes(len);
                        }
                        // On channels 0 and 4 the pieces answer a data frame (a request); on other
                        // channels they follow the open frame of length -1, which PPCS_APIs sends
                        // once per channel and session.
                        if (channel == ch && (ch == 0 || ch == 4 ? len > 0 : len == -1)) {
                            for (byte[] piece : pieces) {
                                out.writeByte(ch);
                                out.writeInt(piece.length);
                                out.write(piece);
                                // The 300 ms gap makes each piece arrive on its own at the app's
                                // reader.
                                Thread.sleep(300);
                            }
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // probe or session ended
                }
            }
        }, "fake-device");
        // A daemon thread, so it never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}
