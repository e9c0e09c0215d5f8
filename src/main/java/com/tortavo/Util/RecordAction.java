/*
 * Runs one P2PRecordConnect action when executed: kind 0 calls runReconnect, and any other kind
 * calls clearNotifyThread, on the connection fixed at construction.
 */
package com.tortavo.Util;

public final class RecordAction implements Runnable {
    public final int kind;
    public final P2PRecordConnect connect;

    public RecordAction(P2PRecordConnect recordConnect, int kind) {
        this.kind = kind;
        this.connect = recordConnect;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.connect.runReconnect();
                return;
            default:
                this.connect.clearNotifyThread();
                return;
        }
    }
}
