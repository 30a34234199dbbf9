/*
 * Applies the function obtained from source to the result of the pending task held in
 * continuation, then forwards the outcome to source. Exceptions thrown by that step become
 * onFailure or onCanceled calls. A returned task gets source attached as its success, failure and
 * cancel listener on the default executor.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public final class ContinuationRunnable implements Runnable {
    public final ChainedTaskListener source;
    public final PendingTask continuation;

    public ContinuationRunnable(ChainedTaskListener source, PendingTask continuation) {
        this.source = source;
        this.continuation = continuation;
    }

    @Override
    public final void run() {
        PendingTask continuing;

        try {
            // Call the continuation with the task's result.
            continuing = ChainedTaskListener.getContinuation(source).then(continuation.getResult());
        } catch (TaskExecutionException e) {
            // A cause that is an Exception is reported directly; any other cause, such as an
            // Error, is reported as the wrapping exception.
            if (e.getCause() instanceof Exception) {
                source.onFailure((Exception) e.getCause());
            } else {
                source.onFailure(e);
            }

            return;
        } catch (CancellationException e) {
            source.onCanceled();
            return;
        } catch (Exception e) {
            source.onFailure(e);
            return;
        }

        if (continuing == null) {
            source.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }

        PendingTask c = continuing;

        Executor executor = ContinuationExecutors.defaultExecutor;

        c.addOnSuccessListener(executor, source);
        c.addOnFailureListener(executor, source);
        c.addOnCanceledListener(executor, source);
    }
}
