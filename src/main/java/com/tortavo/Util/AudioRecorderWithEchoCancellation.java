/*
 * Captures mono PCM from the voice-communication microphone source and hands each read to a
 * callback on a dedicated thread. The constructor builds the AudioRecord and then attaches echo
 * cancellation, noise suppression and gain control to its session id, each only when the platform
 * reports it available. startRecording sets isRecording and starts a thread running the read loop.
 * stopRecording clears that flag and stops the recorder, while release marks the object disposed
 * and frees the recorder and all effects. The three lifecycle methods synchronize on resourceLock,
 * while the read thread only reads the volatile flags.
 */
package com.tortavo.Util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;

/**
 * 带回声消除功能的音频录制器类
 * 支持实时音频采集和处理，包含回声消除、噪声抑制和自动增益控制功能
 */
public class AudioRecorderWithEchoCancellation {
    private static final String TAG = "AudioRecorderEcho";
    // 音频录制相关对象
    private AudioRecord audioRecord;
    // 回调接口
    private final AudioCallback audioCallback;
    // 音频效果处理对象
    private AcousticEchoCanceler echoCanceler;
    /**
     * Each effect stays null when the platform reports it unavailable or when create returns null
     * or throws, and releaseAudioEffect skips null effects.
     */
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl agc;
    // 状态控制
    private volatile boolean isRecording;
    /**
     * Only release sets this, and nothing clears it, so a disposed instance cannot be restarted;
     * the read loop checks it before every read.
     */
    private volatile boolean isDisposed;

    // 资源锁
    private final Object resourceLock = new Object();

    // 回调接口
    public interface AudioCallback {
        /**
         * This is called on AudioRecorderThread with a fresh array holding just the bytes of one
         * read, so a receiver may keep it.
         */
        void onMicAudioData(byte[] origin_audio_data);
    }

    /**
     * 构造函数
     *
     * @param sampleRate    采样率
     * @param bitPerSample  位深（8或16）
     * @param audioCallback 音频数据回调
     */
    public AudioRecorderWithEchoCancellation(int sampleRate, int bitPerSample, AudioCallback audioCallback) {
        this.audioCallback = audioCallback;

        // 初始化录制
        this.audioRecord = initAudioRecord(sampleRate, bitPerSample);
        // This has to run after initAudioRecord, because the effects bind to the recorder's
        // session id; with a null recorder no effect is created.
        initAudioEffect();
    }

    /**
     * 检查当前对象是否已被标记为已释放，已释放时抛出异常
     */
    private void checkNotDisposed() {
        if (isDisposed) {
            throw new IllegalStateException("AudioRecorder已被释放，无法继续使用");
        }
    }

    /**
     * 初始化音频效果处理模块（回声消除、降噪、自动增益）
     */
    private void initAudioEffect() {
        if (audioRecord == null) {
            Log.e(TAG, "AudioRecord为空，无法初始化音频效果");
            return;
        }
        // Effects created on this session id act on this recorder's stream only.
        int sessionId = audioRecord.getAudioSessionId();

        // 初始化回声消除
        if (AcousticEchoCanceler.isAvailable()) {
            try {
                echoCanceler = AcousticEchoCanceler.create(sessionId);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "初始化回声消除失败", e);
            }
        }

