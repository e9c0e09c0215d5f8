/*
 * Decodes the "RESPONSE_BODY" byte array of a Bundle into a JSONObject. The layout read is an
 * 8-byte sequence number, a 2-byte length, and then that many UTF-8 bytes. The sequence is kept in
 * a static field, and any failure is logged and gives null.
 */
package cn.jiguang.commons.command;

import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public abstract class BundleParser {

    /**
     * Each call that gets past the header overwrites this value, even if the body then fails to
     * parse.
     */
    private static long sequence;

    public static JSONObject parseBundleToJson(Bundle bundle) {
        try {
            byte[] dataBytes = bundle.getByteArray("RESPONSE_BODY");
            // ByteBuffer.wrap reads big-endian by default. A missing array makes wrap throw, and
            // the method returns null.
            ByteBuffer dataBuffer = ByteBuffer.wrap(dataBytes);
            sequence = dataBuffer.getLong();
            // getShort is signed, so lengths from 32768 up come out negative and the array
            // allocation throws. A length longer than the remaining bytes throws on get.
            int length = dataBuffer.getShort();
            byte[] data = new byte[length];
            dataBuffer.get(data);
            String bodyValue = new String(data, "UTF-8");
            Log.d("JCmdUtils", "parseBundle2Json content: " + bodyValue);
            return new JSONObject(bodyValue);
        } catch (Exception e) {
            Log.e("JCmdUtils", "parseBundle2Json exception:" + e);
        }
        return null;
    }
}
