/*
 * Holds a text string and a list of elements, and its field table names TextElementEntry.class;
 * BarcodeResult keeps one in its sms field. The class has no getters. Its m method keeps no init
 * byte and always answers 1 for methodToInvoke 1.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

public final class TextElement extends m0_2 implements m1_2 {

    private static final TextElement DEFAULT_INSTANCE;

    static {
        TextElement instance = new TextElement();
        DEFAULT_INSTANCE = instance;
        m0_2.h(TextElement.class, instance);
    }


    /**
     * text starts empty, and elements starts on the shared u1_2.d object that BarcodeResult and
     * ScanResponse also use for their lists.
     */
    public TextElement() {
        text = "";
        elements = u1_2.d;
    }

    @Override
    public final Object m(int methodToInvoke, m0_2 arg1) {
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects =
                        new Object[]{
                                "",
                                "",
                                "",
                                TextElementEntry.class,
                        };
                String info =
                        "";
                return new v1_2(DEFAULT_INSTANCE, info, objects);
            case 3:
                return new TextElement();
            case 4:
                return new GenericBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            // methodToInvoke 2 and any other value not listed return null and record nothing.
            default:
                return null;
        }
    }

    private int bitField0;

    private String text;

    private u0_2 elements;
}
