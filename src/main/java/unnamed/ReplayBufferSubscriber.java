/*
 * The first onNext to find no drain running delivers its value directly and then drains.
 * Concurrent onNext calls instead append to the node buffer under the object lock and set missed.
 * The drainer detaches the whole buffer under the lock and delivers it outside the lock.
 * onComplete or onError during a drain only record done and missed, so the terminal signal follows
 * the buffered values. After cancel, buffered and arriving values go to g88.z instead of
 * downstream.
 */
package unnamed;

/**
 * Delivers signals to the downstream subscriber one at a time; values that arrive
 * while a drain is running are buffered in linked nodes of fixed size.
 *
 * @param <T> the value type
 */
public final class ReplayBufferSubscriber<T> implements oh5<T, T> {


    public final pe2<? super T> downstream;

    /**
     * Set in onSubscribe; request and cancel forward to it, so neither works before a subscription
     * arrives.
     */
    public a5b upstream;

    public Node<T> head;

    public Node<T> tail;

    /**
     * True while one thread owns delivery; like missed, head and tail, it is guarded by the object
     * lock.
     */
    public boolean drainWip;
    /**
     * Tells the drainer that values or a terminal signal arrived after its last pass, so it must
     * loop again.
     */
    public boolean missed;
    public volatile boolean done;
    public Throwable error;
    public volatile boolean cancelled;

    public ReplayBufferSubscriber(pe2<? super T> downstream) {
        this.downstream = downstream;
    }

    @Override
    public pe2<? super T> actual() {
        return downstream;
    }

    // Discards all buffered values, restarting from the head if new nodes were added meanwhile.
    public final void replayNodes(Node<T> n) {
        // A null head, as left after drain detached the chain, ends the loop. A new head gets one
        // more pass, after which head equals start and the loop stops.
        n_loop:
        for (; ; ) {
            Node<T> start = n;
            while (n != null) {
                for (int j = 0; j < n.count; j++) {
                    g88.z(n.values[j], downstream.currentContext());
                }
                n = n.next;

                if (n == null) {
                    Node<T> m = head;
                    if (m != start) {
                        n = m;
                        continue n_loop;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void cancel() {
        // The flag is set first so that onNext, add and drain on other threads start routing
        // values to g88.z.
        cancelled = true;
        upstream.cancel();
    }

    /**
     * Counts only the tail node: with 20 buffered values, head holds 16 and the tail 4, so this
     * returns 4.
     */
    public int size() {
        Node<T> t = tail;
        if (t != null) {
            return t.count;
        }
        return 0;
    }

    public void add(T value) {
        if (cancelled) {
            g88.z(value, downstream.currentContext());
            return;
        }

        Node<T> t = tail;

        // An empty buffer starts a one-value node, and a full tail of 16 gets a new node linked
        // after it; otherwise the value takes the tail's next slot.
        if (t == null) {
            head = new Node<>(value);
            tail = head;
        } else {
            int count = t.count;
            if (count == Node.CAPACITY) {
                Node<T> n = new Node<>(value);
                tail.next = n;
                tail = n;

            } else {
                t.values[count] = value;
                t.count = count + 1;
            }
        }

        if (cancelled) {
            g88.z(value, downstream.currentContext());
        }
    }

    /**
     * The caller must own drainWip. Example: while a is delivered, b and c arrive and fill one
     * node. The first pass delivers b and c; the second finds missed false, clears drainWip and
     * exits.
     */
    public void drain(pe2<? super T> a) {
        for (; ; ) {
            if (cancelled) {
                synchronized (this) {
                    replayNodes(head);
                }
                return;
            }

            boolean d;
            Throwable e;
            Node<T> node;

            synchronized (this) {
                if (cancelled) {
                    replayNodes(head);
                    return;
                }
                if (!missed) {
                    drainWip = false;
                    break;
                }
                missed = false;

                d = done;
                e = error;
                node = head;

                // Detaching the chain lets producers buffer into a fresh list while this pass
                // delivers outside the lock.
                head = null;
                tail = null;
            }

            while (node != null) {
                Object[] values = node.values;
                int count = node.count;

                for (int i = 0; i < count; i++) {
                    if (cancelled) {
                        synchronized (this) {
                            replayNodes(node);
                        }
                        return;
                    }
                    a.onNext((T) values[i]);
                }

                node = node.next;
            }

            if (cancelled) {
                synchronized (this) {
                    replayNodes(head);
                }
                return;
            }

            // Terminal signals go out only after this pass's buffered values, and an error takes
            // precedence over completion.
            if (e != null) {
                a.onError(e);
                return;
            }

            if (d) {
                a.onComplete();
                return;
            }
        }
    }

    @Override
    public void onComplete() {
        // The unlocked check is a fast path; the locked recheck makes completion happen at most
        // once, even when racing onError.
        if (cancelled || done) {
            return;
        }
        synchronized (this) {
            if (cancelled || done) {
                return;
            }
            done = true;

            // A running drain will deliver completion after its buffered values, so only missed is
            // set here.
            if (drainWip) {
                missed = true;
                return;
            }
        }
        downstream.onComplete();
    }

    @Override
    public void onError(Throwable throwable) {
        if (cancelled || done) {
            return;
        }
        synchronized (this) {
            if (cancelled || done) {
                return;
            }
            done = true;
            error = throwable;

            if (drainWip) {
                missed = true;
                return;
            }
        }
        downstream.onError(throwable);
    }

    @Override
    public void onNext(T value) {
        if (cancelled) {
            g88.z(value, downstream.currentContext());
            return;
        }

        // Values that arrive after a terminal signal go to g88.I rather than downstream.
        if (done) {
            g88.I(value, downstream.currentContext());
            return;
        }

        synchronized (this) {
            if (cancelled) {
                g88.z(value, downstream.currentContext());
                return;
            }

            if (done) {
                g88.I(value, downstream.currentContext());
                return;
            }

            // Another thread is delivering, so the value is buffered for that drainer instead of
            // calling downstream concurrently.
            if (drainWip) {
                add(value);
                missed = true;
                return;
            }

            drainWip = true;
        }

        downstream.onNext(value);

        drain(downstream);
    }

    @Override
    public void onSubscribe(a5b subscription) {
        // The subscription is stored, and this subscriber passed downstream, only when g88.w0
        // accepts it.
        if (g88.w0(this.upstream, subscription)) {
            this.upstream = subscription;
            downstream.onSubscribe(this);
        }
    }

    @Override
    public void request(long n) {
        upstream.request(n);
    }

    @Override
    @nv7
    public Object scanUnsafe(r5a.a key) {
        if (key == r5a.a.l)
            return upstream;
        if (key == r5a.a.i) return error;
        if (key == r5a.a.e) return size();
        if (key == r5a.a.f) return 16;
        if (key == r5a.a.g) return cancelled;
        if (key == r5a.a.p) return done;

        return oh5.super.scanUnsafe(key);
    }

    public static final class Node<T> {

        public static final int CAPACITY = 16;

        public final T[] values;

        public int count;

        public Node<T> next;

        public Node(T value) {
            this.values = (T[]) new Object[CAPACITY];
            this.values[0] = value;
            this.count = 1;
        }
    }
}
