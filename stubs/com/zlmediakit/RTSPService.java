// Stand-in for ZLMediaKit's RTSP service (no media server here): it reports
// rtsp://<rtsp.host>/<sn> through its delegate and writes the frames it is given to files
// <sn>.h264, <sn>.h265 and <sn>.g711 under the directory rtsp.dir.
package com.zlmediakit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** One stream per device serial number. */
public class RTSPService {
    /** The service's states, reported through Delegate.onStateChanged. */
    public enum State { IDLE, RUNNING, STOPPED }

    /** Errors reported through Delegate.onError. */
    public enum ErrorCode {
        WRITE_FAILED(1);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Receives the service's link, state and errors. */
    public interface Delegate {
        void onSendChannelMessage(RTSPService service, String url);

        void onStateChanged(RTSPService service, State state);

        void onStartPlay(RTSPService service, String sn);

        void onStopPlay(RTSPService service, String sn);

        void onError(RTSPService service, ErrorCode errorCode, String sn);
    }

    private final String sn;
    private final boolean withAudio;
    private final Map<String, OutputStream> outputs = new HashMap<>();
    private Delegate delegate;
    private State state = State.IDLE;

    public RTSPService(String sn, boolean withAudio) {
        this.sn = sn;
        this.withAudio = withAudio;
    }

    /** Makes the output directory. */
    public static void initZLMediaKit() {
        outputDir().mkdirs();
    }

    static File outputDir() {
        return new File(setting("rtsp.dir", "RTSP_DIR", System.getProperty("java.io.tmpdir") + "/rtsp"));
    }

    private static String setting(String property, String env, String fallback) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(env);
        }
        return value == null ? fallback : value;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Starts the stream and reports its link; the codec values only describe the input. */
    public synchronized void start(int videoCodec, int audioCodec, int sampleRate, int bitWidth, int channel) {
        initZLMediaKit();
        setState(State.RUNNING);
        if (delegate != null) {
            delegate.onSendChannelMessage(this, "rtsp://" + setting("rtsp.host", "RTSP_HOST", "127.0.0.1:8554") + "/" + sn);
        }
    }

    public synchronized void stop() {
        for (OutputStream output : outputs.values()) {
            try {
                output.close();
            } catch (IOException ignored) {
                // closing only
            }
        }
        outputs.clear();
        if (state == State.RUNNING) {
            setState(State.STOPPED);
        }
    }

    public void inputH264Frame(byte[] data, int pts, int dts) {
        write("h264", data);
    }

    public void inputH265Frame(byte[] data, int pts, int dts) {
        write("h265", data);
    }

    public void inputG711Frame(byte[] data, int timestamp) {
        if (withAudio) {
            write("g711", data);
        }
    }

    private synchronized void write(String kind, byte[] data) {
        if (state != State.RUNNING) {
            return;
        }
        try {
            OutputStream output = outputs.get(kind);
            if (output == null) {
                output = new FileOutputStream(new File(outputDir(), sn + "." + kind));
                outputs.put(kind, output);
            }
            output.write(data);
            output.flush();
        } catch (IOException e) {
            if (delegate != null) {
                delegate.onError(this, ErrorCode.WRITE_FAILED, sn);
            }
        }
    }

    private void setState(State newState) {
        state = newState;
        if (delegate != null) {
            delegate.onStateChanged(this, newState);
        }
    }
}
