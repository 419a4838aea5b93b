// Stand-in for the map SDK's ArcGISMap: a basemap, operational layers and tables, built by code or from a web map item.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.ServiceFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.layers.ArcGISMapImageLayer;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.GroupLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.security.Credential;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArcGISMap extends LoadableBase {
    private final List<Layer> operationalLayers = new CopyOnWriteArrayList<>();
    private final List<FeatureTable> tables = new CopyOnWriteArrayList<>();
    private final PortalItem item;
    private volatile Basemap basemap;
    private volatile SpatialReference spatialReference;
    private volatile double minScale;
    private volatile double maxScale;

    public ArcGISMap(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
        this.item = null;
    }

    public ArcGISMap(Basemap basemap) {
        this.basemap = basemap;
        this.item = null;
    }

    public ArcGISMap(PortalItem item) {
        this.item = item;
    }

    public PortalItem getItem() {
        return item;
    }

    public Basemap getBasemap() {
        return basemap;
    }

    public void setBasemap(Basemap basemap) {
        this.basemap = basemap;
    }

    public List<Layer> getOperationalLayers() {
        return operationalLayers;
    }

    public List<FeatureTable> getTables() {
        return tables;
    }

    /** As the engine does, a map that loaded without a spatial reference takes that of the first of its layers to give one. */
    public SpatialReference getSpatialReference() {
        if (spatialReference == null && getLoadStatus() == LoadStatus.LOADED) {
            spatialReference = layersSpatialReference(false);
        }
        return spatialReference;
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    protected void onLoad() throws Exception {
        if (item != null) {
            try (InputStream in = item.fetchDataAsync().get()) {
                readWebMap(Http.JSON.readTree(in), item.getPortal().getCredential());
            }
        }
        Basemap b = basemap;
        if (b != null) {
            Dispatch.await(b);
        }
        if (spatialReference == null) {
            spatialReference = layersSpatialReference(true);
        }
    }

    /** The spatial reference of the first loaded layer, basemap layers first, that has one; awaits each layer's load when asked. */
    private SpatialReference layersSpatialReference(boolean await) {
        List<Layer> layers = new ArrayList<>();
        Basemap b = basemap;
        if (b != null) {
            layers.addAll(b.getBaseLayers());
        }
        layers.addAll(operationalLayers);
        for (Layer layer : layers) {
            if (await) {
                Dispatch.await(layer);
            }
            Envelope extent = layer.getLoadStatus() == LoadStatus.LOADED ? layer.getFullExtent() : null;
            if (extent != null && extent.getSpatialReference() != null) {
                return extent.getSpatialReference();
            }
        }
        return null;
    }

    /** Layers, tables, basemap and spatial reference of a web map JSON. */
    private void readWebMap(JsonNode webMap, Credential credential) {
        JsonNode sr = webMap.path("spatialReference");
        int wkid = sr.path("latestWkid").asInt(sr.path("wkid").asInt(0));
        if (wkid > 0) {
            spatialReference = SpatialReference.create(wkid);
        }
        for (JsonNode layer : webMap.path("operationalLayers")) {
            Layer l = layerOf(layer, credential);
            if (l != null) {
                operationalLayers.add(l);
            }
        }
        for (JsonNode table : webMap.path("tables")) {
            if (table.hasNonNull("url")) {
                ServiceFeatureTable t = new ServiceFeatureTable(table.path("url").asText());
                t.setCredential(credential);
                tables.add(t);
            }
        }
        List<Layer> base = new ArrayList<>();
        for (JsonNode layer : webMap.path("baseMap").path("baseMapLayers")) {
            Layer l = layerOf(layer, credential);
            if (l != null) {
                base.add(l);
            }
        }
        if (!base.isEmpty()) {
            basemap = new Basemap(base);
        }
    }

    private static Layer layerOf(JsonNode json, Credential credential) {
        String url = json.path("url").asText(null);
        Layer layer;
        switch (json.path("layerType").asText("")) {
            case "ArcGISFeatureLayer": {
                // In this stub, a feature layer entry with no url is dropped. The runtime reads
                // such an entry, which holds a feature collection inside the web map, as a
                // FeatureCollectionLayer.
                if (url == null) {
                    return null;
                }
                ServiceFeatureTable table = new ServiceFeatureTable(url);
                table.setCredential(credential);
                layer = new FeatureLayer(table);
                break;
            }
            case "ArcGISMapServiceLayer": {
                ArcGISMapImageLayer image = new ArcGISMapImageLayer(url);
                image.setCredential(credential);
                layer = image;
                break;
            }
            case "ArcGISTiledMapServiceLayer": {
                ArcGISTiledLayer tiled = new ArcGISTiledLayer(url);
                tiled.setCredential(credential);
                layer = tiled;
                break;
            }
            case "GroupLayer": {
                GroupLayer group = new GroupLayer();
                for (JsonNode child : json.path("layers")) {
                    Layer c = layerOf(child, credential);
                    if (c != null) {
                        group.getLayers().add(c);
                    }
                }
                layer = group;
                break;
            }
            // In this stub, layer types other than these four are left out of the map. The runtime
            // keeps them in the map, as UnknownLayer or UnsupportedLayer objects where it cannot
            // show them.
            default:
                return null;
        }
        if (json.hasNonNull("title")) {
            layer.setName(json.path("title").asText());
        }
        layer.setVisible(json.path("visibility").asBoolean(true));
        layer.setOpacity((float) json.path("opacity").asDouble(1));
        return layer;
    }
}
