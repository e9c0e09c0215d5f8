/*
 * IOException subclass that hands its message and cause unchanged to IOException;
 * SerializableIoException extends it.
 */
package app.io;

import java.io.IOException;

@Deprecated
public class WrappedIoException extends IOException {
    private static final long serialVersionUID = 1L;

    public WrappedIoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
