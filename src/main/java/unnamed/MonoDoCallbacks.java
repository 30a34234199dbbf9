/*
 * Wraps a source so each subscriber gets the same signals while optional side-effect callbacks run
 * for subscription, each value, error, completion, after termination, request and cancel.
 * wrapSubscriber picks a conditional peek subscriber for Subscribers.Conditional subscribers and a
 * DoCallbacksSubscriber otherwise, and both read the callbacks through this operator's
 * ScannablePeek getters. DoCallbacksSubscriber keeps a done flag so the stream ends only once,
 * sending later values and errors to the dropped hooks. A throwing callback is mostly turned into
 * an error signal downstream; after termination its error goes to the dropped-error hook.
 */
package unnamed;

import java.util.function.Consumer;
import java.util.function.LongConsumer;

/**
 * Passes on the signals of its source and calls the seven given callbacks for them.
 */
public final class MonoDoCallbacks<T> extends MonoSource<T, T> implements ScannablePeek<T> {

    /**
     * Each callback field may be null, and the subscriber checks for null and skips that step.
     */
    public final Consumer<? super Subscription> onSubscribeCallback;

    public final Consumer<? super T> onNextCallback;

    public final Consumer<? super Throwable>    onErrorCallback;

    public final Runnable                       onCompleteCallback;

    public final Runnable                       onAfterTerminateCallback;

    public final LongConsumer                   onRequestCallback;

    public final Runnable                       onCancelCallback;

    public MonoDoCallbacks(
            Source<? extends T> source,
            @Nullable Consumer<? super Subscription> onSubscribeCall,
            @Nullable Consumer<? super T> onNextCall,
            @Nullable Consumer<? super Throwable> onErrorCall,
            @Nullable Runnable onCompleteCall,
            @Nullable Runnable onAfterTerminateCall,
            @Nullable LongConsumer onRequestCall,
            @Nullable Runnable onCancelCall) {
        super(source);
        this.onSubscribeCallback = onSubscribeCall;
        this.onNextCallback = onNextCall;
        this.onErrorCallback = onErrorCall;
        this.onCompleteCallback = onCompleteCall;
        this.onAfterTerminateCallback = onAfterTerminateCall;
        this.onRequestCallback = onRequestCall;
        this.onCancelCallback = onCancelCall;
    }

    /**
     * These getters implement ScannablePeek; the subscriber calls them on every signal rather than
     * caching the callbacks.
     */
    @Nullable
    @Override
    public Consumer<? super T> getOnNext() {
        return onNextCallback;
    }

    @Nullable
    @Override
    public Consumer<? super Subscription> getOnSubscribe() {
        return onSubscribeCallback;
    }

    @Nullable
    @Override
    public Runnable getOnComplete() {
        return onCompleteCallback;
    }

    @Nullable
    @Override
    public Consumer<? super Throwable> getOnError() {
        return onErrorCallback;
    }

    @Nullable
    @Override
    public LongConsumer getOnRequest() {
        return onRequestCallback;
    }

    @Nullable
    @Override
    public Runnable getOnCancel() {
        return onCancelCallback;
    }

    @Nullable
    @Override
    public Runnable getOnAfterTerminate() {
        return onAfterTerminateCallback;
    }

    /**
     * Conditional subscribers get a peek wrapper that keeps the conditional path; all others get
     * DoCallbacksSubscriber, with this operator as the callback holder.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public CoreSubscriber<? super T> wrapSubscriber(CoreSubscriber<? super T> actual) {
        if (actual instanceof Subscribers.Conditional) {
            return new FuseablePeek.ConditionalPeek<>((Subscribers.Conditional) actual, this);
        }
        return new DoCallbacksSubscriber<T>(actual, this);
    }

    /**
     * The callbacks run on the thread that delivers each signal.
     */
    @Override
    public Object scanUnsafe(Scannable.Attr key) {
        if (key == Scannable.Attr.RUN_STYLE) return Scannable.Attr.RunStyle.SYNC;

        return super.scanUnsafe(key);
    }

