/*
 * Thread-local that gives each thread its own byte array, built by the stored supplier on that
 * thread's first get.
 */
package app.io;

public final class ByteBufferThreadLocal extends ThreadLocal {
    public final ByteBufferSupplier supplier;

    public ByteBufferThreadLocal(ByteBufferSupplier supplier) {
        this.supplier = supplier;
    }

    @Override public final Object initialValue() { return supplier.get(); }
}
