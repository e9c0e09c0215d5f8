/*
 * Reads the audio channel of a radar device session on its own thread and posts each audio block
 * to the main thread. run polls PPCS_Check_Buffer and appends what is waiting to audioStream. It
 * cuts the stream at 8-byte start codes, each followed by 12 header bytes, and posts blocks of
 * type 3 or 130 as an AudioDataTask with code 0x04. The unfinished tail, from the last marker on,
 * is written back to audioStream for the next read. requestStop clears running, sets stop and
 * interrupts; the loop ends at its next check and the stream is closed.
 */
package com.tortavo.lemon.socket;

import tasks.AudioDataTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.PPCS_APIs;
import com.tortavo.Util.P2PRadarConnect;
import com.tortavo.Util.P2PUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadarAudioThread extends Thread{

    private static final String TAG = "RadarAudioThread";

    /**
     * Still checked together with running in both loops. Because run sets running to true on
     * entry, this flag is what keeps a stop requested before run starts in force.
     */
    @Deprecated
    public volatile boolean stop = false;

    private final String sn;
    /**
     * True from the start of run until run ends or a stop is requested.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final P2PRadarConnect p2PRadarConnect;
    private final Handler handler;
    /**
     * Holds bytes that have been read but not yet cut into blocks; only the reader thread uses it.
     */
    private final ByteArrayOutputStream audioStream;
    private static final byte[] startCode = new byte[]{
            (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
            (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55
    };

    public RadarAudioThread(P2PRadarConnect p2PRadarConnect){
        this.p2PRadarConnect = p2PRadarConnect;
        this.sn = p2PRadarConnect.sn;
        this.handler = new Handler(Looper.getMainLooper());
        this.audioStream = new ByteArrayOutputStream();
    }

    private int getDeviceSession() {
        return p2PRadarConnect.deviceSession;
    }
    /**
     * Sends PCM bytes to the device connection on the audio data route, with no stop check.
     */
    private void sendAudioInternal(byte[] pcmData){
        p2PRadarConnect.sendNativeLiveMsg("/device/audio/data", sn, pcmData);
    }

    private void cleanupResources() {
        try {
            audioStream.close();
        } catch (IOException e) {
            Log.e(TAG, "\u5173\u95ed\u97f3\u9891\u6d41\u65f6\u5f02\u5e38", e);
        }
    }
    
    /**
     * 检查线程是否正在运行
     */
    public boolean isRunning() {
        return running.get();
    }
    
    /**
     * 请求停止线程
     */
    public void requestStop() {
        // Clears both flags and interrupts, so the loop exits at its next check; it does not wait
        // for the thread.
        running.set(false);
        stop = true;
        interrupt();
    }

    /**
     * 静态方法：调用指定线程的 sendAudioInternal 方法
     */
    public static void sendAudioData(RadarAudioThread thread, byte[] pcmData) {
        // Static entry point that forwards pcmData to the given thread's connection.
        thread.sendAudioInternal(pcmData);
    }

    @Override
    public void run() {
        running.set(true);
        
        while (!stop && running.get()) {
            // While paused nothing is read and data waits in the channel; the check repeats every
            // 40 ms.
            if (p2PRadarConnect.isPausing()) {
                P2PUtil.mSleep(40);
                continue;
            }

            int[] audioSize = new int[1];
            PPCS_APIs.PPCS_Check_Buffer(getDeviceSession(), (byte) P2PUtil.CH_Audio_DATA, null, audioSize);

            // An empty channel is checked again after 40 ms.
            if (audioSize[0] == 0) {
                P2PUtil.mSleep(40);
            } else {
                byte[] resData = new byte[audioSize[0]];

                int[] pData = new int[1];
                pData[0] = audioSize[0];

                // pData carries the requested length in and the count read out; the read waits up
                // to 40 ms.
                int result = PPCS_APIs.PPCS_Read(getDeviceSession(), (byte) P2PUtil.CH_Audio_DATA, resData, pData, 40);
                int size = pData[0];

                // Results -8 and -11 count as read failures. Any other result with a non-zero
                // length appends the bytes read to the stream.
                if (result != -8 && result != -11) {
                    if (size != 0) {
                        try {
                            audioStream.write(resData, 0, size);
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }

                        // The whole buffered stream, the old tail plus the new bytes, is parsed
                        // again from offset 0 on every read.
                        byte[] streamData = audioStream.toByteArray();
                        int index = 0;
                        int delimiterIndex = P2PUtil.findDelimiterIndex(streamData, 0, startCode);

                        while (!stop && running.get() && delimiterIndex != -1) {
                            // 检查是否有足够的数据处理当前数据流
                            if (index + 20 > streamData.length) {
                                break;
                            }

                            // 读取帧头
                            int headerStart = (index > 0) ? index - 20 : index;

                            // 解析数据时间戳和类型
                            int time = P2PUtil.readInt(streamData,headerStart + 16);
                            int type = P2PUtil.readInt(streamData,headerStart + 8);


                            // Block bytes run from just past the header to the next marker. A
                            // marker at offset 0 gives an empty block, which is skipped.
                            byte[] audioData = Arrays.copyOfRange(streamData, index, delimiterIndex);
                            if (audioData.length > 0) {
                                // 音频帧，投递到主线程发送
                                if (type == 3 || type == 130) {
                                    handler.post(new AudioDataTask(
                                            this,
                                            0x04,
                                            audioData
                                    ));
                                }
                            }

                            // 更新索引，跳过起始码及其后的 12 字节帧头
                            index = delimiterIndex + startCode.length + 12;
                            // 查找下一个 dataBlock 的起始位置
                            if (index < streamData.length) {
                                delimiterIndex = P2PUtil.findDelimiterIndex(streamData, index, startCode);
                            } else {
                                break;
                            }
                        }

                        // 重置并更新 AudioStream
                        audioStream.reset();

                        // 计算有用的索引位置
                        int usefulIndex = Math.max(0, index - 20);
                        // If no marker was passed, index is 0 and everything buffered is kept, as
                        // a frame start may still be arriving.
                        if (usefulIndex >= 0) {
                            byte[] usefulData = P2PUtil.extractSubData(streamData, usefulIndex, streamData.length);
                            try {
                                audioStream.write(usefulData);
                            } catch (IOException e) {
                                e.fillInStackTrace();
                            }
                        }
                    }
                }
            }
        }
        
        // 线程结束，清理资源
        running.set(false);
        // Runs after the loop ends for any reason, so only this thread closes the stream.
        cleanupResources();
    }
}
