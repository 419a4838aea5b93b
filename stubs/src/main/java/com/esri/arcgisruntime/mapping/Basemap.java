// Stand-in for the map SDK's Basemap: the base layers of a map (a hosted style has none here: nothing to fetch it from).
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.layers.Layer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Basemap extends LoadableBase {
    private final List<Layer> baseLayers = new CopyOnWriteArrayList<>();
    private final BasemapStyle style;

    Basemap(List<Layer> layers) {
        baseLayers.addAll(layers);
        style = null;
    }

    public Basemap(Layer baseLayer) {
        baseLayers.add(baseLayer);
        style = null;
    }

    public Basemap(BasemapStyle style) {
        this.style = style;
    }

    public BasemapStyle getStyle() {
        return style;
    }

    public List<Layer> getBaseLayers() {
        return baseLayers;
    }

    @Override
    protected void onLoad() {
        baseLayers.forEach(Dispatch::await);
    }
}
