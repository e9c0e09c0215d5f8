package com.tortavo.Util;

/**
 * Carries a boolean to the radar connection. Kind 0 starts connecting after a delay, and any other
 * kind runs the P2P cleanup.
 */
public final class RadarFlagTask implements Runnable {
    public final int kind;
    public final P2PRadarConnect connect;
    public final boolean flag;

    public RadarFlagTask(P2PRadarConnect radarConnect, boolean auto, int i) {
        this.kind = i;
        this.connect = radarConnect;
        this.flag = auto;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                P2PRadarConnect.delayedStartConnect(this.connect, this.flag);
                return;
            default:
                P2PRadarConnect.runP2PCleanup(this.connect, this.flag);
                return;
        }
    }
}
