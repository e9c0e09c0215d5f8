/*
 * Decides whether an int passes a rule chosen by the instance's value. Value 1 accepts 0 to 3.
 * Value 2 accepts numbers that TypeCodes.codeFor maps to nonzero, and 3 does the same through
 * FormatCodes. Value 0, value 4 and any other value accept 0 to 2.
 */
package barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.q0_2;

import codes.FormatCodes;
import codes.TypeCodes;

public final class RangeEnum implements q0_2 {

        public static final RangeEnum DEFAULT_RANGE = new RangeEnum(0);

        public static final RangeEnum EXTENDED_RANGE = new RangeEnum(1);

        public static final RangeEnum LIBRARY_RANGE_W = new RangeEnum(2);

        public static final RangeEnum LIBRARY_RANGE_X = new RangeEnum(3);

        public static final RangeEnum FALLBACK = new RangeEnum(4);

        public final int value;

        public RangeEnum(int value) {
            this.value = value;
        }

        @Override
        public final boolean a(int number) {
            switch (value) {
                case 0:
                    return (number == 0) || (number == 1) || (number == 2);
                case 1:
                    return (number == 0) || (number == 1) || (number == 2) || (number == 3);
                case 2:
                    return (TypeCodes.codeFor(number) != 0);
                case 3:
                    return (FormatCodes.codeFor(number) != 0);
                default:
                    return (number == 0) || (number == 1) || (number == 2);
            }
        }
    }
