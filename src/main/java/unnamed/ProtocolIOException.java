package unnamed;

import java.io.IOException;

public final class ProtocolIOException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new {@link ProtocolIOException} with an error message.
     *
     * @param s the error message
     */
    public ProtocolIOException(String s) {
        super(s);
    }

    /**
     * Creates a new {@link ProtocolIOException} that was triggered by another exception, with an error message.
     *
     * @param message the error message
     * @param cause   the exception which caused this exception
     */
    public ProtocolIOException(String message, Throwable cause) {
        // The cause is set through initCause, which may be called only once per exception.
        super(message);
        initCause(cause);
    }

    /**
     * Creates a new {@link ProtocolIOException} that was triggered by another exception.
     *
     * @param cause the exception which caused this exception
     */
    public ProtocolIOException(Throwable cause) {
        // No message is passed, so getMessage() returns null, unlike IOException(Throwable), which
        // copies the cause's text.
        initCause(cause);
    }
}
