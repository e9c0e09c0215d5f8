/*
 * Returns currentCmdThread of a P2PLiveConnect target for kind 0, of a P2PRadarConnect target for
 * kind 1, and cmdThreadOf of a P2PRecordConnect target for any other kind; a target of the wrong
 * type throws ClassCastException in get.
 */
package com.tortavo.Util;

import java.util.function.Supplier;

public final class ConnectSupplier implements Supplier {
    public final int kind;
    public final Object target;

    public ConnectSupplier(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.kind) {
            case 0:
                return ((P2PLiveConnect)this.target).currentCmdThread();
            case 1:
                return ((P2PRadarConnect)this.target).currentCmdThread();
            default:
                return ((P2PRecordConnect)this.target).cmdThreadOf();
        }
    }
}
