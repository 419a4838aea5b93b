// Stand-in for the map SDK's MapView: shows an ArcGISMap as a plain surface, keeps the viewpoint, pans and zooms.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Part;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.PolygonBuilder;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Projection;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws neither layers nor graphics: only the background colour is painted and the viewpoint is
 * kept as numbers, whereas the SDK's MapView renders the map.
 */
public class MapView extends GeoView {
    /** Screen pixels per metre at 96 dpi. */
    private static final double PIXELS_PER_METRE = 96 / 0.0254;
    private static final double METRES_PER_DEGREE = 111319.49079327357;

    private volatile ArcGISMap map;
    private volatile BackgroundGrid backgroundGrid = new BackgroundGrid();
    private volatile InteractionListener interactionListener;
    /**
     * The three touch flags are only stored; no touch handlers are added, unlike the SDK, where
     * they turn touch gestures on and off.
     */
    private volatile boolean enableTouchPan = true;
    private volatile boolean enableTouchZoom = true;
    private volatile boolean enableTouchRotate = true;
    private SpatialReference spatialReference;
    private double centerX = Double.NaN;
    private double centerY = Double.NaN;
    private double scale = Double.NaN;

    public MapView() {
        paintBackground();
        interactionListener = new DefaultInteractionListener(this);
        addEventHandler(MouseEvent.MOUSE_CLICKED, e -> interactionListener.onMouseClicked(e));
        addEventHandler(MouseEvent.MOUSE_PRESSED, e -> interactionListener.onMousePressed(e));
        addEventHandler(MouseEvent.MOUSE_RELEASED, e -> interactionListener.onMouseReleased(e));
        addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> interactionListener.onMouseDragged(e));
        addEventHandler(ScrollEvent.SCROLL, e -> interactionListener.onScroll(e));
        widthProperty().addListener((o, a, b) -> redrawn());
        heightProperty().addListener((o, a, b) -> redrawn());
    }

    /** Pans by drag, zooms by wheel and double click. */
    public static class DefaultInteractionListener implements InteractionListener {
        private final MapView mapView;
        private double lastX;
        private double lastY;

        public DefaultInteractionListener(MapView mapView) {
            this.mapView = mapView;
        }

        @Override
        public void onMouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2 && event.isStillSincePress()) {
                mapView.zoom(event.getX(), event.getY(), 0.5);
            }
        }

        @Override
        public void onMousePressed(MouseEvent event) {
            lastX = event.getX();
            lastY = event.getY();
        }

        @Override
        public void onMouseReleased(MouseEvent event) {
        }

        @Override
        public void onMouseDragged(MouseEvent event) {
            mapView.pan(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
        }

        @Override
        public void onScroll(ScrollEvent event) {
            if (event.getDeltaY() != 0) {
                mapView.zoom(event.getX(), event.getY(), event.getDeltaY() > 0 ? 0.8 : 1.25);
            }
        }
    }

    private void paintBackground() {
        BackgroundGrid grid = backgroundGrid;
        Background background = new Background(new BackgroundFill(grid == null ? null : grid.getColor(), null, null));
        Dispatch.listener(() -> setBackground(background));
    }

    public ArcGISMap getMap() {
        return map;
    }

    public void setMap(ArcGISMap newMap) {
        synchronized (this) {
            map = newMap;
            spatialReference = null;
            centerX = centerY = scale = Double.NaN;
        }
        if (newMap != null) {
            newMap.addDoneLoadingListener(() -> {
                if (map == newMap && newMap.getLoadStatus() == LoadStatus.LOADED) {
                    Viewpoint initial = initialViewpoint(newMap);
                    synchronized (this) {
                        spatialReference = newMap.getSpatialReference();
                        if (Double.isNaN(scale) && initial != null) {
                            apply(initial, 0);
                        }
                    }
                    redrawn();
                }
            });
            newMap.loadAsync();
        }
        redrawn();
    }

    /** The extent of the first base layer, else of the first operational layer, that has one. */
    private static Viewpoint initialViewpoint(ArcGISMap map) {
        // The map's own initial viewpoint is not consulted here, unlike the SDK, which starts from
        // it when the map has one.
        List<Layer> layers = new ArrayList<>();
        if (map.getBasemap() != null) {
            layers.addAll(map.getBasemap().getBaseLayers());
        }
        layers.addAll(map.getOperationalLayers());
        for (Layer layer : layers) {
            if (layer.getLoadStatus() == LoadStatus.LOADED && layer.getFullExtent() != null
                    && !layer.getFullExtent().isEmpty()) {
                return new Viewpoint(layer.getFullExtent());
            }
        }
        return null;
    }

    public BackgroundGrid getBackgroundGrid() {
        return backgroundGrid;
    }

    public void setBackgroundGrid(BackgroundGrid backgroundGrid) {
        this.backgroundGrid = backgroundGrid;
        paintBackground();
    }

    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    public void setInteractionListener(InteractionListener interactionListener) {
        this.interactionListener = interactionListener == null ? new InteractionListener() { } : interactionListener;
    }

    public boolean isEnableTouchPan() {
        return enableTouchPan;
    }

    public void setEnableTouchPan(boolean enable) {
        enableTouchPan = enable;
    }

    public boolean isEnableTouchZoom() {
        return enableTouchZoom;
    }

    public void setEnableTouchZoom(boolean enable) {
        enableTouchZoom = enable;
    }

    public boolean isEnableTouchRotate() {
        return enableTouchRotate;
    }

    public void setEnableTouchRotate(boolean enable) {
        enableTouchRotate = enable;
    }

    public synchronized SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public synchronized double getMapScale() {
        return scale;
    }

    private double width() {
        return getWidth() > 0 ? getWidth() : getPrefWidth();
    }

    private double height() {
        return getHeight() > 0 ? getHeight() : getPrefHeight();
    }

    /** Map units per screen pixel at the current scale. */
    private double unitsPerPixel() {
        return unitsPerPixel(scale);
    }

    private double unitsPerPixel(double atScale) {
        double metresPerUnit;
        try {
            metresPerUnit = spatialReference.isGeographic() ? METRES_PER_DEGREE : Projection.metresPerUnit(spatialReference);
        } catch (RuntimeException e) {
            metresPerUnit = 1;
        }
        return atScale / PIXELS_PER_METRE / metresPerUnit;
    }

    private boolean ready() {
        return spatialReference != null && !Double.isNaN(scale);
    }

    public synchronized Point screenToLocation(Point2D screenPoint) {
        if (!ready()) {
            return null;
        }
        double res = unitsPerPixel();
        return new Point(centerX + (screenPoint.getX() - width() / 2) * res,
                centerY - (screenPoint.getY() - height() / 2) * res, spatialReference);
    }

    public synchronized Point2D locationToScreen(Point mapPoint) {
        if (!ready()) {
            return null;
        }
        Point p = (Point) GeometryEngine.project(mapPoint, spatialReference);
        double res = unitsPerPixel();
        return new Point2D(width() / 2 + (p.getX() - centerX) / res, height() / 2 - (p.getY() - centerY) / res);
    }

    private Envelope visibleExtent() {
        double res = unitsPerPixel();
        double halfW = width() / 2 * res;
        double halfH = height() / 2 * res;
        return new Envelope(centerX - halfW, centerY - halfH, centerX + halfW, centerY + halfH, spatialReference);
    }

    public synchronized Polygon getVisibleArea() {
        if (!ready()) {
            return null;
        }
        Envelope e = visibleExtent();
        PolygonBuilder builder = (PolygonBuilder) PolygonBuilder.create(GeometryType.POLYGON, spatialReference);
        Part part = new Part(spatialReference);
        part.add(new Point(e.getXMin(), e.getYMin(), spatialReference));
        part.add(new Point(e.getXMin(), e.getYMax(), spatialReference));
        part.add(new Point(e.getXMax(), e.getYMax(), spatialReference));
        part.add(new Point(e.getXMax(), e.getYMin(), spatialReference));
        builder.addPart(part);
        return builder.toGeometry();
    }

    @Override
    public synchronized Viewpoint getCurrentViewpoint(Viewpoint.Type type) {
        if (!ready()) {
            return null;
        }
        return type == Viewpoint.Type.BOUNDING_GEOMETRY ? new Viewpoint(visibleExtent())
                : new Viewpoint(new Point(centerX, centerY, spatialReference), scale);
    }

    /** Centres on the target (projected into the map's spatial reference) and sets the scale it asks for. */
    private boolean apply(Viewpoint viewpoint, double paddingPixels) {
        // The viewpoint's rotation is dropped and the view never rotates, unlike the SDK's
        // MapView, which turns the map to it; getCurrentViewpoint likewise always reports rotation
        // 0.
        if (spatialReference == null) {
            spatialReference = viewpoint.getTargetGeometry().getSpatialReference();
        }
        Geometry target = GeometryEngine.project(viewpoint.getTargetGeometry(), spatialReference);
        if (target == null || target.isEmpty()) {
            return false;
        }
        double newScale;
        if (target instanceof Point && !Double.isNaN(viewpoint.getTargetScale())) {
            centerX = ((Point) target).getX();
            centerY = ((Point) target).getY();
            newScale = viewpoint.getTargetScale();
        } else {
            Envelope e = target.getExtent();
            centerX = (e.getXMin() + e.getXMax()) / 2;
            centerY = (e.getYMin() + e.getYMax()) / 2;
            double w = Math.max(1, width() - 2 * paddingPixels);
            double h = Math.max(1, height() - 2 * paddingPixels);
            double res = Math.max(e.getWidth() / w, e.getHeight() / h);
            // a single point (no width or height) is shown at the scale already set, else at 1:5000
            newScale = res > 0 ? res / unitsPerPixel(1) : Double.isNaN(scale) ? 5000 : scale;
        }
        scale = clamp(newScale);
        return true;
    }

    private double clamp(double value) {
        ArcGISMap m = map;
        if (m != null) {
            if (m.getMinScale() > 0 && value > m.getMinScale()) {
                value = m.getMinScale();
            }
            if (m.getMaxScale() > 0 && value < m.getMaxScale()) {
                value = m.getMaxScale();
            }
        }
        return value;
    }

    private ListenableFuture<Boolean> change(Viewpoint viewpoint, double paddingPixels) {
        return TaskFuture.run(() -> {
            ArcGISMap m = map;
            if (m != null) {
                Dispatch.await(m);
            }
            boolean applied;
            synchronized (this) {
                applied = apply(viewpoint, paddingPixels);
            }
            redrawn();
            return applied;
        });
    }

    @Override
    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        return change(viewpoint, 0);
    }

    public ListenableFuture<Boolean> setViewpointCenterAsync(Point center) {
        double current;
        synchronized (this) {
            current = scale;
        }
        return change(new Viewpoint(center, Double.isNaN(current) ? 5000 : current), 0);
    }

    public ListenableFuture<Boolean> setViewpointCenterAsync(Point center, double scale) {
        return change(new Viewpoint(center, scale), 0);
    }

    public ListenableFuture<Boolean> setViewpointGeometryAsync(Geometry geometry, double paddingPixels) {
        Envelope extent = geometry.getExtent();
        return change(new Viewpoint(extent), paddingPixels);
    }

    void pan(double dxPixels, double dyPixels) {
        synchronized (this) {
            if (!ready()) {
                return;
            }
            double res = unitsPerPixel();
            centerX -= dxPixels * res;
            centerY += dyPixels * res;
        }
        redrawn();
    }

    /** Zooms by a factor (below 1 zooms in), keeping the map point under the screen point in place. */
    void zoom(double screenX, double screenY, double factor) {
        synchronized (this) {
            if (!ready()) {
                return;
            }
            double res = unitsPerPixel();
            double px = centerX + (screenX - width() / 2) * res;
            double py = centerY - (screenY - height() / 2) * res;
            scale = clamp(scale * factor);
            double newRes = unitsPerPixel();
            centerX = px - (screenX - width() / 2) * newRes;
            centerY = py + (screenY - height() / 2) * newRes;
        }
        redrawn();
    }
}
