/*
 * Holds a label and value string pair, both empty until set. BarcodeResult.getContact returns one,
 * or this class's shared default instance when contact is unset. m uses the same dispatch as
 * TitledLink, including the init byte and GenericBuilder.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class TitledText extends m0_2 implements m1_2 {

    private static final TitledText DEFAULT_INSTANCE;

    static {
        TitledText instance = new TitledText();
        DEFAULT_INSTANCE = instance;
        m0_2.h(TitledText.class, instance);
    }

    /**
     * Returns the default instance.
     *
     * @return non-null default instance
     */
    public static TitledText getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Starts at 2 and is replaced only in m's default branch, with 1 for a non-null arg1 and 0 for
     * null; methodToInvoke 1 reads it back.
     */
    private byte memoizedIsInitialized = 2;

    public TitledText() {
        label = "";
        value = "";
    }

    public final String getLabel() {
        return label;
    }

    public final String getValue() {
        return value;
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
            // methodToInvoke 4 returns a separate new instance, so changing it leaves the object
            // returned by getDefaultInstance() untouched.
            case 3:
                return new TitledText();
            case 4:
                return new GenericBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                memoizedIsInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    private int bitField0;

    private String label;

    private String value;
}
