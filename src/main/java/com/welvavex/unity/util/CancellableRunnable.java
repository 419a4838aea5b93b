package com.welvavex.unity.util;

import java.util.concurrent.FutureTask;

/**
 * Enhanced {@link Runnable} wrapper.
 */
public abstract class CancellableRunnable implements Runnable {

    /**
     * Assigned by FutureFactory. While it is null, isCancelled() reports false.
     */
    private FutureTask task;

    /**
     * Working routine.
     */
    protected abstract void work ();

    /**
     * Set future task object
     *
     * NOTE: exposed mainly to be used be {@link FutureFactory}, do not use
     * for other purposes!
     *
     * @param task future task
     */
    public void setFutureTask (FutureTask task) {

        this.task = task;
    }

    /**
     * @return true if the task was cancelled, false otherwise.
     */
    public boolean isCancelled () {

        //It could be undefined for tasks which were not started
        return task == null ? false : task.isCancelled();
    }

    /**
     * Optional callback - assign in order to be notified when task
     * exits its {@link Runnable#run()} method.
     */
    protected static abstract class OnComplete {


        /**
         * Notifies caller about completion in this task.
         */
        public abstract void onComplete ();
    }

    /**
     * Only one callback is held. Setting another replaces the previous one.
     */
    private OnComplete onComplete;

    protected void setOnComplete (OnComplete onComplete) {

        this.onComplete = onComplete;
    }

    /**
     * Working routine wrapper.
     */
    @Override
    public final void run () {

        // The finally block makes the completion callback run even when work() throws, so
        // FutureFactory still removes the task from its set.
        try {

            work();
        } finally {

            onComplete();
        }
    }

    /**
     * Calls the {@link #onComplete} method if its not <code>null</code>.
     */
    protected void onComplete () {

        // A subclass that overrides onComplete() without calling super skips the callback set
        // through setOnComplete.
        if (onComplete != null) {

            onComplete.onComplete();
        }
    }
}
