/*
 * Creates threads under the stored name: kind 0 delegates to
 * P2PRadarConnect.newP2PConnectionThread, kind 1 to P2PRecordConnect.newConnectionThread, and any
 * other kind builds the thread here.
 */
package com.tortavo.Util;

import java.util.concurrent.ThreadFactory;

public final class RadarThreadFactory implements ThreadFactory {
    public final int kind;
    public final String name;

    public RadarThreadFactory(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return P2PRadarConnect.newP2PConnectionThread(this.name, runnable);
            case 1:
                return P2PRecordConnect.newConnectionThread(this.name, runnable);
            default:
                // Only this branch sets a priority; threads from the two delegating branches carry
                // whatever their helpers give them.
                Thread thread = new Thread(runnable, this.name);
                // Thread.MAX_PRIORITY is the highest priority Java allows.
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
        }
    }
}
