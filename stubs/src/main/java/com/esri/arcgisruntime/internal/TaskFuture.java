// Stand-in helper for the map SDK: the ListenableFuture the stand-in returns; work runs in the background.
package com.esri.arcgisruntime.internal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TaskFuture<V> implements ListenableFuture<V> {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private V value;
    private Throwable error;

    public static <V> TaskFuture<V> run(Callable<V> work) {
        TaskFuture<V> future = new TaskFuture<>();
        Dispatch.background(() -> {
            try {
                future.finish(work.call(), null);
            } catch (Throwable t) {
                future.finish(null, t);
            }
        });
        return future;
    }

    private void finish(V result, Throwable failure) {
        List<Runnable> toCall;
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            value = result;
            error = failure;
            notifyAll();
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        toCall.forEach(Dispatch::listener);
    }

    @Override
    public void addDoneListener(Runnable listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        Dispatch.listener(listener);
    }

    /**
     * mayInterruptIfRunning is ignored in this stub. java.util.concurrent.Future interrupts a task
     * that has already started when the argument is true, but here background work keeps running,
     * and its result is dropped because finish returns early once done is set.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (done) {
                return false;
            }
            cancelled = true;
        }
        finish(null, new CancellationException());
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private V result() throws ExecutionException {
        if (cancelled) {
            throw new CancellationException();
        }
        if (error != null) {
            throw new ExecutionException(error.getMessage(), error);
        }
        return value;
    }
}
