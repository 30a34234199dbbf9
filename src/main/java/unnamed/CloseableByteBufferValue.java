package unnamed;

import com.azure.core.http.HttpHeaders;
import com.azure.core.http.HttpRequest;
import com.azure.core.http.HttpResponse;
import com.azure.core.http.rest.SimpleResponse;
import com.azure.core.util.FluxUtil;
import com.azure.core.util.logging.ClientLogger;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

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
public final class CloseableByteBufferValue extends SimpleResponse<Flux<ByteBuffer>> implements Closeable {

    public static final ClientLogger LOGGER =
            new ClientLogger(CloseableByteBufferValue.class);

    /**
     * Null only when built through the deprecated constructor; every method branches on it.
     */
    public final HttpResponse source;

    /**
     * Volatile so a flag set by the body stream's cleanup, possibly on another thread, is seen by
     * close.
     */
    public volatile boolean closed;

    /**
     * Creates the instance from its parts, without an underlying {@link HttpResponse}.
     */
    @Deprecated
    public CloseableByteBufferValue(HttpRequest value, int options,
                                    HttpHeaders lifecycle, Flux<ByteBuffer> signal) {
        super(value, options, lifecycle, signal);

        this.source = null;
    }

    /**
     * Creates the instance from a {@link HttpResponse}.
     *
     * @param resource the instance to use
     */
    public CloseableByteBufferValue(HttpResponse resource) {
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
    public Mono<Void> writeAsync(AsynchronousByteChannel channel) {

        Objects.requireNonNull(channel, "'channel' must not be null");

        HttpResponse buffers = this.source;

        if (buffers == null) {
            // Without a source the body stream is written; with one, the source writes its own
            // body.
            return FluxUtil.writeToAsynchronousByteChannel(getValue(), channel);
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

        HttpResponse buffers = this.source;

        if (buffers == null) {
            // Blocks the calling thread until the whole body has been written.
            FluxUtil.writeToWritableByteChannel(getValue(), channel)
                    .block();
        }
        else {
            try {
                buffers.writeBodyTo(channel);
            }
            catch (IOException ex){
                // The IOException is logged and rethrown unchecked, so this method declares no
                // checked exception.
                throw LOGGER.logExceptionAsError(new UncheckedIOException(ex));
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

        HttpResponse buffer = this.source;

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
    public Flux<ByteBuffer> getValue(){

        HttpResponse buffer = this.source;

        if (buffer == null) {
             // Each call builds a new stream whose cleanup sets closed, so after that cleanup
             // runs, close does nothing.
             return Flux.using(() -> this, self -> super.getValue(), self -> self.closed = true);
        }
        else {
             // Cleanup also closes the source, so the body is released here and a later close
             // skips it.
             return Flux.using(() -> source, HttpResponse::getBody, s -> {
                 closed = true;

                 s.close();
             });
        }
    }
}
