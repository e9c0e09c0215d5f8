/*
 * Runs one of two P2PLiveConnect actions when executed: kind 0 calls runReconnect, and any other
 * kind calls clearPictureThread. Holding the connection lets the action be built now and run later
 * on whichever executor receives it.
 */
package com.tortavo.Util;

public final class LiveConnectAction implements Runnable {
    public final P2PLiveConnect connect;
    public final int kind;

    public LiveConnectAction(P2PLiveConnect liveConnect, int kind) {
        this.kind = kind;
        this.connect = liveConnect;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.runReconnect();
                return;
            default:
                this.connect.clearPictureThread();
                return;
        }
    }
}
