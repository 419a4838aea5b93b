// Stand-in for the map SDK's FeatureLayer: shows one feature table, with renderer and labels.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.data.ArcGISFeatureTable;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Links;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.symbology.Renderer;

import java.util.ArrayList;
import java.util.List;

public class FeatureLayer extends Layer {
    private final FeatureTable featureTable;
    private final List<LabelDefinition> labelDefinitions = new ArrayList<>();
    private volatile boolean labelsEnabled;
    private volatile Renderer renderer;

    public FeatureLayer(FeatureTable featureTable) {
        this.featureTable = featureTable;
        Links.LAYER_OF_TABLE.put(featureTable, this);
    }

    @Override
    protected void onLoad() throws Exception {
        Dispatch.await(featureTable);
        if (featureTable.getLoadStatus() != LoadStatus.LOADED) {
            throw featureTable.getLoadError();
        }
        if (getName() == null) {
            setName(featureTable.getTableName());
        }
        if (featureTable instanceof ArcGISFeatureTable) {
            ArcGISFeatureLayerInfo info = ((ArcGISFeatureTable) featureTable).getLayerInfo();
            if (info != null) {
                fullExtent = info.getExtent();
                if (getMinScale() == 0) {
                    setMinScale(info.getMinScale());
                }
                if (getMaxScale() == 0) {
                    setMaxScale(info.getMaxScale());
                }
                if (renderer == null && info.getDrawingInfo() != null) {
                    renderer = info.getDrawingInfo().getRenderer();
                }
            }
        }
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    public List<LabelDefinition> getLabelDefinitions() {
        return labelDefinitions;
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }
}
