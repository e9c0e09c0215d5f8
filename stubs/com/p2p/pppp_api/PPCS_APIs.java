// Stand-in for the PPCS P2P SDK (native library not available here): a real transport over TCP
// to a device at an address from a setting.
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PPCS API over TCP to {@code ppcs.device.host}:{@code ppcs.device.port} (system properties, else
 * env PPCS_DEVICE_HOST / PPCS_DEVICE_PORT, else 127.0.0.1:32108). Frames are
 * {@code [byte channel][int length][bytes]}; length -1 from the app means "open channel".
 * All methods are thread-safe.
 */
public final class PPCS_APIs {
    // Return codes.
    private static final int ERROR_PPCS_SUCCESSFUL = 0;
    private static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    private static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    private static final int ERROR_PPCS_TIME_OUT = -3;
    private static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    private static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    private static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    private static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    private static final int ERROR_PPCS_SESSION_CLOSED_TIMEOUT = -13;
    private static final int ERROR_PPCS_USER_CONNECT_BREAK = -19;

    private static final int CHANNELS = 8;
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int HANDSHAKE_TIMEOUT_MS = 5000;
    private static final int PROBE_TIMEOUT_MS = 300;

    private static final Object LOCK = new Object();
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Set<Pending> PENDING = new HashSet<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);
    private static boolean initialized;

    private PPCS_APIs() {
    }

    /** Returns the API version; no state change. */
    public static int PPCS_GetAPIInformation() {
        // Returns a fixed value here; the PPCS library reports its own version.
        return 0x04000000;
    }

    /** Initializes the API: 0, -2 if already initialized, -5 if {@code initString} is null. */
    public static int PPCS_Initialize(byte[] initString) {
        if (initString == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        synchronized (LOCK) {
            if (initialized) {
                return ERROR_PPCS_ALREADY_INITIALIZED;
            }
            initialized = true;
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    /** Force-closes all sessions and de-initializes: 0, or -1 if not initialized. */
    public static int PPCS_DeInitialize() {
        List<Session> all;
        synchronized (LOCK) {
            if (!initialized) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            initialized = false;
            all = new ArrayList<>(SESSIONS.values());
            SESSIONS.clear();
        }
        for (Session s : all) {
            s.close(ERROR_PPCS_INVALID_SESSION_HANDLE);
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Probes the device address and fills {@code info}: 0, -1 or -5. */
    public static int PPCS_NetworkDetect(st_PPCS_NetInfo info, int udpPort) {
        if (!isInitialized()) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (info == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        info.bFlagServerHello = info.bFlagInternet = 0;
        info.MyLanIP = "0.0.0.0";
        try {
            InetAddress addr = InetAddress.getByName(host());
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(addr, port()), PROBE_TIMEOUT_MS);
                info.bFlagServerHello = 1;
                info.bFlagInternet = 1;
                info.MyLanIP = probe.getLocalAddress().getHostAddress();
            }
        } catch (IOException e) {
            // Flags stay 0.
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Same as {@link #PPCS_NetworkDetect}; {@code serverString} is not interpreted. */
    public static int PPCS_NetworkDetectByServer(st_PPCS_NetInfo info, int udpPort,
            String serverString) {
        return PPCS_NetworkDetect(info, udpPort);
    }

    /**
     * Connects to the device serving {@code did}. Returns a new session handle (&gt; 0), or
     * -1 not initialized, -5 bad DID, -3 unreachable/timeout, -6 DID not served, -19 broken.
     */
    public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
        // bEnableLanSearch and udpPort play no part here, whereas the PPCS library uses them for
        // its LAN search mode and local UDP port.
        if (!isInitialized()) {
            return ERROR_PPCS_NOT_INITIALIZED;
        }
        if (did == null || did.isEmpty()) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Pending p = new Pending();
        synchronized (LOCK) {
            PENDING.add(p);
        }
        try {
            Socket sock = p.socket;
            try {
                sock.connect(new InetSocketAddress(host(), port()), CONNECT_TIMEOUT_MS);
                sock.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
                sock.setTcpNoDelay(true);
                DataOutputStream out = new DataOutputStream(sock.getOutputStream());
                out.writeUTF(did);
                out.flush();
                int answer = sock.getInputStream().read();
                if (answer != 1) {
                    closeQuietly(sock);
                    return p.broken ? ERROR_PPCS_USER_CONNECT_BREAK : ERROR_PPCS_DEVICE_NOT_ONLINE;
                }
                sock.setSoTimeout(0);
                synchronized (LOCK) {
                    PENDING.remove(p);
                    if (p.broken) {
                        closeQuietly(sock);
                        return ERROR_PPCS_USER_CONNECT_BREAK;
                    }
                    if (!initialized) {
                        closeQuietly(sock);
                        return ERROR_PPCS_NOT_INITIALIZED;
                    }
                    Session s = new Session(NEXT_HANDLE.getAndIncrement(), did, sock, out);
                    SESSIONS.put(s.handle, s);
                    s.startReader();
                    return s.handle;
                }
            } catch (IOException e) {
                closeQuietly(sock);
                return p.broken ? ERROR_PPCS_USER_CONNECT_BREAK : ERROR_PPCS_TIME_OUT;
            }
        } finally {
            synchronized (LOCK) {
                PENDING.remove(p);
            }
        }
    }

    /** Same as {@link #PPCS_Connect}; {@code serverString} is not interpreted. */
    public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort,
            String serverString) {
        return PPCS_Connect(did, bEnableLanSearch, udpPort);
    }

    /** Makes every connect in progress return -19; returns 0. */
    public static int PPCS_Connect_Break() {
        synchronized (LOCK) {
            for (Pending p : PENDING) {
                p.broken = true;
                closeQuietly(p.socket);
            }
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Sets {@code readSize[0]} to the bytes waiting on the channel and {@code writeSize[0]} to 0
     * (either may be null). Returns 0 while open or while bytes wait, else the close code; -11, -5.
     */
    public static int PPCS_Check_Buffer(int session, byte channel, int[] writeSize, int[] readSize) {
        Session s = SESSIONS.get(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= CHANNELS) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        s.openChannel(channel);
        synchronized (s) {
            int waiting = s.queues[channel].size();
            if (writeSize != null && writeSize.length > 0) {
                // The write size is always 0 here; the PPCS library reports the bytes still
                // waiting to be sent.
                writeSize[0] = 0;
            }
            if (readSize != null && readSize.length > 0) {
                readSize[0] = waiting;
            }
            return s.closeCode != 0 && waiting == 0 ? s.closeCode : ERROR_PPCS_SUCCESSFUL;
        }
    }

    /**
     * Reads {@code size[0]} bytes (at most {@code buf.length}) into {@code buf}, waiting up to
     * {@code timeoutMs} (&lt;= 0: no limit). Sets {@code size[0]} to the count read. Returns 0 when
     * all arrived, -3 on timeout/interrupt, the close code if the session closed first; -11, -5.
     */
    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = SESSIONS.get(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= CHANNELS || buf == null || size == null || size.length == 0
                || size[0] < 0) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        int want = Math.min(size[0], buf.length);
        s.openChannel(channel);
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        synchronized (s) {
            ByteQueue q = s.queues[channel];
            try {
                while (q.size() < want && s.closeCode == 0) {
                    if (timeoutMs <= 0) {
                        s.wait();
                    } else {
                        long left = (deadline - System.nanoTime()) / 1_000_000L;
                        if (left <= 0) {
                            break;
                        }
                        s.wait(left);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int n = Math.min(want, q.size());
            q.take(buf, n);
            size[0] = n;
            if (n == want) {
                return ERROR_PPCS_SUCCESSFUL;
            }
            return s.closeCode != 0 ? s.closeCode : ERROR_PPCS_TIME_OUT;
        }
    }

    /** Writes {@code size} bytes of {@code buf} as one frame; returns {@code size} or -11/-12/-13/-5. */
    public static int PPCS_Write(int session, byte channel, byte[] buf, int size) {
        Session s = SESSIONS.get(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        int code = s.closeCode;
        if (code != 0) {
            return code;
        }
        if (channel < 0 || channel >= CHANNELS || buf == null || size < 0 || size > buf.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        return s.send(channel, buf, size) ? size : s.closeCode;
    }

    /** Fills {@code info} about an open session: 0, -11, -5 or the close code. */
    public static int PPCS_Check(int session, st_PPCS_Session info) {
        Session s = SESSIONS.get(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        int code = s.closeCode;
        if (code != 0) {
            return code;
        }
        if (info == null) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        Socket sock = s.socket;
        info.Skt = s.handle;
        info.RemoteAddr = sock.getInetAddress().getHostAddress() + ":" + sock.getPort();
        info.MyLocalAddr = sock.getLocalAddress().getHostAddress() + ":" + sock.getLocalPort();
        info.ConnectTime = (int) ((System.currentTimeMillis() - s.connectedAt) / 1000);
        info.DID = s.did;
        info.bMode = 0;
        return ERROR_PPCS_SUCCESSFUL;
    }

    /** Closes the session and forgets its handle: 0 or -11. */
    public static int PPCS_ForceClose(int session) {
        Session s = SESSIONS.remove(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        s.close(ERROR_PPCS_INVALID_SESSION_HANDLE);
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static boolean isInitialized() {
        synchronized (LOCK) {
            return initialized;
        }
    }

    private static String host() {
        return setting("ppcs.device.host", "PPCS_DEVICE_HOST", "127.0.0.1");
    }

    private static int port() {
        try {
            return Integer.parseInt(setting("ppcs.device.port", "PPCS_DEVICE_PORT", "32108").trim());
        } catch (NumberFormatException e) {
            return 32108;
        }
    }

    private static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property);
        if (v == null || v.isEmpty()) {
            v = System.getenv(env);
        }
        return v == null || v.isEmpty() ? fallback : v;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /** A connect in progress. */
    private static final class Pending {
        final Socket socket = new Socket();
        volatile boolean broken;
    }

    /** One connected session; its monitor guards the receive queues and wakes readers. */
    private static final class Session {
        final int handle;
        final String did;
        final Socket socket;
        final DataOutputStream out;
        final long connectedAt = System.currentTimeMillis();
        final ByteQueue[] queues = new ByteQueue[CHANNELS];
        final boolean[] opened = new boolean[CHANNELS];
        volatile int closeCode;

        Session(int handle, String did, Socket socket, DataOutputStream out) {
            this.handle = handle;
            this.did = did;
            this.socket = socket;
            this.out = out;
            for (int i = 0; i < CHANNELS; i++) {
                queues[i] = new ByteQueue();
            }
        }

        void startReader() {
            Thread t = new Thread(this::readLoop, "PPCS-reader-" + handle);
            t.setDaemon(true);
            t.start();
        }

        private void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int ch = in.readUnsignedByte();
                    int len = in.readInt();
                    if (len < 0) {
                        continue;
                    }
                    byte[] data = new byte[len];
                    in.readFully(data);
                    if (ch < CHANNELS) {
                        synchronized (this) {
                            queues[ch].append(data);
                            notifyAll();
                        }
                    }
                }
            } catch (EOFException e) {
                close(ERROR_PPCS_SESSION_CLOSED_REMOTE);
            } catch (IOException e) {
                close(ERROR_PPCS_SESSION_CLOSED_TIMEOUT);
            }
        }

        /** Sends the "open channel" control frame once per channel. */
        void openChannel(int ch) {
            synchronized (this) {
                if (opened[ch] || closeCode != 0) {
                    return;
                }
                opened[ch] = true;
            }
            send(ch, null, -1);
        }

        /** Writes one frame ({@code len} -1 = control frame); false and closed (-13) on error. */
        boolean send(int ch, byte[] buf, int len) {
            synchronized (out) {
                try {
                    out.writeByte(ch);
                    out.writeInt(len);
                    if (len > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    return true;
                } catch (IOException e) {
                    close(ERROR_PPCS_SESSION_CLOSED_TIMEOUT);
                    return false;
                }
            }
        }

        /** Marks the session closed with {@code code} (first code wins), closes the socket, wakes readers. */
        void close(int code) {
            synchronized (this) {
                if (closeCode == 0) {
                    closeCode = code;
                }
                notifyAll();
            }
            closeQuietly(socket);
        }
    }

    /** A growable FIFO of bytes. */
    private static final class ByteQueue {
        private byte[] data = new byte[4096];
        private int start;
        private int end;

        int size() {
            return end - start;
        }

        void append(byte[] b) {
            if (end + b.length > data.length) {
                int n = size();
                byte[] target = n + b.length > data.length
                        ? new byte[Math.max(data.length * 2, n + b.length)] : data;
                System.arraycopy(data, start, target, 0, n);
                data = target;
                start = 0;
                end = n;
            }
            System.arraycopy(b, 0, data, end, b.length);
            end += b.length;
        }

        void take(byte[] dst, int n) {
            System.arraycopy(data, start, dst, 0, n);
            start += n;
            if (start == end) {
                start = 0;
                end = 0;
            }
        }
    }
}
