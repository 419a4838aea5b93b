package android.os;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Android's android.os.AsyncTask: execute runs onPreExecute on the calling thread and
 * doInBackground on a pool thread, then onPostExecute with its result, or onCancelled instead if
 * the task was cancelled. A task can be executed once.
 * <p>
 * onPostExecute and onCancelled run on the JavaFX application thread when the JavaFX toolkit is
 * running. Without it they run on the pool thread right after doInBackground: the callers that
 * start tasks from a background thread wait there for the task callbacks, so they could not take
 * them on their own thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    /**
     * Tasks run side by side (a task may start others and wait for them). The threads are daemons
     * so that they do not keep the program alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTask #" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicBoolean executed = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();
    private volatile Params[] params;
    private final FutureTask<Result> future;

    public AsyncTask() {
        future = new FutureTask<Result>(() -> {
            invoked.set(true);
            Result result = null;
            try {
                result = doInBackground(params);
            } catch (RuntimeException | Error e) {
                cancelled.set(true);
                throw e;
            } finally {
                finish(result);
            }
            return result;
        }) {
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException | CancellationException e) {
                    // cancelled: onCancelled follows
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } finally {
                    // Cancelled before it started: doInBackground never ran to call finish
                    if (!invoked.get()) {
                        finish(null);
                    }
                }
            }
        };
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    /**
     * Runs the task with these parameters.
     *
     * @return this task
     * @throws IllegalStateException if the task was already executed
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        onPreExecute();
        this.params = params;
        EXECUTOR.execute(future);
        return this;
    }

    /**
     * Cancels the task: doInBackground does not start if it has not yet, and onCancelled is called
     * instead of onPostExecute.
     *
     * @param mayInterruptIfRunning whether to interrupt the thread running doInBackground
     * @return false if the task could not be cancelled, because it has already finished or was
     * cancelled before
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    private void finish(final Result result) {
        Runnable delivery = () -> {
            if (isCancelled()) {
                onCancelled();
            } else {
                onPostExecute(result);
            }
        };
        try {
            javafx.application.Platform.runLater(delivery);
        } catch (IllegalStateException e) {
            // JavaFX toolkit not started
            delivery.run();
        }
    }
}
