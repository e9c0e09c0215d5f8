/*
 * Static helpers that set an ImageDecoder to the low-RAM memory policy or to hardware-allocated
 * bitmaps, one setting per call.
 */
package cn.jiguang.commons.device;

import android.graphics.ImageDecoder;

public final class ImageDecoderConfig {

    public static void configureMemorySizePolicy(ImageDecoder decoder) {
        decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }

    public static void configureAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
    }
}
