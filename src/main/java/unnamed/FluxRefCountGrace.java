/*
 * Shares one connection of a connectable source among many subscribers. Each subscribe wraps the
 * subscriber in a RefCountInner, subscribes it to the source, and raises the shared
 * GracePeriodDisposer's count under this operator's lock, connecting when the count reaches the
 * threshold. When the last connected subscriber cancels, disposeOrSchedule either disconnects at
 * once or schedules the disposer, whose run calls expire after the grace period. A subscriber
 * arriving during the grace period cancels that timer and reuses the live connection. Terminal
 * signals call terminate, so the next subscriber builds a fresh connection.
 */
package unnamed;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Consumer;

/**
 * Connects the source once enough subscribers have arrived and disconnects it,
 * after an optional grace period, once they have all gone.
 *
 * @param <T> the value type
 */
final public class FluxRefCountGrace<T> extends Flux<T> implements Scannable, Fuseable {

	public final int                 subscriberThreshold;
	public final Scheduler     scheduler;
	public final Duration            gracePeriod;
	public final ConnectableFlux<T> source;

	/**
	 * Current shared disposer, or null when none exists; read and replaced only while holding this
	 * operator's lock.
	 */
	public GracePeriodDisposer connection;

	public FluxRefCountGrace(ConnectableFlux<T> source, int n, Duration gracePeriod, Scheduler scheduler) {
		// A null source fails fast with a NullPointerException naming "source".
		this.source         = ConnectableFlux.ha (Objects.requireNonNull (source, "source"));
		this.subscriberThreshold = n;
		this.gracePeriod         = gracePeriod;
		this.scheduler           = scheduler;
	}

	@Override
	public int getPrefetch() {
		return source.getPrefetch ();
	}

	/**
	 * Called once per cancelling inner. The count is decremented under the lock, and the method
	 * returns early if the disposer was terminated, others remain, or the threshold was never
	 * reached, since then nothing was connected. Example: threshold 2, two subscribers, both
	 * cancel: the first takes the count from 2 to 1 and returns, the second takes it to 0 and
	 * disconnects or starts the timer. Scheduling and disposal run after the lock is released.
	 */
	public void disposeOrSchedule(GracePeriodDisposer conn) {
		Disposable dispose = null;
		boolean  schedule = false;
		Disposable.Swap   timer    = null;
		synchronized (this) {
			if (conn.terminated) {
				return;
			}
			// The decrement comes before the threshold test, so cancels before connection still
			// lower the count.
			if (--conn.subscriberCount != 0 || !conn.thresholdReached) {
				return;
			}

			if (gracePeriod.isZero ()) {
				// immediately stop the connection
				if (conn == connection) {
					connection = null;
					// getAndSet lets only one of this path and expire obtain the connection's
					// disposable, so it is disposed once.
					dispose = GracePeriodDisposer.DISPOSABLE_UPDATER.getAndSet (conn, Disposables.e ());
				}
			} else {
				// start the conn grace period timer
				schedule = true;
				// The holder is published in conn.timer under the lock, before the task exists, so
				// a subscriber arriving in between can already dispose it.
				timer = Disposables.swap ();
				conn.timer = timer;
			}
		}

		if (schedule) {
			timer.n1 (scheduler.schedule (conn,
					gracePeriod.toNanos (),
					TimeUnit.NANOSECONDS));
		} else if (dispose != null) {
			dispose.dispose ();
		}
	}

	/**
	 * Idempotent; clearing the field makes the next subscribe create a new disposer instead of
	 * reusing a finished one.
	 */
	public void terminate(GracePeriodDisposer connection) {
		synchronized (this) {
			if (!connection.terminated) {
				connection.terminated = true;
				this.connection = null;
			}
		}
	}

	/**
	 * Runs on the scheduler when the grace period ends. It disconnects only if no one
	 * re-subscribed (count still 0) and the disposer is still current; otherwise it does nothing.
	 */
	public void expire(GracePeriodDisposer gracePeriodConnection) {
		Disposable dispose = null;
		synchronized (this) {
			if (gracePeriodConnection.subscriberCount == 0 && gracePeriodConnection == connection) {
				connection = null;
				dispose = GracePeriodDisposer.DISPOSABLE_UPDATER.getAndSet (gracePeriodConnection, Disposables.e ());
			}
		}
		if (dispose != null) {
			dispose.dispose ();
		}
	}