        // 初始化噪声抑制
        if (NoiseSuppressor.isAvailable()) {
            try {
                noiseSuppressor = NoiseSuppressor.create(sessionId);
                if (noiseSuppressor != null) {
                    noiseSuppressor.setEnabled(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "初始化降噪失败", e);
            }
        }

        // 初始化自动增益控制
        if (AutomaticGainControl.isAvailable()) {
            try {
                agc = AutomaticGainControl.create(sessionId);
                if (agc != null) {
                    agc.setEnabled(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "初始化自动增益控制失败", e);
            }
        }
    }

    /**
     * 初始化AudioRecord
     *
     * @param sampleRate   采样率
     * @param bitPerSample 位深（8或16）
     * @return 初始化的AudioRecord对象
     */
    private AudioRecord initAudioRecord(int sampleRate, int bitPerSample) {
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        // Any value other than 8, for example 24 or 32, selects 16-bit PCM.
        int audioEncodingFormat = (bitPerSample == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;

        // 计算最小缓冲区大小并翻倍
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncodingFormat) * 2;

        // try-catch包裹可能抛出SecurityException的API调用
        try {
            // 创建AudioRecord实例
            return new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioEncodingFormat)
                            .setChannelMask(channelConfig)
                            .setSampleRate(sampleRate)
                            .build())
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
        } catch (SecurityException e) {
            // 记录权限不足异常
            CrashReport.postCatchedException(e);
            // A null recorder means no effects are attached and startRecording logs and returns.
            // Builder failures other than SecurityException are not caught and leave the
            // constructor.
            return null;
        }
    }

    /**
     * 处理采集到的音频数据
     *
     * @param audioData 音频数据
     * @param length    数据长度
     */
    private void processAudioData(byte[] audioData, int length) {
        if (audioCallback != null) {
            // The copy is trimmed to length, so the receiver gets exactly the bytes read, and the
            // shared read buffer can be overwritten by the next read.
            audioCallback.onMicAudioData(Arrays.copyOf(audioData, length));
        }
    }

    /**
     * 录制音频的核心循环
     */
    private void recordAudio() {
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord状态异常，无法开始录音");
            return;
        }

        try {
            // 获取缓冲区大小
            int bufferSizeInFrames = audioRecord.getBufferSizeInFrames();
            // The array has one byte per frame, but a 16-bit mono frame is 2 bytes. For example,
            // 1280 frames gives a 1280-byte array, which holds 640 samples per read; for 8-bit
            // mono the array matches the buffer.
            byte[] audioData = new byte[bufferSizeInFrames];

            // 开始录音
            audioRecord.startRecording();

            // The loop ends once stop or release clears isRecording or sets isDisposed, or on any
            // negative read code. A read of 0 does not end the loop; the next read is tried.
            while (isRecording && !isDisposed) {
                // The byte-array read blocks until data arrives. After stopRecording or release
                // clears the flag, the loop ends once this read returns.
                int readSize = audioRecord.read(audioData, 0, audioData.length);
                if (readSize > 0) {
                    processAudioData(audioData, readSize);
                } else if (readSize == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e(TAG, "录音操作无效");
                    break;
                } else if (readSize == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "录音参数错误");
                    break;
                } else if (readSize < 0) {
                    // ERROR or ERROR_DEAD_OBJECT, e.g. after the audio service restarted.
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from startRecording, ends the read thread after
            // logging.
            Log.e(TAG, "录音过程中发生异常", e);
        }
    }

    /**
     * 释放音频效果处理器
     *
     * @param effect 音频效果处理器
     * @param name   处理器名称（用于日志）
     */
    private void releaseAudioEffect(AudioEffect effect, String name) {
        if (effect != null) {
            try {
                // 确保先禁用效果再释放
                if (effect.getEnabled()) {
                    effect.setEnabled(false);
                }
                effect.release();
            } catch (Exception e) {
                Log.e(TAG, "释放" + name + "失败", e);
            }
        }
    }

    /**
     * 释放AudioRecord资源
     */
    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                // A recorder that never reached STATE_INITIALIZED is neither stopped nor released
                // here.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "释放AudioRecord失败", e);
            }
        }
    }

    /**
     * 检查当前对象是否已被释放
     */
    public boolean isDisposed() {
        return isDisposed;
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // This lock orders release against startRecording and stopRecording. A second call finds
        // isDisposed set and returns, so repeated release calls do nothing.
        synchronized (resourceLock) {
            if (isDisposed) {
                return;
            }

            try {
                // Both flags are set before anything is freed, so the read loop exits at its next
                // check. release does not wait for the read thread to finish.
                isRecording = false;
                isDisposed = true;
                // 释放所有资源
                releaseAudioRecord();
                releaseAudioEffect(echoCanceler, "EchoCanceler");
                releaseAudioEffect(noiseSuppressor, "NoiseSuppressor");
                releaseAudioEffect(agc, "AutomaticGainControl");

                // 清空引用，帮助垃圾回收
                echoCanceler = null;
                noiseSuppressor = null;
                agc = null;
                // After this, startRecording throws at checkNotDisposed, and stopRecording returns
                // early because isRecording is false.
                audioRecord = null;
            } catch (Exception e) {
                Log.e(TAG, "释放音频资源时发生异常", e);
                CrashReport.postCatchedException(e);
            }
        }
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        synchronized (resourceLock) {
            // After release this throws IllegalStateException. stopRecording does no such check.
            checkNotDisposed();

            // A start while a loop is already running does nothing, so one start creates at most
            // one read thread.
            if (isRecording) {
                return;
            }

            if (audioRecord == null) {
                Log.e(TAG, "AudioRecord未初始化");
                return;
            }

            // The flag is set under the lock before the thread starts, so the loop's first check
            // sees true.
            isRecording = true;
            // 在新线程中执行录音操作
            new Thread(() -> {
                recordAudio();
            }, "AudioRecorderThread").start();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        synchronized (resourceLock) {

            if (!isRecording) {
                return;
            }

            // The flag is cleared first, so the read loop exits after the read it is blocked in.
            isRecording = false;

            try {
                if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "停止录音失败", e);
            }
        }
    }
}
