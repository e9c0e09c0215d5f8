/*
 * Holds one DetectorOptions and one TrackingOptions, and records in bitField0 which of the two has
 * been set. A single default instance is created and registered with m0_2 when the class loads.
 * newBuilder gets a BarcodeSettingsBuilder from that default through d(), and m answers numbered
 * requests with the default, a fresh instance, a builder or a v1_2 built from the default.
 */
package barcode.settings;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class BarcodeSettings extends m0_2 implements m1_2 {
    private static final BarcodeSettings DEFAULT_INSTANCE;
    /**
     * Bit 1 marks detectorOptions_ as set and bit 2 marks trackingOptions_; the setters here add
     * bits and never clear them.
     */
    private int bitField0;
    private DetectorOptions detectorOptions_;
    private TrackingOptions trackingOptions_;

    public static BarcodeSettingsBuilder newBuilder() {
        return (BarcodeSettingsBuilder) DEFAULT_INSTANCE.d();
    }

    /**
     * No null check is made, so a null value is stored and still sets its bit, here and in
     * setTrackingOptions.
     */
    public static void setDetectorOptions(BarcodeSettings instance, DetectorOptions value) {
        instance.detectorOptions_ = value;
        instance.bitField0 |= 1;
    }

    public static void setTrackingOptions(BarcodeSettings instance, TrackingOptions value) {
        instance.trackingOptions_ = value;
        instance.bitField0 |= 2;
    }

    @Override
    public final Object m(int method, m0_2 arg) {
        // Dispatch is on method - 1: method 1 yields the byte 1, 3 the v1_2, 4 a new instance, 5 a
        // builder and 6 the default, while 2 and any other value yield null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new v1_2(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new BarcodeSettings();
            case 4:
                return new BarcodeSettingsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        BarcodeSettings defaultInstance = new BarcodeSettings();
        DEFAULT_INSTANCE = defaultInstance;
        m0_2.h(BarcodeSettings.class, defaultInstance);
    }
}
