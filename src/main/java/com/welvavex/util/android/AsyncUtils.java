package com.welvavex.util.android;

import android.os.AsyncTask;

/**
 * Starting AsyncTasks.
 */
public final class AsyncUtils {

    private AsyncUtils() {
    }

    /**
     * Starts the task on a background thread.
     */
    @SafeVarargs
    public static <P, Q, R> void executeAsyncTask(AsyncTask<P, Q, R> task, P... params) {
        task.execute(params);
    }
}
