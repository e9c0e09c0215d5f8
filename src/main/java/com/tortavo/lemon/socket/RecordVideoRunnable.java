/*
 * Defers one of three methods on a RecordVideoThread, chosen by type: 0 and 1 have their own
 * cases, and any other value calls notifyLoadingStopAgain.
 */
package com.tortavo.lemon.socket;

public final class RecordVideoRunnable implements Runnable {
    public final int type;
    public final RecordVideoThread thread;

    public RecordVideoRunnable(RecordVideoThread thread, int type) {
        this.type = type;
        this.thread = thread;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                this.thread.runNetworkPoorNotice();
                break;
            case 1:
                this.thread.notifyLoadingStop();
                break;
            default:  this.thread.notifyLoadingStopAgain();
                break;
        }
    }
}
