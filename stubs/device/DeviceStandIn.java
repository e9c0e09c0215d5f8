// Stand-in for a camera/doorbell/radar device (no hardware here): a program of its own that
// serves one DID over the PPCS stand-in's TCP transport.
package device;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device side of the PPCS stand-in: checks the DID handshake, answers JSON on channels 0 and 4,
 * sends the notify text on channel 1 and streams video (channel 2) and audio (channel 3) files.
 */
public class DeviceStandIn {
    private static final byte[] MARKER = {-86, -86, -86, -86, 0x55, 0x55, 0x55, 0x55}; // AA AA AA AA 55 55 55 55
    private static final String DELIMITER = "\r\n";
    private static final int FRAME_GAP_MS = 40;
    private static final int AUDIO_FRAME = 320;

    private final String did;
    private final int port;
    private final byte[] video;
    private final byte[] audio;
    private final String notify;
    private final List<String> lines = new ArrayList<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;

    /**
     * Creates a device serving {@code did} on {@code port} (0 = a free port). {@code video},
     * {@code audio} and {@code notify} may be null.
     */
    public DeviceStandIn(String did, int port, byte[] video, byte[] audio, String notify) {
        this.did = did;
        this.port = port;
        this.video = video;
        this.audio = audio;
        this.notify = notify;
    }

