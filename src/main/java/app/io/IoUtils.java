package app.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Utility class for {@code java.io} classes.
 */
public final class IoUtils {

    public static final byte[] EMPTY_BYTES;

    static {
        char separatorChar = File.separatorChar;
        // A zero-length array has no elements to change, so this one instance can be shared.
        EMPTY_BYTES = new byte[0];
        System.lineSeparator();
        LineEnding.LF.getClass();
        LineEnding.CRLF.getClass();
        new ByteBufferThreadLocal(new ByteBufferSupplier());
        new CharBufferThreadLocal(new CharBufferSupplier());
    }

    /**
     * Closes a {@code Closeable} resource without throwing any exception.
     *
     * @param resource Resource to be closed, may be {@code null}.
     */
    public static void closeQuietly(final Closeable resource) {
        // A null resource is skipped. Any Exception from close() is dropped, so callers never
        // learn whether closing succeeded.
        if (null != resource)
            try { resource.close(); }
            catch (final Exception exception) { /* noop */ }
    }

    /**
     * Copies all bytes from an input stream to an output stream.
     *
     * @param input  Non-{@code null} source stream.
     * @param output Non-{@code null} destination stream.
     * @return       Number of bytes copied, or {@code -1} if more than {@code Integer.MAX_VALUE} bytes were copied.
     * @throws IOException In case of {@code input} or {@code output} I/O errors.
     */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        // A new buffer per call keeps concurrent copies from sharing state.
        final byte[] buffer = new byte[8192];
        Objects.requireNonNull(input, "inputStream");
        Objects.requireNonNull(output, "outputStream");
        // Summed as a long so that large totals do not wrap before the range check below.
        long count = 0L;
        while (true) {
            final int read = input.read(buffer);
            // Only -1 ends the loop. A read of 0 writes nothing and reads again.
            if (-1 == read) {
                break;
            }
            output.write(buffer, 0, read);
            count += (long) read;
        }
        // Example: 3,000,000,000 bytes copied returns -1 rather than a wrapped negative int.
        // Neither stream is closed here.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }
}
