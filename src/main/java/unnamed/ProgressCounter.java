/*
 * Keeps a running long total that is updated atomically and reports each change to a listener. A
 * root counter owns the listener and a reentrant lock. A child owns only its parent, so every add
 * or reset on a child is replayed as an add on each ancestor up to the root, where the root's
 * update and notification happen under its lock.
 */
package unnamed;

import com.azure.core.util.ProgressListener;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 内部用线程安全的进度统计
 */
public final class ProgressCounter {
    /**
     * Looks up field d by name, so renaming d or making it non-volatile fails when the class is
     * initialized.
     */
    public static final AtomicLongFieldUpdater<ProgressCounter> COUNT_UPDATER =
            AtomicLongFieldUpdater.newUpdater(ProgressCounter.class, "d");

    // 当前累计进度，由 COUNT_UPDATER 按字段名原子更新
    public volatile long d;
    public final ProgressListener listener;
    public final Lock lock;
    public final ProgressCounter parent;

    public ProgressCounter(ProgressListener progressListener) {
        Objects.requireNonNull(progressListener, "'progressListener' must not be null");
        listener = progressListener;
        lock = new ReentrantLock();
        parent = null;
    }

    public ProgressCounter(ProgressCounter parent) {
        Objects.requireNonNull(parent, "'parent' must not be null");
        this.parent = parent;
        listener = null;
        lock = null;
    }

    public static ProgressCounter create(ProgressListener progressListener) {
        return new ProgressCounter(progressListener);
    }

    public ProgressCounter child() {
        return new ProgressCounter(this);
    }

    /**
     * Adds i, which may be negative, and then passes the same delta up to the parent. A listener
     * receives this counter's new total, not the delta. Example: with the root at 5 and a child at
     * 2, child.add(3) makes the child 5 and the root 8, and the root's listener sees 8.
     */
    public void add(long i) {
        try {
            Lock lock = this.lock;
            if (lock != null) {
                lock.lock();
            }
            long count = COUNT_UPDATER.addAndGet(this, i);
            ProgressCounter parent = this.parent;
            if (parent != null) {
                parent.add(i);
            }
            ProgressListener listener = this.listener;
            if (listener != null) {
                listener.handleProgress(count);
            }
        } finally {
            Lock lock = this.lock;
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    public void reset() {
        try {
            Lock lock = this.lock;
            if (lock != null) {
                lock.lock();
            }
            // Swaps the total to zero and subtracts what was taken from the parent, so ancestors
            // lose exactly this counter's share. Example: a child at 5 under a root at 8 leaves
            // the root at 3. A root's own listener is told 0.
            long deducted = COUNT_UPDATER.getAndSet(this, 0L);
            ProgressCounter parent = this.parent;
            if (parent != null) {
                parent.add(deducted * -1L);
            }
            ProgressListener listener = this.listener;
            if (listener != null) {
                listener.handleProgress(0L);
            }
        } finally {
            Lock lock = this.lock;
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
