/*
 * Supplies a newly allocated 8192-byte array on every get call.
 */
package app.io;

import java.util.function.Supplier;

public final class ByteBufferSupplier implements Supplier {
    @Override public final Object get() {
        return new byte[8192];
    }
}
