package com.tortavo.lemon.socket;

/**
 * Runs the action chosen by kind, passing arg; kind 0 posts a live video byte count, and target
 * must then be a LiveVideoThread, or the cast throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;


    /**
     * Argument order is arg, then kind, then target.
     */
    public DispatchRunnable(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveVideoThread.sendLiveStatus((LiveVideoThread) this.target, this.arg);
                return;
            default:
                return;
        }
    }
}
