/*
 * Wraps a source publisher and passes each subscriber straight to it, adding no processing of its
 * own. It keeps the source as its upstream operator when the source is one, and it reports the
 * source for scan queries.
 */
package unnamed;

import java.util.Objects;

public final class PublisherWrapper<I> extends ProcessorBase<I> implements Composable, Scannable, Operator<I, I> {

    public final SourcePublisher<? extends I> source;

    @MaybeNull
    public final Operator<?, I> upstream;

    public PublisherWrapper(SourcePublisher<? extends I> source) {
        this.source = Objects.requireNonNull(source);
        if (source instanceof Operator) {
            // This unchecked cast is the only way upstream gets set; for any other source
            // upstreamOperator returns null.
            this.upstream = (Operator<?, I>) source;
        } else {
            this.upstream = null;
        }
    }

    @Override
    public final CoreSubscriber<? super I> wrapSubscriber(CoreSubscriber<? super I> sub) {
        return sub;
    }

    @Override
    public final Operator<?, ? extends I> upstreamOperator() {
        return upstream;
    }

    @Override
    public void subscribeTo(CoreSubscriber<? super I> sub) {
        this.source.subscribe(sub);
    }

    @Override
    public final Publisher<? extends I> source() {
        return this;
    }

    @Override
    @MaybeNull
    public Object scanUnsafe(Attribute key) {
        if (key == Attribute.PARENT) return source;
        // Inherited attributes come from the source's scannable view; other keys give null.
        if (key == Attribute.INHERITED) return Scannable.from(source).scanUnsafe(key);
        return null;
    }
}
