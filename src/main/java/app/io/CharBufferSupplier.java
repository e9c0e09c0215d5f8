/*
 * Supplies a newly allocated 8192-element char array on every get call.
 */
package app.io;

import java.util.function.Supplier;

public final class CharBufferSupplier implements Supplier {
    @Override public final Object get() {
        return new char[8192];
    }
}
