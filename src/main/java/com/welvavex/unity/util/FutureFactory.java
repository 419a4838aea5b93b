package com.welvavex.unity.util;

import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Creates instances of {@link FutureTask}.
 */
public class FutureFactory {

    /**
     * Wraps {@link CancellableRunnable} in order to:
     * <li>enable auto removal of task form set upon finish
     * <li>start the task (ie: runs new thread)
     *
     * @param futures set of old futures
     * @param cft new runnable
     * @return the started future task wrapping cft
     */
    public static <V> FutureTask<V> runFuture (final Set<FutureTask> futures, final CancellableRunnable cft) {

        // Wraps the runnable with a null result, so get() yields null once it completes.
        final FutureTask<V> task = new FutureTask<V>(cft, null);

        // Added before the thread starts, so the removal in onComplete cannot run ahead of this
        // add.
        futures.add(task);
        cft.setFutureTask(task);
        cft.setOnComplete (new CancellableRunnable.OnComplete() {

            @Override
            public void onComplete () {

                // Runs on the new thread, so the caller's set is changed from another thread and
                // needs to tolerate that.
                futures.remove(task);
            }
        });

        // Each call starts a new thread. There is no pooling or limit.
        final Thread thread = new Thread(task);
        thread.start();

        return task;
    }
}
