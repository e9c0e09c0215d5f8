package tasks;

import com.tortavo.lemon.socket.RadarAudioThread;

/**
 * Sends one audio frame of the radar audio thread to Flutter, on the thread it is posted to.
 */
public final class AudioDataTask implements Runnable {
    public final RadarAudioThread thread;
    public final int kind;
    public final byte[] data;

    public AudioDataTask(RadarAudioThread thread, int kind, byte[] data) {
        this.thread = thread;
        this.kind = kind;
        this.data = data;
    }

    @Override
    public void run() {
        RadarAudioThread.sendAudioData(thread, data);
    }
}
