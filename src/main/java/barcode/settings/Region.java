/*
 * Describes one region with an id, a type and two float lists of x and y points, which are
 * appended one value at a time. When a list's a flag is false, the append methods first replace it
 * with a new g0_2 over a copied, larger array, so the list held before is not the one written to.
 * setId and setType record presence in bitField0.
 */
package barcode.settings;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r0;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

import java.util.Arrays;

public final class Region extends m0_2 implements m1_2 {
    private static final Region DEFAULT_INSTANCE;
    /**
     * Bit 1 marks regionId_ as set by setId and bit 2 marks regionType_ as set by setType.
     */
    private int bitField0;
    private int regionId_;
    private int regionType_;
    private int unused1_;
    private int unused2_;
    private r0 xPoints_ = g0_2.d;
    private r0 yPoints_ = g0_2.d;

    public static RegionBuilder newBuilder() {
        return (RegionBuilder) DEFAULT_INSTANCE.d();
    }

    public static void setType(Region instance, int value) {
        instance.bitField0 |= 2;
        instance.regionType_ = value;
    }

    public static void addXPoints(Region instance, float value) {
        r0 points = instance.xPoints_;
        if (!((r_2) points).a) {
            int size = points.size();
            // The new capacity is 10 for an empty list and double the size otherwise, so 0 gives
            // 10 and 6 gives 12.
            int capacity = size == 0 ? 10 : size + size;
            g0_2 floatList = (g0_2) points;
            // floatList.c becomes the second constructor argument of the new list, and the copied
            // array may not be shorter than it, so a smaller capacity throws before the field is
            // replaced.
            if (capacity < floatList.c)
                throw new IllegalArgumentException();
            instance.xPoints_ = new g0_2(Arrays.copyOf(floatList.b, capacity), floatList.c, true);
        }
        ((g0_2) instance.xPoints_).h(value);
    }

    public static void addYPoints(Region instance, float value) {
        r0 points = instance.yPoints_;
        // The growth is the same as in addXPoints but applies to yPoints_. The two lists grow
        // independently, so nothing here keeps their sizes equal.
        if (!((r_2) points).a) {
            int size = points.size();
            int capacity = size == 0 ? 10 : size + size;
            g0_2 floatList = (g0_2) points;
            if (capacity < floatList.c)
                throw new IllegalArgumentException();
            instance.yPoints_ = new g0_2(Arrays.copyOf(floatList.b, capacity), floatList.c, true);
        }
        ((g0_2) instance.yPoints_).h(value);
    }

    public static void setId(Region instance, int value) {
        instance.bitField0 |= 1;
        instance.regionId_ = value;
    }

    @Override
    public final Object m(int method, m0_2 arg) {
        switch (method - 1) {
            case 0: return (byte) 1;
            case 2: return new v1_2(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", ""});
            case 3: return new Region();
            case 4: return new RegionBuilder(DEFAULT_INSTANCE);
            case 5: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    static {
        Region defaultInstance = new Region();
        DEFAULT_INSTANCE = defaultInstance;
        m0_2.h(Region.class, defaultInstance);
    }
}
