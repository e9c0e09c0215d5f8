/*
 * Carries tracking settings: a label, id and name values, size and score bounds, and a mode. The
 * constructor sets the defaults, so both the default instance registered in the static block and
 * each fresh instance from m start from them. The two byte setters reject null and record presence
 * in bitField0.
 */
package barcode.settings;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.y_2;

public final class TrackingOptions extends m0_2 implements m1_2 {
    private static final TrackingOptions DEFAULT_INSTANCE;
    /**
     * Bit 2 marks idBytes_ as set by setIdBytes and bit 8 marks nameBytes_ as set by setNameBytes.
     */
    private int bitField0;
    private String label_ = "";
    private y_2 idBytes_;
    private String name_;
    private y_2 nameBytes_;
    private float minSize_;
    private float maxSize_;
    private float minScore_;
    private float maxScore_;
    private int mode_;

    public TrackingOptions() {
        // idBytes_ and nameBytes_ start as the same y_2.b reference, and the setters replace the
        // field rather than change that shared object.
        y_2 empty = y_2.b;
        idBytes_ = empty;
        name_ = "";
        nameBytes_ = empty;
        minSize_ = 0.25F;
        maxSize_ = 0.25F;
        minScore_ = 0.5F;
        maxScore_ = 0.85F;
        mode_ = 1;
    }

    public static TrackingOptionsBuilder newBuilder() {
        return (TrackingOptionsBuilder) DEFAULT_INSTANCE.d();
    }

    public static void setIdBytes(TrackingOptions instance, y_2 value) {
        // getClass() throws NullPointerException on null before any field changes, the same as in
        // setNameBytes.
        value.getClass();
        instance.bitField0 |= 2;
        instance.idBytes_ = value;
    }

    public static void setNameBytes(TrackingOptions instance, y_2 value) {
        value.getClass();
        instance.bitField0 |= 8;
        instance.nameBytes_ = value;
    }

    @Override
    public final Object m(int method, m0_2 arg) {
        switch (method - 1) {
            case 0: return (byte) 1;
            case 2: return new v1_2(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", "", "", "", ""});
            case 3: return new TrackingOptions();
            case 4: return new TrackingOptionsBuilder(DEFAULT_INSTANCE);
            case 5: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    static {
        TrackingOptions defaultInstance = new TrackingOptions();
        DEFAULT_INSTANCE = defaultInstance;
        m0_2.h(TrackingOptions.class, defaultInstance);
    }
}
