/*
 * Immutable holder for a type, a size and a ts value, each set once by the constructor.
 */
package com.tortavo.Model;

public class P2PResponseHeader {
    public final int type;
    public final int size;
    public final long ts;

    public P2PResponseHeader(int type, int size, long ts) {
        this.type = type;
        this.size = size;
        this.ts = ts;
    }

}
