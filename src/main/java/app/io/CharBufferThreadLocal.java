/*
 * Thread-local that gives each thread its own char array, built by the stored supplier on that
 * thread's first get.
 */
package app.io;

public final class CharBufferThreadLocal extends ThreadLocal {
    public final CharBufferSupplier supplier;

    public CharBufferThreadLocal(CharBufferSupplier supplier) {
        this.supplier = supplier;
    }

    @Override public final Object initialValue() { return supplier.get(); }
}
