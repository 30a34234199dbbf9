package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs posted tasks one after another, in posting order, on one background thread.
 */
public final class TaskQueue {

    /** A unit of work for the queue. */
    public interface Task {
        void run();
    }

    private static final TaskQueue INSTANCE = new TaskQueue();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TaskQueue");
        t.setDaemon(true);
        return t;
    });

    private TaskQueue() {
    }

    public static TaskQueue getInstance() {
        return INSTANCE;
    }

    public void post(Task task) {
        if (task == null) return;
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.e("TaskQueue", "task failed", e);
            }
        });
    }
}
