/*
 * Connects the layer switcher to the live map. It lists the operational layers and graphics
 * overlays the map controller knows, and it reads or changes their visibility and searchable
 * flags. The controller's identifier maps give each layer or overlay a numeric key. That key
 * decides what the switcher shows, and it ends the user-preference key under which a change is
 * stored for the current user and module. Every method works on the map view and controller held
 * by SharedScreen. The query and update methods act only on objects still present in the view.
 */
package com.welvavex.unity.ui.featurelayers;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.ui.LayerInternalKey;
import com.welvavex.unity.ui.appscreen.SharedScreen;
import com.welvavex.unity.ui.mapmanager.porting.MapLayerItem;
import com.welvavex.unity.ui.mapmanager.porting.MapViewController;

import java.util.ArrayList;
import java.util.List;

public class MapLayerJava {
    /**
     * Lists operational layers first, in map order, then graphics overlays in view order. An
     * object without an identifier key is logged and skipped, and keys that showInLayerSwitcher
     * rejects are left out.
     */
    public static List<MapLayerItem> getMapLayers() {
        MapViewController mapController;
        MapView view;
        mapController = SharedScreen.getMapViewController();
        view = SharedScreen.getMapView();

        List<MapLayerItem> items = new ArrayList<MapLayerItem>();

        //Add arcgis layers
        for(Layer layer : view.getMap().getOperationalLayers()){
            // Layers are keyed through the controller's field, overlays through a getter; a null
            // result means the object was never configured.
            Long layerKey = mapController.layerIdentifier.get(layer);
            if(layerKey == null){
                LogUtils.w("Layer switcher doesn't know what kind of layer this is. Need to make a call to 'BaseMapViewController.configureLayer()': "+layer.getClass().getSimpleName()+":"+layer.getName());
                continue;
            }

            if(LayerInternalKey.showInLayerSwitcher(layerKey)) {

                // The searchable flag is looked up by layer name; a name never registered counts as
                // searchable.
                MapLayerItem item = new MapLayerItem(layer, layer.isVisible()
                , mapController.isLayerSearchable(layer.getName()) );

                items.add(item);
            }
        }

        //Add graphics overlays
        for(GraphicsOverlay graphicsOverlay : view.getGraphicsOverlays()){
            Long overlayKey = mapController.getOverlayIdentifier().get(graphicsOverlay);
            if(overlayKey == null){
                LogUtils.w("Layer switcher doesn't know what kind of overlay this is. Need to make a call to 'BaseMapViewController.configureOverlay()': "+graphicsOverlay.getClass().getSimpleName() + ":" + graphicsOverlay.toString());
                continue;
            }
            if(LayerInternalKey.showInLayerSwitcher(overlayKey)) {

                // The overlay's name comes from the controller's name map; it serves as the label
                // and as the key for the searchable lookup.
                String graphicsOverlayName = mapController.getOverlayNames().get(graphicsOverlay);


                MapLayerItem item = new MapLayerItem(graphicsOverlay,
                        mapController.getOverlayNames().get(graphicsOverlay),
                        graphicsOverlay.isVisible(),
                        mapController.isLayerSearchable(graphicsOverlayName));

                items.add(item);
            }
        }

        return items;
    }


    /**
     * The layer is checked first, so an item that carries both a layer and an overlay is judged by
     * its layer.
     */
    public static Boolean isVisible(MapLayerItem item) {
        MapView mapView = SharedScreen.getMapView();
        if (item.getLayer() != null) {
            Layer layer = item.getLayer();
            if (mapView.getMap().getOperationalLayers().indexOf(layer) > -1) {
                return layer.isVisible();
            }
        } else if (item.getOverlay() != null) {
            GraphicsOverlay graphicsOverlay = item.getOverlay();
            if (mapView.getGraphicsOverlays().indexOf(graphicsOverlay) > -1) {
                return graphicsOverlay.isVisible();
            }
        }
        // Reached when the item's object is gone from the map or view, or when the item holds
        // neither a layer nor an overlay.
        return false;
    }

    /**
     * Defaults to searchable when no controller exists or the name looked up has no entry in
     * searchableLayersMap.
     */
    public static Boolean isSearchable(MapLayerItem item) {
        MapViewController mapController = SharedScreen.getMapViewController();
        MapView mapView = SharedScreen.getMapView();
        if (item.getLayer() != null) {
            Layer layer = item.getLayer();
            // A removed layer falls through to false, whereas a present layer with no controller
            // counts as searchable.
            if (mapView.getMap().getOperationalLayers().indexOf(layer) > -1) {

                boolean isSearchable = true;
                if (mapController != null) {
                    isSearchable = mapController.isLayerSearchable(layer.getName());
                }

                return isSearchable;
            }
        } else if (item.getOverlay() != null) {
            GraphicsOverlay graphicsOverlay = item.getOverlay();
            if (mapView.getGraphicsOverlays().indexOf(graphicsOverlay) > -1) {

                boolean isSearchable = true;
                if (mapController != null) {
                    String graphicsOverlayName = mapController.getOverlayNames().get(graphicsOverlay);
                    isSearchable = mapController.isLayerSearchable(graphicsOverlayName);
                }
                return isSearchable;
            }
        }
        return false;
    }

