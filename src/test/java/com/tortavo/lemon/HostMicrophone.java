package com.tortavo.lemon;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's microphone: Robolectric's AudioRecord, plus a buffer size in frames (Robolectric's is
 * 0, which would make every read empty) and samples delivered in real time at 8000 Hz, 16-bit mono.
 */
@Implements(AudioRecord.class)
public class HostMicrophone {
    private static final int BUFFER_FRAMES = 320;
    private static final int BYTES_PER_MS = 16;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return BUFFER_FRAMES * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_get_buffer_size_in_frames() {
        return BUFFER_FRAMES;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        for (int i = 0; i < sizeInBytes; i++) {
            audioData[offsetInBytes + i] = (byte) (i * 7);
        }
        try {
            Thread.sleep(Math.max(1, sizeInBytes / BYTES_PER_MS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInBytes;
    }
}