    /** Binds on 127.0.0.1, starts the accept thread and returns the bound port. */
    public int start() {
        ServerSocket ss;
        try {
            ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = ss;
        daemon("device-accept", () -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    daemon("device-session", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return ss.getLocalPort();
    }

    /** Closes the server socket and all open sessions (the app then sees EOF). */
    public void stop() {
        if (server != null) {
            closeQuietly(server);
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    /** Returns a copy of every line printed so far, in order. */
    public List<String> received() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Parses the flags, reads the files, starts and waits forever. */
    public static void main(String[] args) throws Exception {
        String did = null;
        String notify = null;
        boolean ok = args.length % 2 == 0;
        int port = 32108;
        byte[] video = null;
        byte[] audio = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--did" -> did = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--video" -> video = Files.readAllBytes(Path.of(args[i + 1]));
                case "--audio" -> audio = Files.readAllBytes(Path.of(args[i + 1]));
                case "--notify" -> notify = args[i + 1];
                default -> ok = false;
            }
        }
        if (did == null || !ok) {
            System.err.println("usage: DeviceStandIn --did DID --port PORT [--video file.h264|file.h265]"
                    + " [--audio file.g711] [--notify text]");
            System.exit(2);
        }
        DeviceStandIn device = new DeviceStandIn(did, port, video, audio, notify);
        device.print("device " + did + " listening on " + device.start());
        Thread.currentThread().join();
    }

    private void print(String line) {
        synchronized (lines) {
            lines.add(line);
            System.out.println(line);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        Conn c = new Conn(s);
        conns.add(c);
        boolean open = false;
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            c.out = new DataOutputStream(s.getOutputStream());
            boolean accepted = did.equals(in.readUTF()); // EOF here: a probe
            c.out.write(accepted ? 1 : 0);
            c.out.flush();
            if (!accepted) {
                return;
            }
            open = true;
            print("session open " + did);
            if (notify != null) {
                c.send(1, (notify + DELIMITER).getBytes(StandardCharsets.UTF_8));
            }
            while (true) {
                int ch = in.readUnsignedByte();
                int len = in.readInt();
                if (len == -1) {
                    openChannel(c, ch);
                } else if (len < 0) {
                    throw new IOException("bad frame length " + len);
                } else {
                    byte[] data = new byte[len];
                    in.readFully(data);
                    onFrame(c, ch, data);
                }
            }
        } catch (IOException e) {
            // probe or connection ended
        } finally {
            c.close();
            conns.remove(c);
            if (open) {
                print("session closed " + did);
            }
        }
    }

    private void onFrame(Conn c, int ch, byte[] data) throws IOException {
        boolean json = ch == 0 || ch == 4;
        String text;
        if (data.length < 20 || !Arrays.equals(data, 0, 8, MARKER, 0, 8)) {
            text = new String(data, StandardCharsets.UTF_8).trim();
            print("recv ch=" + ch + " raw " + (json ? text : "len=" + data.length));
        } else {
            ByteBuffer h = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int type = h.getInt(8);
            int len = Math.max(0, Math.min(h.getInt(12), data.length - 20));
            text = new String(data, 20, len, StandardCharsets.UTF_8).trim();
            print("recv ch=" + ch + " type=" + type + " " + (json ? text : "len=" + h.getInt(12)));
        }
        if (json) {
            String reply = reply(text);
            c.send(ch, (reply + DELIMITER).getBytes(StandardCharsets.UTF_8));
            print("sent ch=" + ch + " " + reply);
        }
    }

    private void openChannel(Conn c, int ch) {
        if (ch == 2 && video != null && c.streaming.add(ch)) {
            List<byte[]> nals = splitAnnexB(video);
            boolean h265 = isH265(nals);
            List<byte[]> frames = new ArrayList<>();
            for (byte[] nal : nals) {
                frames.add(packet(isKey(nal, h265) ? 0 : 1, nal));
            }
            stream(c, 2, "video", frames);
        } else if (ch == 3 && audio != null && c.streaming.add(ch)) {
            List<byte[]> frames = new ArrayList<>();
            for (int i = 0; i < audio.length; i += AUDIO_FRAME) {
                frames.add(packet(3, Arrays.copyOfRange(audio, i, Math.min(i + AUDIO_FRAME, audio.length))));
            }
            stream(c, 3, "audio", frames);
        }
    }

    /** Streams {@code frames} on {@code ch} in a loop, 40 ms apart, until the session ends. */
    private void stream(Conn c, int ch, String what, List<byte[]> frames) {
        if (frames.isEmpty()) {
            return;
        }
        print("stream " + what + " " + frames.size() + " frames");
        daemon("device-" + what, () -> {
            try {
                while (!c.closed) {
                    for (byte[] f : frames) {
                        int now = (int) (System.currentTimeMillis() / 1000);
                        ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN).putInt(16, now);
                        c.send(ch, f);
                        Thread.sleep(FRAME_GAP_MS);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // session ended
            }
        });
    }

    /** Returns the 20-byte header (marker, LE type, LE length, LE epoch seconds) plus payload. */
    private static byte[] packet(int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(MARKER).putInt(type).putInt(payload.length).putInt(0).put(payload);
        return b.array();
    }

    /** Splits an Annex-B stream into NAL units, each starting with 00 00 00 01. */
    static List<byte[]> splitAnnexB(byte[] d) {
        List<int[]> marks = new ArrayList<>(); // {start code start, payload start}
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                marks.add(new int[] {i > 0 && d[i - 1] == 0 ? i - 1 : i, i + 3});
                i += 2;
            }
        }
        if (marks.isEmpty() && d.length > 0) {
            marks.add(new int[] {0, 0});
        }
        List<byte[]> nals = new ArrayList<>();
        for (int k = 0; k < marks.size(); k++) {
            int from = marks.get(k)[1];
            int to = k + 1 < marks.size() ? marks.get(k + 1)[0] : d.length;
            if (to > from) {
                byte[] nal = new byte[4 + to - from];
                nal[3] = 1;
                System.arraycopy(d, from, nal, 4, to - from);
                nals.add(nal);
            }
        }
        return nals;
    }

    /** True if the stream has an H.265 VPS or SPS NAL header (40 01 or 42 01). */
    private static boolean isH265(List<byte[]> nals) {
        for (byte[] n : nals) {
            if (n.length > 5 && (n[4] == 0x40 || n[4] == 0x42) && n[5] == 0x01) {
                return true;
            }
        }
        return false;
    }

    /** True for a key or parameter-set NAL unit (byte 4 is the NAL header). */
    private static boolean isKey(byte[] nal, boolean h265) {
        if (nal.length < 5) {
            return false;
        }
        int b = nal[4] & 0xFF;
        if (!h265) {
            int t = b & 0x1F;
            return t == 5 || t == 7 || t == 8;
        }
        int t = (b >> 1) & 0x3F;
        return b == 0x40 || b == 0x42 || b == 0x44 || (t >= 16 && t <= 23) || (t >= 32 && t <= 34);
    }

    /** Returns the request object with "code":0 added at the front, or {"code":1} if unparsable. */
    static String reply(String request) {
        int open = request.indexOf('{');
        int close = open < 0 ? -1 : objectEnd(request, open);
        if (close < 0) {
            return "{\"code\":1}";
        }
        String body = request.substring(open + 1, close).trim();
        return "{\"code\":0" + (body.isEmpty() ? "" : "," + body) + "}";
    }

    /** Returns the index of the brace closing the JSON object at {@code open}, or -1. */
    private static int objectEnd(String s, int open) {
        int depth = 0;
        boolean inString = false;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return c == '}' ? i : -1;
            }
        }
        return -1;
    }

    private static void closeQuietly(Closeable s) {
        try {
            s.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /** One accepted connection; writes to it are synchronized. */
    private static final class Conn {
        final Socket socket;
        final Set<Integer> streaming = ConcurrentHashMap.newKeySet();
        DataOutputStream out;
        volatile boolean closed;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int ch, byte[] data) throws IOException {
            out.writeByte(ch);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        void close() {
            closed = true;
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                // ignored
            }
            closeQuietly(socket);
        }
    }
}