	@Override
	public void subscribe(CoreSubscriber<? super T> actual) {
		RefCountInner inner = new RefCountInner<> (actual, this);
		// The inner is subscribed upstream before being counted, so it is in place when connect
		// can start emitting.
		source.subscribe (inner);

		GracePeriodDisposer conn;
		boolean               connect = false;

		synchronized (this) {
			conn = connection;
			// A terminated or disposed disposer is never reused.
			if (conn == null || conn.isDisposed ()) {
				connection = conn = new GracePeriodDisposer (this);
			}

			long c = conn.subscriberCount;
			// Count 0 with a timer means a grace period is running. Example: grace 5s, last
			// subscriber cancels, new one arrives at 2s: the timer is disposed and the count goes
			// 0 to 1, so a late expire also sees 1 and keeps the connection.
			if (c == 0L && conn.timer != null) {
				conn.timer.dispose ();
			}
			conn.subscriberCount = c + 1;
			// thresholdReached latches, so each disposer connects at most once; with threshold 3
			// only the third subscribe connects.
			if (!conn.thresholdReached && conn.subscriberCount == subscriberThreshold) {
				connect = conn.thresholdReached = true;
			}
		}

		// Start runs before connect so the subscriber has received onSubscribe before any data.
		inner.start (conn);
		if (connect) {
			source.connect (conn);
		}
	}

	@Override
	public @nv7 Object scanUnsafe(Attr key) {
		if (key == Attr.PREFETCH) return getPrefetch ();
		if (key == Attr.PARENT) return source;
		if (key == Attr.RUN_STYLE) return Attr.RunStyle.SYNC;
		if (key == InternalProducerAttr.INSTANCE) return Boolean.TRUE;
		return null;
	}

	/**
	 * Keeps READY, DONE and CANCELLED flags in g. A terminal signal that arrives before start sets
	 * READY is held and replayed by start; otherwise it is forwarded directly. Fused queue calls
	 * go to the upstream's queue.
	 */
	public static final class RefCountInner<T> implements Fuseable.QueueSubscription<T>, InnerOperator<T, T> {
		public static final int READY_BIT     = 0x20000000;
		public static final int DONE_BIT      = 0x40000000;
		public static final int CANCELLED_BIT = 0x80000000;
		public final CoreSubscriber<? super T> actual;
		public final FluxRefCountGrace<T> parent;
		public Subscription upstream;
		public Fuseable.QueueSubscription<T> queue;
		public Throwable                           error;

		// looked up by name through STATE_UPDATER
		public volatile int                   g;
		public static final AtomicIntegerFieldUpdater<RefCountInner> STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater (
				RefCountInner.class, "g");
		public GracePeriodDisposer state;

		public RefCountInner(CoreSubscriber<? super T> actual, FluxRefCountGrace<T> parent) {
			this.actual = actual;
			this.parent = parent;
		}

		public static boolean isCancelled(int state) {
			return (state & CANCELLED_BIT) == CANCELLED_BIT;
		}

		public static boolean isReady(int state) {
			return (state & READY_BIT) == READY_BIT;
		}

		public static boolean isDone(int state) {
			return (state & DONE_BIT) == DONE_BIT;
		}

		@Override
		public CoreSubscriber<? super T> actual() {
			return actual;
		}

		/**
		 * Only the first cancel that finds neither DONE nor CANCELLED reports to the parent, so
		 * each inner lowers the count at most once.
		 */
		@Override
		public void cancel() {
			upstream.cancel ();
			int previousState = g;
			if (!isDone (previousState) && !isCancelled (previousState) && STATE_UPDATER.compareAndSet (this,
					previousState,
					CANCELLED_BIT | previousState)) {
				parent.disposeOrSchedule (state);
			}
		}

		@Override
		public void clear() {
			queue.clear ();
		}

		public void start(GracePeriodDisposer state) {
			// Set before onSubscribe so a cancel issued inside onSubscribe passes the right
			// disposer.
			this.state = state;
			actual.onSubscribe (this);
			// Retries the CAS whenever a concurrent signal changed g; an early terminal is
			// delivered here because onComplete or onError saw READY unset.
			for (; ; ) {
				int previousState = g;
				if (isCancelled (previousState)) {
					return;
				}
				if (isDone (previousState)) {
					parent.terminate (state);
					Throwable ex = error;
					if (ex != null) {
						actual.onError (ex);
						return;
					}
					actual.onComplete ();
					return;
				}
				if (STATE_UPDATER.compareAndSet (this, previousState, READY_BIT | previousState)) {
					return;
				}
			}
		}

