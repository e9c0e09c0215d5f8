/*
 * Holds a width and height pair with presence bits and serves as the value type that
 * BarcodeResult.setPoint stores. The static setters write straight into the instance they are
 * given and mark bitField0. m returns the init byte, the field table, new instances, a
 * DimensionBuilder or the shared default instance.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class DimensionData extends m0_2 implements m1_2 {
    private static final DimensionData DEFAULT_INSTANCE;

    static {
        DimensionData instance = new DimensionData();
        DEFAULT_INSTANCE = instance;
        m0_2.h(DimensionData.class, instance);
    }

    private byte memoizedIsInitialized = 2;

    /**
     * The cast expects d() on the default instance to yield a DimensionBuilder, the builder type m
     * creates. Any other type would throw ClassCastException.
     */
    public static DimensionBuilder newBuilder() {
        return ((DimensionBuilder) DEFAULT_INSTANCE.d());
    }

    /**
     * Bit 0x1 is set even when value is 0, so a zero width is still marked as present; setHeight
     * does the same with bit 0x2.
     */
    public static void setWidth(DimensionData instance, int value) {
        instance.bitField0 |= 0x1;
        instance.width = value;
    }

    public static void setHeight(DimensionData instance, int value) {
        instance.bitField0 |= 0x2;
        instance.height = value;
    }

    public DimensionData() {
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    @Override
    public final Object m(int methodToInvoke, m0_2 arg1) {
        switch (methodToInvoke - 1) {
            case 0:
                return memoizedIsInitialized;
            case 2:
                Object[] objects =
                        new Object[]{
                                "",
                                "",
                                "",
                        };
                String info =
                        "";
                return new v1_2(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new DimensionData();
            case 4:
                return new DimensionBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    private int bitField0;

    private int width;

    private int height;
}
