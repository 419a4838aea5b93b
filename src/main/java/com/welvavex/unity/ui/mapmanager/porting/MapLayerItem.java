/*
 * Wraps either an ArcGIS layer or a named graphics overlay for a layer list, with mutable
 * visibility and selectability flags. The layer constructor leaves overlay and name null and the
 * overlay constructor leaves layer null, so exactly one of getLayer or getOverlay returns a value.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;

public class MapLayerItem {
    private Layer layer;
    private GraphicsOverlay overlay;
    private String name;
    /**
     * Both constructors overwrite these true defaults.
     */
    private boolean isVisible = true;
    private boolean isSelectable = true;

    public MapLayerItem(Layer layer, boolean isVisible, boolean isSelectable) {
        this.layer = layer;
        this.isVisible = isVisible;
        this.isSelectable = isSelectable;
    }

    public MapLayerItem(GraphicsOverlay overlay, String name, boolean isVisible, boolean isSelectable) {
        this.overlay = overlay;
        this.name = name;
        this.isVisible = isVisible;
        this.isSelectable = isSelectable;
    }

    public Layer getLayer() {
        return layer;
    }

    public GraphicsOverlay getOverlay() {
        return overlay;
    }

    /**
     * The layer's own name wins when a layer is set, so the name field only matters for overlay
     * items.
     */
    public String getName() {
        if(layer != null) {
            return layer.getName();
        }
        return name;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    /**
     * Returns string representation for this layer list item.
     * @return name of the ArcGIS layer, or the given name for an overlay item
     */
    @Override
    public String toString() {
        if(layer != null) {
            return layer.getName();
        }
        return name;
    }
}
