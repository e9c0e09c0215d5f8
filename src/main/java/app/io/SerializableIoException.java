/*
 * IOException wrapper that copies the wrapped exception's message, keeps that exception as its
 * cause, and carries a serializable payload alongside it.
 */
package app.io;

import java.io.IOException;
import java.io.Serializable;

@SuppressWarnings("serial")
public final class SerializableIoException extends WrappedIoException
{
    public static final int ZERO = 0;

    public final Serializable payload;

    public SerializableIoException(final IOException exception, final Serializable payload) {
        // The exception argument must be non-null, because its message is read before anything is
        // stored.
        super(exception.getMessage(), exception);
        this.payload = payload;
    }

    @Override public synchronized
    final IOException getCause() {
        // The cast holds because the constructor is the only place a cause is set, and it passes
        // an IOException.
        return (IOException)super.getCause(/* deliberate cast!!! */);
    }

    private static final long serialVersionUID = -6994123481142850163L;
}
