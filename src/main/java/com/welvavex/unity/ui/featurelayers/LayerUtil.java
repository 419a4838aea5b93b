/*
 * Builds the overlay layer list for the current module. getLayers fetches the module's map layer
 * selections. mapToDisplayItems resolves each selection through its map layer, map service and
 * feature layer definition into a sorted list of LayerDisplayItem.
 */
package com.welvavex.unity.ui.featurelayers;

import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.MapService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LayerUtil {

    public static List<MapLayerSelection> getLayers(){

        // The query takes a list of module ids, so the current id is wrapped in a one-element
        // list.
        long moduleId = State.getInstance().getCurrentModuleId();
        List<Long> ids = new ArrayList<>();
        ids.add(moduleId);
        return ConfigData.queryModuleMapLayersByModuleIds(false, ids);
    }

    public static List<LayerDisplayItem> mapToDisplayItems(
            List<MapLayerSelection> sourceItems) {

        List<LayerDisplayItem> targetItems = new ArrayList<>();
        for (MapLayerSelection sourceItem : sourceItems) {

            long mapLayerSelectionId = sourceItem.getId().longValue();
            long mapLayerId = sourceItem.getMapLayer().getId();

            com.welvavex.unity.model.common.MapLayer mapLayer
                    = ConfigData.queryMapLayer(false, mapLayerId);
            // Case-sensitive match; every other layer type is skipped.
            if (!mapLayer.getLayerType().equals("Overlay")) {
                continue;
            }

            long mapServiceId = mapLayer.getMapService().getId();
            com.welvavex.unity.model.common.MapService mapService
                    = ConfigData.queryMapService(false, mapServiceId);

            // The service REST URL plus the layer index gives the feature URL: base R with index 3
            // gives R/3. That URL and the web map layer id locate the definition whose name
            // becomes the title.
            String featureUrl = mapService.getRestUrl() + "/" + mapLayer.getLayerIndex();
            FeatureLayerDefinitionData featureLayer = ConfigDataKt
                    .queryFeatureLayerDefinition(false, featureUrl
                            , mapLayer.getWebMapLayerId());

            LayerDisplayItem targetItem = new LayerDisplayItem();
            targetItem.setTitle(featureLayer.getName());
            // Every row starts visible, whatever the layer's stored state.
            targetItem.setVisible(true);
            targetItem.setMapLayerSelectionId(mapLayerSelectionId);
            targetItem.setMapLayerId(mapLayerId);
            targetItem.setMapServiceId(mapServiceId);
            targetItem.setSortOrder(mapLayer.getSortOrder());
            targetItems.add(targetItem);
        }
        // Both sorts are stable, so the second orders rows by sortOrder and keeps title order
        // within ties: (2,B), (1,Z), (2,A) become Z, A, B.
        Collections.sort(targetItems, Comparator.comparing(LayerDisplayItem::getTitle));
        Collections.sort(targetItems, Comparator.comparing(LayerDisplayItem::getSortOrder));

        return targetItems;
    }

}
