/*
 * Holds an ordered list of Region values in a u0_2 that starts as the shared u1_2.d. addRegions
 * appends one Region, first replacing the list through c() with a new capacity when its a flag is
 * false, so the shared starting list is not the one appended to then. m, newBuilder and the static
 * default follow the same pattern as Region.
 */
package barcode.settings;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class Regions extends m0_2 implements m1_2 {
    private static final Regions DEFAULT_INSTANCE;
    private u0_2 regions_ = u1_2.d;

    public static RegionsBuilder newBuilder() {
        return (RegionsBuilder) DEFAULT_INSTANCE.d();
    }

    public static void addRegions(Regions instance, Region value) {
        u0_2 regions = instance.regions_;
        if (!((r_2) regions).a) {
            int size = regions.size();
            // The requested capacity is 10 for an empty list and twice the size otherwise; for
            // example, 4 regions ask for 8.
            instance.regions_ = regions.c(size == 0 ? 10 : size + size);
        }
        instance.regions_.add(value);
    }

    @Override
    public final Object m(int method, m0_2 arg) {
        switch (method - 1) {
            case 0: return (byte) 1;
            // Unlike the other settings classes, this v1_2 array includes Region.class, the type
            // that addRegions stores.
            case 2: return new v1_2(DEFAULT_INSTANCE, "", new Object[]{"", Region.class});
            case 3: return new Regions();
            case 4: return new RegionsBuilder(DEFAULT_INSTANCE);
            case 5: return DEFAULT_INSTANCE;
            default: return null;
        }
    }

    static {
        Regions defaultInstance = new Regions();
        DEFAULT_INSTANCE = defaultInstance;
        m0_2.h(Regions.class, defaultInstance);
    }
}