    /**
     * Sits between upstream and actual: it runs the parent's callbacks for each signal and then
     * forwards it.
     */
    public static final class DoCallbacksSubscriber<T>
            implements OperatorSubscriber<T, T> {

        public final CoreSubscriber<? super T> actual;

        public final ScannablePeek<T>         parent;

        /**
         * Stored in onSubscribe only after the subscribe callback succeeds; cancel and request
         * forward to it.
         */
        public Subscription subscription;

        /**
         * Plain field, set once the first terminal signal is handled; later signals are dropped.
         */
        public boolean                         done;

        public DoCallbacksSubscriber(CoreSubscriber<? super T> actual,
                ScannablePeek<T> parent) {
            this.actual = actual;
            this.parent = parent;
        }

        @Override
        public CoreSubscriber<? super T> actual() {
            return actual;
        }

        @Override
        public void cancel() {
            // If the cancel callback throws, the error goes downstream through onError and the
            // return skips cancelling upstream.
            Runnable runnable = parent.getOnCancel();
            if (runnable != null) {
                try {
                    runnable.run();
                }
                catch (Throwable e) {
                    onError(Operators.onOperatorError(subscription, e, actual.currentContext()));
                    return;
                }
            }
            subscription.cancel();
        }

        @Override
        public Context2 currentContext() {
            Context2 ctx = actual.currentContext();
            // The parent's context callback, when present, sees the context only when it is
            // non-empty, and again on each read.
            if (!ctx.isEmpty() && parent.getOnContext() != null) {
                parent.getOnContext().accept(ctx);
            }
            return ctx;
        }

        @Override
        public void onComplete() {
            if (done) {
                return;
            }
            Runnable onComplete = parent.getOnComplete();

            // The complete callback runs before done is set, so if it throws, onError can still
            // deliver that error instead of the completion.
            if (onComplete != null) {
                try {
                    onComplete.run();
                }
                catch (Throwable e) {
                    onError(Operators.onOperatorError(subscription, e, actual.currentContext()));
                    return;
                }
            }

            done = true;
            actual.onComplete();

            // Runs after actual.onComplete; an error here cannot be signalled any more, so
            // afterTerminateError drops it.
            Runnable e = parent.getOnAfterTerminate();
            if (e != null) {
                try {
                    e.run();
                }
                catch (Throwable ex) {
                    afterTerminateError(parent, ex, actual.currentContext());
                }
            }
        }


        @Override
        public void onError(Throwable t) {
            // A second terminal signal is sent to the dropped-error hook instead of downstream.
            if (done) {
                Operators.onErrorDropped(t, actual.currentContext());
                return;
            }
            // Set before any callback, so a signal raised from inside the callbacks is treated as
            // late.
            done = true;

            Consumer<? super Throwable> onError = parent.getOnError();

            if (onError != null) {
                try {
                    onError.accept(t);
                }
                catch (Throwable e) {
                    // A throwing error callback replaces t with an error built from both, and that
                    // combined error goes downstream.
                    Throwable _e = Operators.onOperatorError(null, e, t, actual.currentContext());
                    t = _e;
                }
            }

            try {
                actual.onError(t);
            }
            catch (UnsupportedOperationException uoe) {
                // An UnsupportedOperationException from actual is rethrown when there is no error
                // callback, or when it is neither an overflow nor caused by t; otherwise it is
                // swallowed.
                if (onError == null || (!Exceptions.isOverflow(uoe) && uoe.getCause() != t)) {
                    throw uoe;
                }
            }

            Runnable onAfter = parent.getOnAfterTerminate();
            if (onAfter != null) {
                try {
                    onAfter.run();
                }
                catch (Throwable e) {
                    // Failures after termination are combined with the terminal error and dropped.
                    onErrorCallbackError(parent, e, t, actual.currentContext());
                }
            }
        }

        @Override
        public void onNext(T t) {
            if (done) {
                Operators.onNextDropped(t, actual.currentContext());
                return;
            }
            Consumer<? super T> onNext = parent.getOnNext();
            if (onNext != null) {
                try {
                    onNext.accept(t);
                } catch (Throwable e) {
                    // A null result from onNextError means the value is skipped: one more item is
                    // requested to replace it and the stream continues; otherwise the stream ends
                    // with the returned error.
                    Throwable _e = Operators.onNextError(t, e, actual.currentContext(), subscription);
                    if (_e == null) {
                        request(1);
                        return;
                    }
                    else {
                        onError(_e);
                        return;
                    }
                }
            }

            actual.onNext(t);
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Proceeds only when Operators.validate accepts s against the stored subscription.
            if (Operators.validate(this.subscription, s)) {
                Consumer<? super Subscription> onSubscribe = parent.getOnSubscribe();
                if (onSubscribe != null) {
                    try {
                        onSubscribe.accept(s);
                    } catch (Throwable e) {
                        // If the subscribe callback throws, actual is sent the error directly, and
                        // neither the subscription is stored nor this subscriber handed to actual.
                        Operators.error(actual,
                                Operators.onOperatorError(s, e, actual.currentContext()));
                        return;
                    }
                }
                // Stored before actual.onSubscribe, because actual may call request or cancel from
                // inside it.
                this.subscription = s;

                actual.onSubscribe(this);
            }
        }

        @Override
        public void request(long n) {
            LongConsumer onRequest = parent.getOnRequest();
            if (onRequest != null) {
                try {
                    onRequest.accept(n);
                }
                catch (Throwable t) {
                    // A request callback failure is passed to onOperatorError, its result is
                    // ignored, and the demand is still forwarded upstream.
                    Operators.onOperatorError(t, actual.currentContext());
                }
            }
            subscription.request(n);
        }

        @Override
        @Nullable
        public Object scanUnsafe(Scannable.Attr key) {
            // PARENT exposes the upstream subscription and TERMINATED the done flag.
            if (key == Scannable.Attr.PARENT) return subscription;
            if (key == Scannable.Attr.TERMINATED) return done;
            if (key == Scannable.Attr.RUN_STYLE) return Scannable.Attr.RunStyle.SYNC;

            return OperatorSubscriber.super.scanUnsafe(key);
        }
    }

    /**
     * Fatal errors are rethrown; any other after-terminate failure goes to the dropped-error hook.
     */
    public static <T> void afterTerminateError(ScannablePeek<T> parent, Throwable ex, Context2 ctx) {
        Exceptions.throwIfFatal(ex);
        Throwable e = Operators.onOperatorError(ex, ctx);
        Operators.onErrorDropped(e, ctx);
    }

    /**
     * Combines the callback failure e with the terminal error ex before dropping it; fatal e is
     * rethrown first.
     */
    public static <T> void onErrorCallbackError(ScannablePeek<T> parent, Throwable e, Throwable ex, Context2 ctx) {
        Exceptions.throwIfFatal(e);
        Throwable _ex = Operators.onOperatorError(null, e, ex, ctx);

        Operators.onErrorDropped(_ex, ctx);
    }
}
