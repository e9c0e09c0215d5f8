/*
 * Returns currentNotifyThread of the stored P2PRadarConnect for kind 0 and currentDataThread for
 * any other kind, so one class serves as two suppliers chosen at construction.
 */
package com.tortavo.Util;

import java.util.function.Supplier;

public final class RadarSupplier implements Supplier {
    public final int kind;
    public final P2PRadarConnect connect;

    public RadarSupplier(P2PRadarConnect radarConnect, int kind) {
        this.kind = kind;
        this.connect = radarConnect;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.kind) {
            case 0:
                return this.connect.currentNotifyThread();
            default:
                return this.connect.currentDataThread();
        }
    }
}
