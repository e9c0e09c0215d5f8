/*
 * Defers a boolean call on a P2PRadarConnect: kind 0 passes flag to retryConnectAfterDelay, and
 * any other kind passes it to closeP2PSession, using the flag captured at construction rather than
 * any later value.
 */
package com.tortavo.Util;

public final class RadarBooleanTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final P2PRadarConnect connect;

    public RadarBooleanTask(P2PRadarConnect radarConnect, boolean flag, int kind) {
        this.kind = kind;
        this.connect = radarConnect;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.retryConnectAfterDelay(this.flag);
                return;
            default:
                this.connect.closeP2PSession(this.flag);
                return;
        }
    }
}
