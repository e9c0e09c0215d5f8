/*
 * Defers a boolean call on a P2PRadarConnect: kind 0 passes flag to connectAfterDelay, and any
 * other kind passes it to closeP2PSession, each with the flag captured at construction.
 */
package com.tortavo.Util;

public final class RadarFlagTask implements Runnable {
    public final int kind;
    public final P2PRadarConnect connect;
    public final boolean flag;

    public RadarFlagTask(P2PRadarConnect radarConnect, boolean flag, int kind) {
        this.kind = kind;
        this.connect = radarConnect;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.connectAfterDelay(this.flag);
                return;
            default:
                this.connect.closeP2PSession(this.flag);
                return;
        }
    }
}
