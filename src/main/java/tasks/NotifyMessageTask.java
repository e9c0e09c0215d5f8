package tasks;

import com.tortavo.lemon.socket.RadarNotifyThread;

/**
 * Sends one notify message of the radar notify thread to Flutter, on the thread it is posted to.
 */
public final class NotifyMessageTask implements Runnable {
    public final RadarNotifyThread thread;
    public final int kind;
    public final String message;

    public NotifyMessageTask(RadarNotifyThread thread, int kind, String message) {
        this.thread = thread;
        this.kind = kind;
        this.message = message;
    }

    @Override
    public void run() {
        RadarNotifyThread.postNotifyMessage(thread, message);
    }
}
