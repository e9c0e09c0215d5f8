package com.tortavo.Util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * P2P 通道编号与数据处理工具
 */
public final class P2PUtil {
    // 会话通道编号（0-7）
    public static final int CH_CMD_DATA = 0;
    public static final int CH_Notify_DATA = 1;
    public static final int CH_Video_DATA = 2;
    public static final int CH_Audio_DATA = 3;
    public static final int CH_Picture_DATA = 4;

    /**
     * Ends each JSON reply on the command, picture and notify channels. It is also used as a regex
     * by String.split, so it holds no regex metacharacters.
     */
    public static final String CMD_Response_Delimiter = "\r\n";

    private P2PUtil() {
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void mSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Index of the first occurrence of delimiter in data at or after from, or -1.
     */
    public static int findDelimiterIndex(byte[] data, int from, byte[] delimiter) {
        for (int i = Math.max(from, 0); i + delimiter.length <= data.length; i++) {
            int j = 0;
            while (j < delimiter.length && data[i + j] == delimiter[j]) {
                j++;
            }
            if (j == delimiter.length) {
                return i;
            }
        }
        return -1;
    }

    /** The end of the last delimiter in data, or 0 when there is none. */
    public static int lastDelimiterEnd(byte[] data) {
        byte[] delimiter = CMD_Response_Delimiter.getBytes();
        int end = 0;
        int found;
        while ((found = findDelimiterIndex(data, end, delimiter)) != -1) {
            end = found + delimiter.length;
        }
        return end;
    }

    /**
     * Decodes UTF-8 text that arrives in reads: the first bytes of a character that a read ends
     * inside are kept until the next read brings the rest.
     */
    public static final class Utf8Reads {
        private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        private ByteBuffer pending = ByteBuffer.allocate(0);

        public String decode(byte[] data, int length) {
            ByteBuffer bytes = ByteBuffer.allocate(pending.remaining() + length);
            bytes.put(pending).put(data, 0, length).flip();
            CharBuffer chars = CharBuffer.allocate(bytes.remaining());
            decoder.decode(bytes, chars, false);
            pending = bytes;
            return chars.flip().toString();
        }
    }

    /**
     * Reads the little-endian int32 at offset, the byte order P2PChannelData writes.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * Copy of data from start (inclusive) to end (exclusive).
     */
    public static byte[] extractSubData(byte[] data, int start, int end) {
        return Arrays.copyOfRange(data, start, end);
    }
}
