/*
 * Builds threads under the stored name: kind 0 delegates to P2PLiveConnect.createConnectionThread,
 * kind 1 to P2PRecordConnect.newCleanupThread, and any other kind returns a plain new Thread with
 * that runnable and name, left unstarted as ThreadFactory expects.
 */
package com.tortavo.Util;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public final String name;

    public NamedThreadFactory(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return P2PLiveConnect.createConnectionThread(this.name, runnable);
            case 1:
                return P2PRecordConnect.newCleanupThread(this.name, runnable);
            default:
                return new Thread(runnable, this.name);
        }
    }
}
