// Stand-in helper for the map SDK: the load state machine shared by the Loadable classes.
package com.esri.arcgisruntime.internal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.Loadable;

import java.util.ArrayList;
import java.util.List;

public abstract class LoadableBase implements Loadable {
    private final List<Runnable> listeners = new ArrayList<>();
    private LoadStatus status = LoadStatus.NOT_LOADED;
    private ArcGISRuntimeException error;

    /** Does the loading work on a background thread; an exception fails the load. */
    protected abstract void onLoad() throws Exception;

    @Override
    public synchronized LoadStatus getLoadStatus() {
        return status;
    }

    @Override
    public synchronized ArcGISRuntimeException getLoadError() {
        return error;
    }

    @Override
    public void loadAsync() {
        start(false);
    }

    @Override
    public void retryLoadAsync() {
        start(true);
    }

    private void start(boolean retry) {
        synchronized (this) {
            if (status == LoadStatus.LOADING || status == LoadStatus.LOADED
                    || (status == LoadStatus.FAILED_TO_LOAD && !retry)) {
                return;
            }
            status = LoadStatus.LOADING;
            error = null;
        }
        Dispatch.background(this::runLoad);
    }

    private void runLoad() {
        ArcGISRuntimeException failure = null;
        try {
            onLoad();
        } catch (Throwable t) {
            failure = Dispatch.error(t);
        }
        List<Runnable> toCall;
        synchronized (this) {
            error = failure;
            status = failure == null ? LoadStatus.LOADED : LoadStatus.FAILED_TO_LOAD;
            notifyAll();
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        toCall.forEach(Dispatch::listener);
    }

    @Override
    public void addDoneLoadingListener(Runnable listener) {
        synchronized (this) {
            if (status != LoadStatus.LOADED && status != LoadStatus.FAILED_TO_LOAD) {
                listeners.add(listener);
                return;
            }
        }
        Dispatch.listener(listener);
    }

    synchronized void loadAndWait() {
        loadAsync();
        while (status == LoadStatus.LOADING) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
