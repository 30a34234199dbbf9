/*
 * Passes only the first value from the source downstream. Each subscriber is wrapped in
 * OnceSubscriber. The first downstream request of any size becomes a single upstream request of
 * Long.MAX_VALUE, and later requests are dropped. The first onNext cancels the upstream, forwards
 * the value and completes. Signals that arrive after that go to g88 with the downstream context.
 * Both the operator and the subscriber report r5a.a.d.SYNC for key r5a.a.r.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Emits only the first element of the source, then cancels the source and completes.
 *
 * @param <T> the value type
 */
public final class FluxOnceOperator<T> extends mg7<T, T> {
    public FluxOnceOperator(x54<? extends T> source) {
        super(source);
    }

    @Override
    public pe2<? super T> g(pe2<? super T> actual)
    {
        return new OnceSubscriber<>(actual);
    }

    @Override

    public Object scanUnsafe(r5a.a key) {
        if (key == r5a.a.r) return r5a.a.d.SYNC;
        return super.scanUnsafe(key);
    }

    public static final class OnceSubscriber<T> implements oh5<T, T> {
        public final pe2<? super T> actual;

        public a5b subscription;

        public boolean done;

        // set to 1 once the first request has been forwarded; looked up by name below
        public volatile int d;
        public static final AtomicIntegerFieldUpdater<OnceSubscriber> ONCE_UPDATER =
                AtomicIntegerFieldUpdater.newUpdater(OnceSubscriber.class, "d");

        public OnceSubscriber(pe2<? super T> actual) {
            this.actual = actual;
        }

        @Override
        public pe2<? super T> actual() {
            return actual;
        }

        @Override
        public void cancel() {
            this.subscription.cancel();
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            done = true;
            actual.onComplete();
        }

        @Override
        public void onError(Throwable throwable) {
            if (done) {
                g88.F(throwable, actual.currentContext());
                return;
            }
            done = true;
            actual.onError(throwable);
        }

        @Override
        public void onNext(T t) {
            if (done) {
                g88.I(t, actual.currentContext());
                return;
            }
            // Cancelling comes before forwarding. The following onComplete sets done, so any value
            // the upstream still sends is routed to g88.I instead of downstream.
            this.subscription.cancel();
            this.actual.onNext(t);
            this.onComplete();
        }

        @Override
        public void onSubscribe(a5b subscription) {
            // The subscription is stored and downstream is told only when g88.w0 accepts the new
            // subscription against the current one.
            if (g88.w0(this.subscription, subscription)) {
                this.subscription = subscription;

                actual.onSubscribe(this);
            }
        }

        @Override
        public void request(long n) {
            // Example: request(1) and then request(5). The first compareAndSet moves d from 0 to 1
            // and asks upstream for Long.MAX_VALUE. The second finds d already 1 and does nothing.
            if (ONCE_UPDATER.compareAndSet(this, 0, 1)) {
                subscription.request(Long.MAX_VALUE);
            }
        }

        @Override
        @nv7
        public Object scanUnsafe(r5a.a key) {
            if (key == r5a.a.p) return done;
            if (key == r5a.a.l) return subscription;
            if (key == r5a.a.r) return r5a.a.d.SYNC;

            return oh5.super.scanUnsafe(key);
        }
    }
}
