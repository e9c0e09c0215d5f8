/*
 * Defers a P2PLiveConnect call that takes a boolean: kind 0 passes flag to retryConnectDelayed,
 * and any other kind passes it to closeP2PSession. Both values are fixed at construction, so the
 * later call uses them.
 */
package com.tortavo.Util;

public final class LiveConnectFlagTask implements Runnable {
    public final int kind;
    public final P2PLiveConnect connect;
    public final boolean flag;

    public LiveConnectFlagTask(P2PLiveConnect liveConnect, boolean flag, int kind) {
        this.kind = kind;
        this.connect = liveConnect;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.retryConnectDelayed(this.flag);
                return;
            default:
                this.connect.closeP2PSession(this.flag);
                return;
        }
    }
}
