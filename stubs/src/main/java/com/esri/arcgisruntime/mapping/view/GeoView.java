// Stand-in for the map SDK's GeoView: the JavaFX node a map is shown in (a plain surface here), with its graphics overlays.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.esri.arcgisruntime.mapping.Viewpoint;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class GeoView extends Region {
    private final List<GraphicsOverlay> graphicsOverlays = new CopyOnWriteArrayList<GraphicsOverlay>() {
        @Override
        public boolean add(GraphicsOverlay overlay) {
            overlay.view = GeoView.this;
            return super.add(overlay);
        }
    };
    private final List<DrawStatusChangedListener> drawStatusListeners = new CopyOnWriteArrayList<>();
    private final SelectionProperties selectionProperties = new SelectionProperties();
    private volatile boolean attributionTextVisible = true;

    GeoView() {
        setMinSize(0, 0);
        setPrefSize(400, 300);
    }

    public List<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public SelectionProperties getSelectionProperties() {
        return selectionProperties;
    }

    /**
     * Only stored; no attribution text is drawn here, unlike the SDK.
     */
    public boolean isAttributionTextVisible() {
        return attributionTextVisible;
    }

    public void setAttributionTextVisible(boolean visible) {
        attributionTextVisible = visible;
    }

    /** A snapshot of the view as it is shown, taken on the JavaFX thread. */
    public ListenableFuture<Image> exportImageAsync() {
        return TaskFuture.run(() -> {
            AtomicReference<Image> image = new AtomicReference<>();
            AtomicReference<RuntimeException> error = new AtomicReference<>();
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    image.set(snapshot(null, null));
                } catch (RuntimeException e) {
                    error.set(e);
                } finally {
                    done.countDown();
                }
            });
            done.await();
            if (error.get() != null) {
                throw error.get();
            }
            return image.get();
        });
    }

    public void addDrawStatusChangedListener(DrawStatusChangedListener listener) {
        drawStatusListeners.add(listener);
    }

    public void removeDrawStatusChangedListener(DrawStatusChangedListener listener) {
        drawStatusListeners.remove(listener);
    }

    /** Tells the listeners that drawing started and, the surface being plain, finished. */
    void redrawn() {
        for (DrawStatus status : DrawStatus.values()) {
            DrawStatusChangedEvent event = new DrawStatusChangedEvent(this, status);
            drawStatusListeners.forEach(l -> Dispatch.listener(() -> l.drawStatusChanged(event)));
        }
    }

    /**
     * Only drops the draw-status listeners here; the SDK's dispose also releases the view's
     * rendering resources.
     */
    public void dispose() {
        drawStatusListeners.clear();
    }

    public abstract Viewpoint getCurrentViewpoint(Viewpoint.Type type);

    public abstract ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint);

    /**
     * The duration is ignored and the change is immediate, unlike the SDK, which animates to the
     * viewpoint over this many seconds.
     */
    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint, float durationSeconds) {
        return setViewpointAsync(viewpoint);
    }

    /**
     * The duration and curve are both ignored here; the SDK animates along the curve.
     */
    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint, float durationSeconds, AnimationCurve curve) {
        return setViewpointAsync(viewpoint);
    }
}
