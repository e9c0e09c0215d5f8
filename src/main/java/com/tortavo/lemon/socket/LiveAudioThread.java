/*
 * Runs a loop that reads a live connection's audio channel and cuts the bytes into frames at an
 * 8-byte start code. Each frame has a 20-byte header (start code plus 12 bytes); the frame's
 * payload and the time stamp read from the header are passed to rtspService.inputG711Frame. The
 * loop waits 40 ms at a time while the connection is paused or the channel is empty, and reads at
 * most 1 MB per pass. Bytes not yet framed are carried to the next pass in audioStream.
 * requestStop ends the loop, after which the stream is closed.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveAudioThread extends Thread {

    private static final String TAG = "LiveAudioThread";

    /**
     * The start code that opens each frame header; findDelimiterIndex searches for it.
     */
    private static final byte[] startCode = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55};

    // 每帧音频头长度（起始码 + 12字节头信息）
    private static final int audioHeaderLen = 20;

    /**
     * Starts false, so isRunning reports false until run has begun; run sets it again on exit.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String sn;
    private final P2PLiveConnect p2PLiveConnect;

    /**
     * Joins bytes across reads so that a frame split between two channel reads can be cut whole.
     */
    private final ByteArrayOutputStream audioStream = new ByteArrayOutputStream();

    @Deprecated
    public volatile boolean stop = false;

    public boolean isRunning() {
        return running.get();
    }

    public LiveAudioThread(P2PLiveConnect p2PLiveConnect) {
        super();
        this.p2PLiveConnect = p2PLiveConnect;
        this.sn = p2PLiveConnect.sn;
    }

    private int getDeviceSession(){
        return p2PLiveConnect.deviceSession;
    }

    public void requestStop() {
        running.set(false);
        stop = true;
        interrupt();
    }

    private void cleanupResources() {
        try {
            audioStream.close();
        } catch (IOException e) {
            Log.e(TAG, "关闭音频流时异常", e);
        }
    }

    @Override
    public void run() {
        running.set(true);

        while (!stop && running.get()) {
            int currentLeftDataIdx = 0;
            // While paused, the channel is not read, so its data waits there.
            if(p2PLiveConnect.isPausing()){
                P2PUtil.mSleep(40);
                continue;
            }

            int[] readSize = new int[1];

            // readSize is an out-parameter that receives how many bytes the audio channel holds.
            PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Audio_DATA, null, readSize);
            int dataLen = readSize[0];

            if(dataLen <= 0) {
                P2PUtil.mSleep(40);
                continue;
            }

            // 单次读取不超过1MB，剩余数据下次读取
            if (dataLen > 1048576) {
                // Caps one read at 1 MB (1024 × 1024 bytes); the rest stays in the channel for
                // later passes.
                dataLen = 1048576;
            }

            byte[] audioData = new byte[dataLen];
            // In and out: it carries the requested length in and the count actually read back out;
            // the last argument is the timeout.
            int[] readLenActual = new int[]{dataLen};
            int nRet = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Audio_DATA, audioData, readLenActual, 40);
            int actualLen = readLenActual[0];

            // On return codes -8 or -11, or when nothing was read, the pass starts over without
            // touching audioStream.
            if(nRet == -8 ||
                    nRet == -11 ||
                    actualLen <= 0 ) {
                continue;
            }

            try {
                // The min keeps the write from running past the end of audioData.
                audioStream.write(audioData, 0, Math.min(actualLen, audioData.length));
            } catch (Exception e1) {
                e1.fillInStackTrace();
            }
            byte[] streamData = audioStream.toByteArray();

            int delimiterIndex = P2PUtil.findDelimiterIndex(streamData, 0, startCode);
            int startPos = currentLeftDataIdx;
            while (!stop && running.get() && delimiterIndex != -1) {
                // Stops cutting when fewer than 20 bytes remain from startPos, or when the next
                // start code lies before startPos.
                if(startPos + audioHeaderLen > streamData.length || delimiterIndex < startPos) {
                    break;
                }
                // 缓冲区开头即为帧头；之后的帧头位于负载起始位置之前
                int headerPos = startPos > 0 ? startPos - audioHeaderLen : startPos;
                // The header is read at offset 16 as the time stamp and at offset 8 as the media
                // type. With headerPos 0, these reads land at bytes 16 and 8.
                int time = P2PUtil.readInt(streamData, headerPos + 16);
                int type = P2PUtil.readInt(streamData, headerPos + 8);

                // Example: with startPos 0 and a start code at 0, this range is empty and nothing
                // is sent. startPos then becomes 20. If the next start code is at 180, the
                // following pass sends bytes 20 to 179 (160 bytes), using the header at 0.
                byte[] audioDataSingle = Arrays.copyOfRange(streamData, startPos, delimiterIndex);
                // Only non-empty payloads of type 3 or 0x82 are sent, and only while the
                // connection has an rtspService.
                if (audioDataSingle.length > 0 && (type == 3 || type == 0x82) && p2PLiveConnect.rtspService!= null) {
                    p2PLiveConnect.rtspService.inputG711Frame(audioDataSingle,time);
                }

                // Skips the 8-byte start code and the 12 header bytes after it, landing on the
                // first payload byte.
                startPos = delimiterIndex + startCode.length + 12;
                if (startPos >= streamData.length) {
                    break;
                }
                delimiterIndex = P2PUtil.findDelimiterIndex(streamData, startPos, startCode);
            }

            audioStream.reset();
            // Keeps the bytes from the last header onward for the next round. For example,
            // startPos 140 keeps bytes from 120. Below 20, all is kept, as a frame start may still
            // be arriving.
            currentLeftDataIdx = Math.max(0, startPos - audioHeaderLen);
            if (currentLeftDataIdx >= 0) {
                byte[] leftData = P2PUtil.extractSubData(streamData, currentLeftDataIdx, streamData.length);
                try {
                    audioStream.write(leftData);
                } catch (IOException e) {
                    e.fillInStackTrace();
                }
            }
        }

        running.set(false);
        cleanupResources();
    }

}