    /**
     * Applies the visibility to the map object, then stores it as a user preference keyed by
     * prefix plus identifier key: layer key 7 gives PREF_LAYER_SELECTION_PREFIX7.
     */
    public static void setVisibleSelection(MapLayerItem item, boolean isVisibleChanged) {
        MapViewController mapController = SharedScreen.getMapViewController();
        MapView mapView = SharedScreen.getMapView();

        if (item.getLayer() != null) {

            Layer layer = item.getLayer();
            if (mapView.getMap().getOperationalLayers().indexOf(layer) > -1) {
                // Layers are changed and stored only when the state really changes, so no DB write
                // happens for the current state; because the states differ, !isVisibleChanged is
                // the old value.
                if (layer.isVisible() != isVisibleChanged) {

                    LogUtils.w(String.format("Changing layer visibility from %1$b to %2$b", !isVisibleChanged, isVisibleChanged));

                    layer.setVisible(isVisibleChanged);

                    String basemapPrefixPrefKey = "PREF_LAYER_SELECTION_PREFIX";

                    if (!ConfigData.insertOrUpdateUserPreference(
                            State.getInstance().getCurrentUserId(),
                            State.getInstance().getCurrentModuleId(),
                            basemapPrefixPrefKey + mapController.getLayerIdentifier().get(item.getLayer()),
                            String.valueOf(isVisibleChanged))) {

                        // A failed write only logs an error; the visibility already applied stays
                        // on the map.
                        LogUtils.e("Error storing new basemap preference in DB");
                    }

                }
            }

        } else if (item.getOverlay() != null) {

            GraphicsOverlay graphicsOverlay = item.getOverlay();
            if (mapView.getGraphicsOverlays().indexOf(graphicsOverlay) > -1) {

                LogUtils.w(String.format("Changing graphic overlay visibility from %1$b to %2$b",
                        graphicsOverlay.isVisible(), isVisibleChanged));

                // Overlays are set and stored on every call, even when the value is unchanged.
                graphicsOverlay.setVisible(isVisibleChanged);

                String basemapPrefixPrefKey = "PREF_LAYER_SELECTION_PREFIX";
                // Form-layer overlays get a separate prefix, so overlay key 7 gives
                // PREF_LAYER_SELECTION_PREFIXforms7 and does not collide with a plain overlay
                // stored under the same key.
                if (mapController.getFormLayers().values().contains(graphicsOverlay)) {
                    basemapPrefixPrefKey = "PREF_LAYER_SELECTION_PREFIXforms";
                }

                if (!ConfigData.insertOrUpdateUserPreference(
                        State.getInstance().getCurrentUserId(),
                        State.getInstance().getCurrentModuleId(),
                        basemapPrefixPrefKey + mapController.getOverlayIdentifier().get(item.getOverlay()),
                        String.valueOf(isVisibleChanged))) {

                    LogUtils.e("Error storing new basemap preference in DB");
                }
            }

        }

    }

    /**
     * Stores the searchable flag in the controller's name-keyed map, so layers or overlays that
     * share a name share the flag. The flag is also persisted under the identifier key, in the
     * same way as setVisibleSelection.
     */
    public static void setSearchableSelection(MapLayerItem item, boolean isSearchableChanged) {
        MapViewController mapController = SharedScreen.getMapViewController();
        MapView mapView = SharedScreen.getMapView();

        if (item.getLayer() != null) {
            Layer layer = item.getLayer();
            if (mapView.getMap().getOperationalLayers().indexOf(layer) > -1) {

                String layerName = layer.getName();

                // With no prior entry the map returns null, which %b formats as false.
                LogUtils.w(String.format("Changing layer searchable from %1$b to %2$b"
                        , mapController.searchableLayersMap.get(layer.getName()), isSearchableChanged));

                mapController.searchableLayersMap.put(layerName, isSearchableChanged);

                String basemapPrefixPrefKey = "PREF_LAYER_SEARCHABLE_PREFIX";

                if (!ConfigData.insertOrUpdateUserPreference(
                        State.getInstance().getCurrentUserId(),
                        State.getInstance().getCurrentModuleId(),
                        basemapPrefixPrefKey + mapController.getLayerIdentifier().get(item.getLayer()),
                        String.valueOf(isSearchableChanged))) {

                    LogUtils.e("Error storing new basemap preference in DB");
                }

            }

        } else if (item.getOverlay() != null) {

            GraphicsOverlay graphicsOverlay = item.getOverlay();
            if (mapView.getGraphicsOverlays().indexOf(graphicsOverlay) > -1) {

                String graphicsOverlayName = mapController.getOverlayNames().get(graphicsOverlay);

                LogUtils.w(String.format("Changing overlay visibility from %1$b to %2$b",
                        mapController.searchableLayersMap.get(graphicsOverlayName), isSearchableChanged));

                mapController.searchableLayersMap.put(graphicsOverlayName, isSearchableChanged);

                String basemapPrefixPrefKey = "PREF_LAYER_SEARCHABLE_PREFIX";
                // Form layers again get the forms variant of the prefix.
                if (mapController.getFormLayers().values().contains(graphicsOverlay)) {
                    basemapPrefixPrefKey = "PREF_LAYER_SEARCHABLE_PREFIXforms";
                }

                if (!ConfigData.insertOrUpdateUserPreference(
                        State.getInstance().getCurrentUserId(),
                        State.getInstance().getCurrentModuleId(),
                        basemapPrefixPrefKey + mapController.getOverlayIdentifier().get(item.getOverlay()),
                        String.valueOf(isSearchableChanged))) {

                    LogUtils.e("Error storing new basemap preference in DB");
                }
            }
        }

    }
}
