/*
 * Hands events off asynchronously: each enqueue stores one post and schedules this runnable once
 * on the hub's executor, so each run delivers one post.
 */
package unnamed;

/**
 * 通过runnable异步分发事件
 *
 */
public class PostingRunnable implements Runnable, EventPoster {
    public final EventHub container;
    public final QueuedPostQueue queue;

    public PostingRunnable(EventHub container) {
        this.container = container;
        this.queue = new QueuedPostQueue();
    }

    @Override
    public void enqueue(SubscriberEntry sub, Object object) {
        QueuedPost pendingPost = QueuedPost.obtain(sub, object);
        queue.enqueue(pendingPost);
        container.getExecutor().execute(this);
    }


    @Override
    public void run() {
        // Enqueues and executions are paired one to one, so an empty queue here means runs
        // outnumbered posts.
        QueuedPost pendingPost = queue.poll();
        if (pendingPost == null) {
            throw new IllegalStateException("No pending post available");
        }
        container.deliver(pendingPost);
    }

}
