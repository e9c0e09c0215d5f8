package com.tortavo.lemon.socket;

/**
 * Posts a byte count from the record video thread on the main thread. Argument order is arg, then
 * kind, then target, as in DispatchRunnable.
 */
public final class VideoStatusRunnable implements Runnable {
    public final int kind;
    public final RecordVideoThread target;
    public final int arg;

    public VideoStatusRunnable(int arg, int kind, RecordVideoThread target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public void run() {
        RecordVideoThread.postLiveValue(target, arg);
    }
}
