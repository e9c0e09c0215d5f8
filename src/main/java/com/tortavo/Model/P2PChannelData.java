/*
 * Frames a typed payload as one byte array for a peer-to-peer channel: a fixed 20-byte header
 * (marker, type, payload size, creation time in seconds) followed by the raw payload bytes.
 */
package com.tortavo.Model;

import io.flutter.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class P2PChannelData {
    /**
     * Eight marker bytes that open every header, ahead of the type field.
     */
    private final static byte[] FLAG = {-86, -86, -86, -86, 85, 85, 85, 85};
    private final int type;
    private final byte[] data;
    private final int size;
    private final long ts;

    public P2PChannelData(int type, byte[] data) {
        this.type = type;
        this.data = data;
        this.size = data.length;
        this.ts = System.currentTimeMillis() / 1000;
        if (type == 0 || type == 1) {
            Log.d("P2PChannelData,type=", type + ",size=" + size + ",ts=" + ts);
        }
    }

    private byte[] toHeaderBytes() {
        // Eight marker bytes plus three little-endian 4-byte ints fill it exactly: 8 + 4 + 4 + 4 =
        // 20.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(FLAG);
        byteBuffer.putInt(type);
        byteBuffer.putInt(size);
        byteBuffer.putInt((int) ts);
        return byteBuffer.array();
    }

    public byte[] toBytes() {
        // Sized for header plus payload, so a 100-byte payload gives a 120-byte frame.
        ByteBuffer buffer = ByteBuffer.allocate(20 + size);
        buffer.put(toHeaderBytes());
        buffer.put(data);
        return buffer.array();
    }
}
