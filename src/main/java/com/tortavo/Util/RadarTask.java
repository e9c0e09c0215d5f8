/*
 * Runs one P2PRadarConnect action when executed: kind 0 calls startReconnectDeviceAsync, as
 * RadarAction's kind 0 does, and any other kind calls clearNotifyThread.
 */
package com.tortavo.Util;

public final class RadarTask implements Runnable {
    public final P2PRadarConnect connect;
    public final int kind;

    public RadarTask(P2PRadarConnect radarConnect, int kind) {
        this.kind = kind;
        this.connect = radarConnect;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.startReconnectDeviceAsync();
                return;
            default:
                this.connect.clearNotifyThread();
                return;
        }
    }
}
