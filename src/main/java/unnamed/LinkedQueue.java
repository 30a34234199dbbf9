/*
 * Thread-safe FIFO of QueueNode linked through their next field. Every method locks the queue, and
 * enqueue wakes waiting threads so poll can block briefly until an element arrives.
 */
package unnamed;

/**
 * 不能存NULL，
 */
public final class LinkedQueue {
    public QueueNode head;
    public QueueNode tail;

    public synchronized void enqueue(QueueNode element) {
        if (element == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = element;
            tail = element;
        } else if (head != null) {
            // A head without a tail means the links are inconsistent, so the append is refused.
            throw new IllegalStateException("Head present, but no tail");
        } else {
            tail = element;
            head = element;
        }
        notifyAll();
    }

    public synchronized QueueNode dequeue() {
        QueueNode result = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return result;
    }

    /**
     * Waits only if the queue is empty on entry, for at most timeout ms (0 waits indefinitely).
     * The wait can end with nothing queued, so the result may be null.
     */
    public synchronized QueueNode poll(int timeout) throws InterruptedException {
        if (head == null) {
            wait(timeout);
        }
        return dequeue();
    }
}
