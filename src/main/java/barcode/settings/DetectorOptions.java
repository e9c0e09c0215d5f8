/*
 * Carries detector settings: a model given as a string or as y_2 bytes, numeric limits and
 * factors, a Regions value, a formats list, extras and several int options. Each field starts from
 * the initializer shown, so the default instance registered in the static block carries those
 * values. Presence is tracked in bitField0. newBuilder and m follow the same dispatch pattern as
 * the other settings classes, returning a DetectorOptionsBuilder or DetectorOptions where those
 * classes return their own types.
 */
package barcode.settings;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r0;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.x2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.y_2;

public final class DetectorOptions extends m0_2 implements m1_2 {
    private static final DetectorOptions DEFAULT_INSTANCE;

    private int bitField0;
    private String model_ = "";
    private y_2 modelBytes_ = y_2.b;
    /**
     * These starting numbers apply to every instance the constructor builds, including
     * DEFAULT_INSTANCE and the fresh instance that m returns for method 4.
     */
    private int maxResults_ = 10;
    private float threshold_ = 0.5F;
    private float tolerance_ = 0.05F;
    private Regions regions_;
    private r0 formats_ = g0_2.d;
    private x2 extras_;
    private int mode_ = 1;
    private int width_ = 320;
    private int scale_ = 4;
    private int levels_ = 2;

    public static DetectorOptionsBuilder newBuilder() {
        return (DetectorOptionsBuilder) DEFAULT_INSTANCE.d();
    }

    /**
     * No null check is made, so a null value is stored and bit 32 is still set.
     */
    public static void setRegions(DetectorOptions instance, Regions value) {
        instance.regions_ = value;
        instance.bitField0 |= 32;
    }

    public static void setModelBytes(DetectorOptions instance, y_2 value) {
        // getClass() throws NullPointerException on null before bitField0 or modelBytes_ change,
        // so a null argument leaves the instance untouched.
        value.getClass();
        instance.bitField0 |= 2;
        instance.modelBytes_ = value;
    }

    @Override
    public final Object m(int method, m0_2 arg) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new v1_2(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                        });
            case 3:
                return new DetectorOptions();
            case 4:
                return new DetectorOptionsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    static {
        // DEFAULT_INSTANCE is assigned before m0_2.h receives the same object, so newBuilder and m
        // see a non-null default once class initialization finishes.
        DetectorOptions defaultInstance = new DetectorOptions();
        DEFAULT_INSTANCE = defaultInstance;
        m0_2.h(DetectorOptions.class, defaultInstance);
    }
}
