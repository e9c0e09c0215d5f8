/*
 * Runs one P2PRadarConnect action when executed: kind 0 calls startReconnectDeviceAsync, and any
 * other kind calls clearCmdThread. The connection is fixed at construction, so the Runnable can be
 * handed to an executor and run later.
 */
package com.tortavo.Util;

public final class RadarAction implements Runnable {
    public final P2PRadarConnect connect;
    public final int kind;

    public RadarAction(P2PRadarConnect radarConnect, int kind) {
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
                this.connect.clearCmdThread();
                return;
        }
    }
}