		@Override
		public boolean isEmpty() {
			return queue.isEmpty ();
		}

		@Override
		public void onComplete() {
			int previousState;

			for (; ; ) {
				previousState = g;
				if (isDone (previousState) || isCancelled (previousState)) {
					return;
				}

				// If READY was already set the signal is forwarded here; otherwise start forwards
				// it. Duplicate or post-cancel completions are ignored.
				if (STATE_UPDATER.compareAndSet (this, previousState, DONE_BIT | previousState)) {
					break;
				}
			}

			if (isReady (previousState)) {
				parent.terminate (state);
				actual.onComplete ();
			}
		}

		@Override
		public void onError(Throwable t) {
			// Stored before the CAS so start reads it once DONE is visible. Errors after DONE or
			// CANCELLED go to Operators.F and are not delivered to the subscriber.
			error = t;
			int previousState;
			for (; ; ) {
				previousState = g;
				if (isDone (previousState) || isCancelled (previousState)) {
					Operators.F (t, actual.currentContext ());
					return;
				}
				if (STATE_UPDATER.compareAndSet (this, previousState, DONE_BIT | previousState)) {
					break;
				}
			}

			if (isReady (previousState)) {
				parent.terminate (state);
				actual.onError (t);
			}
		}

		@Override
		public void onNext(T t) {
			actual.onNext (t);
		}

		@Override
		public void onSubscribe(Subscription s) {
			// validate keeps only the first subscription.
			if (Operators.validate (upstream, s)) {
				this.upstream = s;
			}
		}

		@Override
		public @nv7 T poll() {
			return queue.poll ();
		}

		@Override
		public void request(long n) {
			upstream.request (n);
		}

		@Override
		public Object scanUnsafe(Attr key) {
			if (key == Attr.RUN_STYLE) return Attr.RunStyle.SYNC;
			if (key == Attr.PARENT) return upstream;
			if (key == Attr.TERMINATED) return isDone (g);
			if (key == Attr.CANCELLED) return isCancelled (g);

			return InnerOperator.super.scanUnsafe (key);
		}

		@Override
		public int size() {
			return queue.size ();
		}

		/**
		 * When the upstream supports fusion it is kept as the queue and its answer returned;
		 * otherwise NONE is returned and queue stays null, so poll, size, clear and isEmpty need
		 * fusion to have succeeded.
		 */
		@Override
		public int requestFusion(int requestedMode) {
			Subscription subscription = upstream;
			if (subscription instanceof Fuseable.QueueSubscription) {
				//noinspection unchecked
				this.queue = (Fuseable.QueueSubscription<T>) subscription;
				return this.queue.requestFusion (requestedMode);
			}
			return Fuseable.NONE;
		}
	}

	/**
	 * Per-connection state. As a Runnable it is the grace-period task; as a Consumer it receives
	 * the connection's disposable from connect. f is updated atomically, and every other field is
	 * guarded by the parent's lock.
	 */
	public static final class GracePeriodDisposer implements Runnable, Consumer<Disposable> {
		public static final AtomicReferenceFieldUpdater<GracePeriodDisposer, Disposable> DISPOSABLE_UPDATER = AtomicReferenceFieldUpdater.newUpdater (
				GracePeriodDisposer.class,
				Disposable.class,
				"f");
		public final FluxRefCountGrace<?> parent;
		public long             subscriberCount;
		public boolean          terminated;
		// looked up by name through DISPOSABLE_UPDATER
		public volatile Disposable f;
		public Disposable                     timer;
		public boolean thresholdReached;

		public GracePeriodDisposer(FluxRefCountGrace<?> parent) {
			this.parent = parent;
		}

		@Override
		public void accept(Disposable newRoot) {
			z78.c (DISPOSABLE_UPDATER, this, newRoot);
		}

		/**
		 * Not yet connected (f null) counts as not disposed unless terminated.
		 */
		public boolean isDisposed() {
			Disposable current = f;
			return terminated || (current != null && current.isDisposed ());
		}

		@Override
		public void run() {
			parent.expire (this);
		}
	}

}
