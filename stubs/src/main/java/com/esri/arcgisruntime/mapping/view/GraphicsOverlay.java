// Stand-in for the map SDK's GraphicsOverlay: holds graphics above a view's layers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.symbology.Renderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphicsOverlay {
    private final List<Graphic> graphics = new CopyOnWriteArrayList<>();
    private final List<LabelDefinition> labelDefinitions = new CopyOnWriteArrayList<>();
    private volatile boolean visible = true;
    private volatile boolean labelsEnabled;
    private volatile Renderer renderer;
    private volatile float opacity = 1f;
    /** The view showing this overlay, set when the overlay is added to the view's list. */
    volatile GeoView view;

    public List<Graphic> getGraphics() {
        return graphics;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The extent of all graphics (in the first graphic's spatial reference); with none, an empty extent in the showing view's spatial reference (null outside a map view). */
    public Envelope getExtent() {
        Envelope all = null;
        for (Graphic g : graphics) {
            Geometry geometry = g.getGeometry();
            if (geometry == null || geometry.isEmpty()) {
                continue;
            }
            Envelope e = (all == null ? geometry : GeometryEngine.project(geometry, all.getSpatialReference())).getExtent();
            all = all == null ? e : new Envelope(Math.min(all.getXMin(), e.getXMin()), Math.min(all.getYMin(), e.getYMin()),
                    Math.max(all.getXMax(), e.getXMax()), Math.max(all.getYMax(), e.getYMax()), all.getSpatialReference());
        }
        if (all == null && view instanceof MapView && ((MapView) view).getSpatialReference() != null) {
            return new Envelope(Double.NaN, Double.NaN, Double.NaN, Double.NaN, ((MapView) view).getSpatialReference());
        }
        return all;
    }

    public void clearSelection() {
        graphics.forEach(g -> g.setSelected(false));
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }

    public List<LabelDefinition> getLabelDefinitions() {
        return labelDefinitions;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
