/*
 * Returns currentPictureThread of a P2PLiveConnect target for kind 0 and notifyThreadOf of a
 * P2PRecordConnect target for any other kind; a target of the wrong type throws ClassCastException
 * when get runs.
 */
package com.tortavo.Util;

import java.util.function.Supplier;

public final class LiveConnectSupplier implements Supplier {
    public final int kind;
    public final Object target;

    public LiveConnectSupplier(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.kind) {
            case 0:
                return ((P2PLiveConnect)this.target).currentPictureThread();
            default:
                return ((P2PRecordConnect)this.target).notifyThreadOf();
        }
    }
}
