// Stand-in for the map SDK's Job: a long-running server or local operation with status, progress and listeners.
package com.esri.arcgisruntime.concurrent;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.security.Credential;

import java.util.ArrayList;
import java.util.List;

public abstract class Job {
    /**
     * Nothing in this stub ever sets PAUSED, because it has no pause or cancel method; the SDK's
     * Job can be paused and cancelled.
     */
    public enum Status { NOT_STARTED, STARTED, PAUSED, SUCCEEDED, FAILED }

    private final List<Runnable> doneListeners = new ArrayList<>();
    private final List<Runnable> progressListeners = new ArrayList<>();
    private final String uri;
    private volatile Status status = Status.NOT_STARTED;
    private volatile int progress;
    private volatile ArcGISRuntimeException error;
    private volatile Credential credential;

    protected Job(String uri) {
        this.uri = uri;
    }

    /** Does the job's work on a background thread; an exception fails the job. */
    protected abstract void execute() throws Exception;

    public Status getStatus() {
        return status;
    }

    public String getUri() {
        return uri;
    }

    public Credential getCredential() {
        return credential;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public ArcGISRuntimeException getError() {
        return error;
    }

    public int getProgress() {
        return progress;
    }

    public boolean start() {
        synchronized (this) {
            if (status != Status.NOT_STARTED) {
                return false;
            }
            status = Status.STARTED;
        }
        Dispatch.background(() -> {
            try {
                setProgress(0);
                execute();
                progress = 100;
                status = Status.SUCCEEDED;
            } catch (Throwable t) {
                error = Dispatch.error(t);
                status = Status.FAILED;
            }
            fire(progressListeners, false);
            fire(doneListeners, true);
        });
        return true;
    }

    protected void setProgress(int percent) {
        progress = percent;
        fire(progressListeners, false);
    }

    private void fire(List<Runnable> listeners, boolean clear) {
        List<Runnable> toCall;
        synchronized (this) {
            toCall = new ArrayList<>(listeners);
            if (clear) {
                listeners.clear();
            }
        }
        toCall.forEach(Dispatch::listener);
    }

    public void addJobDoneListener(Runnable listener) {
        synchronized (this) {
            if (status != Status.SUCCEEDED && status != Status.FAILED) {
                doneListeners.add(listener);
                return;
            }
        }
        Dispatch.listener(listener);
    }

    public synchronized void addProgressChangedListener(Runnable listener) {
        progressListeners.add(listener);
    }
}
