package da;

import android.os.Build;

/**
 * Flags about the device the app runs on.
 */
public final class RuntimeFlags {
    /** Hash of the hardware platform name, compared by the decoders with known platforms. */
    public static final int platformCode = String.valueOf(Build.HARDWARE).hashCode();

    private RuntimeFlags() {
    }
}
