/*
 * Defers a boolean call on a P2PRecordConnect: kind 0 passes flag to delayedStartConnect, and any
 * other kind passes it to performP2PCleanup, using the flag captured at construction.
 */
package com.tortavo.Util;

public final class RecordFlagTask implements Runnable {
    public final int kind;
    public final P2PRecordConnect connect;
    public final boolean flag;

    public RecordFlagTask(P2PRecordConnect recordConnect, boolean flag, int kind) {
        this.kind = kind;
        this.connect = recordConnect;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.delayedStartConnect(this.flag);
                return;
            default:
                this.connect.performP2PCleanup(this.flag);
                return;
        }
    }
}
