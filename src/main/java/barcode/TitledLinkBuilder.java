/*
 * Builder type returned by BarcodeResult.m for methodToInvoke 5. It is constructed on
 * BarcodeResult's default instance, which it passes to the i0_2 constructor.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.i0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m1_2;

    public final class TitledLinkBuilder extends i0_2 implements m1_2 {
        public TitledLinkBuilder(m0_2 defaultInstance) {
            super(defaultInstance);
        }
    }
