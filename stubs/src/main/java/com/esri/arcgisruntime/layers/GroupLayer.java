// Stand-in for the map SDK's GroupLayer: a layer holding other layers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.internal.Dispatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupLayer extends Layer {
    private final List<Layer> layers = new CopyOnWriteArrayList<>();

    public List<Layer> getLayers() {
        return layers;
    }

    @Override
    protected void onLoad() {
        layers.forEach(Dispatch::await);
    }
}
