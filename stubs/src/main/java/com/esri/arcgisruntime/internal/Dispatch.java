// Stand-in helper for the map SDK: one background pool, listener calls on the JavaFX thread when the toolkit runs, error wrapping.
package com.esri.arcgisruntime.internal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.Loadable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Dispatch {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "map-sdk-worker");
        t.setDaemon(true);
        return t;
    });

    private Dispatch() {
    }

    public static void background(Runnable work) {
        POOL.execute(work);
    }

    /** Runs a listener on the JavaFX thread when the toolkit runs, else on the calling thread. */
    public static void listener(Runnable listener) {
        Runnable safe = () -> {
            try {
                listener.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
        try {
            if (javafx.application.Platform.isFxApplicationThread()) {
                safe.run();
            } else {
                javafx.application.Platform.runLater(safe);
            }
        } catch (IllegalStateException | NoClassDefFoundError toolkitNotRunning) {
            safe.run();
        }
    }

    /** Loads a loadable and waits for the outcome, without going through the JavaFX thread. */
    public static void await(Loadable loadable) {
        if (loadable instanceof LoadableBase) {
            ((LoadableBase) loadable).loadAndWait();
        }
    }

    public static ArcGISRuntimeException error(Throwable t) {
        while ((t instanceof ExecutionException || t instanceof java.util.concurrent.CompletionException) && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof ArcGISRuntimeException) {
            return (ArcGISRuntimeException) t;
        }
        ArcGISRuntimeException.ErrorDomain domain = t instanceof java.io.IOException
                ? ArcGISRuntimeException.ErrorDomain.ARCGIS_SERVER : ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME;
        return new ArcGISRuntimeException(t instanceof java.util.concurrent.CancellationException ? 17 : 1,
                domain, String.valueOf(t.getMessage()), t);
    }
}
