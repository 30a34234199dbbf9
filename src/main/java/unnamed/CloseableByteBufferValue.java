package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Objects;

/**
 * A response value whose body can be released through {@link #close()}.
 */
public final class CloseableByteBufferValue extends ValueResponse<ValueStream<ByteBuffer>> implements Closeable {

    public static final ErrorLogger LOGGER =
            new ErrorLogger(CloseableByteBufferValue.class);

    /**
     * Null only when built through the deprecated constructor; every method branches on it.
     */
    public final RawResponse source;

    /**
     * Volatile so a flag set by the body stream's cleanup, possibly on another thread, is seen by
     * close.
     */
    public volatile boolean closed;

    /**
     * Creates the instance from its parts, without an underlying {@link RawResponse}.
     */
    @Deprecated
    public CloseableByteBufferValue(OutgoingRequest value, int options,
                                    ResponseHeaders lifecycle, ValueStream<ByteBuffer> signal) {
        super(value, options, lifecycle, signal);

        this.source = null;
    }

    /**
     * Creates the instance from a {@link RawResponse}.
     *
     * @param resource the instance to use
     */
    public CloseableByteBufferValue(RawResponse resource) {
        // The body is passed as null here; getValue reads it from the source instead.
        super(resource.getRequest(), resource.getStatusCode(), resource.getHeaders(), null);

        this.source = resource;
    }

    /**
     * Writes the body asynchronously into the channel.
     *
     * @param channel the channel to write to
     *
     * @return the result of the write
     *
     * @see #writeTo(WritableByteChannel)
     */
    public AsyncResult<Void> writeAsync(AsynchronousByteChannel channel) {

        Objects.requireNonNull(channel, "'channel' must not be null");

        RawResponse buffers = this.source;

        if (buffers == null) {
            // Without a source the body stream is written; with one, the source writes its own
            // body.
            return StreamUtils.writeToAsyncChannel(getValue(), channel);
        }
        else {
            return buffers.writeBodyToAsync(channel);
        }
    }

    /**
     * Writes the body into the channel and blocks until the write is done.
     *
     * @param channel the channel to write to
     *
     * @see #writeAsync(AsynchronousByteChannel)
     */
    public void writeTo(WritableByteChannel channel) {

        Objects.requireNonNull(channel, "'channel' must not be null");

        RawResponse buffers = this.source;

        if (buffers == null) {
            // Blocks the calling thread until the whole body has been written.
            StreamUtils.writeToChannel(getValue(), channel)
                    .block();
        }
        else {
            try {
                buffers.writeBodyTo(channel);
            }
            catch (IOException ex){
                // The IOException is logged and rethrown unchecked, so this method declares no
                // checked exception.
                throw LOGGER.logThrowable(new UncheckedIOException(ex));
            }
        }
    }

    /**
     * Releases any underlying resources.
     */
    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) {
            return;
        }

        closed = true;

        RawResponse buffer = this.source;

        if (buffer == null) {
            // With no source there is nothing to close directly, so the body stream is subscribed
            // and dropped right away instead of being read.
            getValue()
                    .subscribe()
                    .dispose();
        }
        else {
            buffer.close();
        }
    }

    /**
     * Returns the body; this value is marked closed once the body is cleaned up.
     */
    @Override
    public ValueStream<ByteBuffer> getValue(){

        RawResponse buffer = this.source;

        if (buffer == null) {
             // Each call builds a new stream whose cleanup sets closed, so after that cleanup
             // runs, close does nothing.
             return ValueStream.usingResource(() -> this, self -> super.getValue(), self -> self.closed = true);
        }
        else {
             // Cleanup also closes the source, so the body is released here and a later close
             // skips it.
             return ValueStream.usingResource(() -> source, RawResponse::getBody, s -> {
                 closed = true;

                 s.close();
             });
        }
    }
}
