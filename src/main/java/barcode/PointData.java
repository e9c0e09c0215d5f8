/*
 * Holds an x and y coordinate as doubles, both 0.0 until set. BarcodeResult.getPoint falls back to
 * this class's shared default instance when its point is unset. m keeps an init byte, builds the
 * field table, and creates new instances or a GenericBuilder.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class PointData extends m0_2 implements m1_2 {
    private static final PointData DEFAULT_INSTANCE;

    static {
        PointData instance = new PointData();
        DEFAULT_INSTANCE = instance;
        m0_2.h(PointData.class, instance);
    }

    /**
     * Returns the default instance.
     *
     * @return non-null default instance
     */
    public static PointData getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Starts at 2. m's default branch replaces it with 1 for a non-null arg1 or 0 for null, and
     * methodToInvoke 1 reads it back.
     */
    private byte memoizedIsInitialized = 2;

    public PointData() {
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    private int bitField0;

    /**
     * methodToInvoke 3 returns a v1_2 over the default instance and the three-entry objects table.
     */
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
                return new PointData();
            case 4:
                return new GenericBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    private double x;

    private double y;
}
