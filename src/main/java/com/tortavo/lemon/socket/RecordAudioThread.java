/*
 * Pulls audio from the connection's device session on its own thread and splits it into frames at
 * each startCode marker. Frames whose header enc is 3 or 130 go to the connection's RTSPService as
 * G711 input, with the header timestamp. Each read is appended to audioStream and the whole buffer
 * is scanned. Bytes from the last header onward are then written back, so a frame split across
 * reads is rebuilt on the next pass. The loop runs until requestStop clears running, and then
 * closes the stream.
 */
package com.tortavo.lemon.socket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRecordConnect;
import com.tortavo.Util.P2PUtil;
import com.zlmediakit.RTSPService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordAudioThread extends Thread {
    private static final String TAG = "RecordAudioThread";
    private static final byte[] startCode = new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55};

    /**
     * Set from construction, so a requestStop made before run has begun still ends the thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final P2PRecordConnect p2pRecordConnect;
    /**
     * Holds bytes read but not yet split into frames. After each pass it is cut back to the
     * unfinished tail, so the next read is appended to that tail.
     */
    private final ByteArrayOutputStream audioStream = new ByteArrayOutputStream();

    private final String sn;

    public RecordAudioThread(P2PRecordConnect p2pRecordConnect) {
        this.p2pRecordConnect = p2pRecordConnect;
        this.sn = p2pRecordConnect.sn;
    }

    @Override
    public void run() {
        while (running.get()) {
            // Nothing is read while the connection's isPausing flag is set; the flag is checked
            // again every 40 ms.
            if (p2pRecordConnect.isPausing.get()) {
                P2PUtil.mSleep(40);
                continue;
            }

            int[] size = new int[1];

            // The count written into size[0] sets the size of the read buffer. If nothing is
            // waiting, the thread sleeps 40 ms.
            PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Audio_DATA, null, size);
            int res_size = size[0];

            if (res_size == 0) {
                P2PUtil.mSleep(40);
                continue;
            }

            byte[] res = new byte[res_size];
            int[] readSize = {res_size};

            // readSize goes in as the buffer length and comes back as the number of bytes actually
            // filled; only those bytes are appended.
            int ret = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Audio_DATA, res, readSize, 40);

            int actualReadSize = readSize[0];

            // Either of these two return codes, or an empty read, skips the round without sleeping
            // and leaves the buffered data as it is.
            if (ret == -8 || ret == -11 || actualReadSize == 0) {
                continue;
            }

            try {
                audioStream.write(res, 0, actualReadSize);
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            byte[] audioData = audioStream.toByteArray();
            int startSearchIndex = 0;
            int delimiterIndex = P2PUtil.findDelimiterIndex(audioData, startSearchIndex, startCode);

            int rtpHead = 20;
            while (running.get() && delimiterIndex != -1) {
                // An incomplete header waits for the next read.
                if (startSearchIndex + rtpHead > audioData.length) {
                    break;
                }

                // A frame's header starts 20 bytes before its payload, at its startCode; in the
                // first round the header is read from index 0. Example: startCodes at 0 and 100
                // give an empty first frame, then a header at 0 (enc at 8, timestamp at 16) and a
                // frame of bytes 20 to 99.
                int extractStartIndex = startSearchIndex;
                if (extractStartIndex > 0) {
                    extractStartIndex = extractStartIndex - (rtpHead);
                }

                // 帧头中的编码类型和时间戳
                int enc = P2PUtil.readInt(audioData, extractStartIndex + 8);
                int time_stamp = P2PUtil.readInt(audioData, extractStartIndex + 16);

                byte[] pcmFrame = Arrays.copyOfRange(audioData, startSearchIndex, delimiterIndex);

                // Frames with any other enc value are not forwarded, but they are still consumed,
                // so they are not kept for the next read.
                if (pcmFrame.length > 0 && (enc==3 || enc==130)) {
                    RTSPService rtspService = p2pRecordConnect.rtspService;
                    if (rtspService != null) {
                        rtspService.inputG711Frame(pcmFrame, time_stamp);
                    }
                }

                // The next payload starts 20 bytes past this startCode: the 8 marker bytes plus 12
                // more header bytes.
                startSearchIndex = delimiterIndex + startCode.length + 12;
                if (startSearchIndex >= audioData.length) {
                    break;
                }

                delimiterIndex = P2PUtil.findDelimiterIndex(audioData, startSearchIndex, startCode);
            }

            audioStream.reset();

            // 保留未处理完的数据，供下次拼接
            int buff_start = Math.max(0, startSearchIndex - rtpHead);
            // 0 when no startCode was consumed; that data is then kept whole, as a frame start may
            // still be arriving. Otherwise the tail starts at the last startCode, so the next round
            // finds it at index 0, skips the empty frame and resumes 20 bytes later.
            if (buff_start >= 0) {
                byte[] remainingData = P2PUtil.extractSubData(audioData, buff_start, audioData.length);
                try {
                    audioStream.write(remainingData);
                } catch (IOException e) {
                    e.fillInStackTrace();
                }
            }
        }

        running.set(false);

        // Runs once requestStop has cleared running. The stream is closed only after the loop has
        // stopped using it.
        cleanupResources();
    }

    private void cleanupResources() {
        try {
            audioStream.close();
        } catch (IOException e) {
            Log.e(TAG, "关闭音频流时异常", e);
        }
    }

    private int getDeviceSession() {
        return p2pRecordConnect.deviceSession;
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * The loop sees the cleared flag at its next check, either at the top of a round or in the
     * frame scan, so a round already in progress can finish first.
     */
    public void requestStop() {
        running.set(false);
        interrupt();
    }
}
