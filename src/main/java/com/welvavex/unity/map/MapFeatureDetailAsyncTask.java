/*
 * Fetches full details for feature list items that are already known, grouped by map layer, using
 * the base task's offline/online query flow. The item map's layers are turned into this module's
 * map layer selections. For each selection, its items decide the query: a UID field and value when
 * any asset item has one, otherwise a list of ids. Offline tables come from a multimap supplied by
 * the caller and keyed by map layer.
 */
package com.welvavex.unity.map;

import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Multimap;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.util.Pair;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Task which queries map layers and gets details of the given feature list items.
 */
public class MapFeatureDetailAsyncTask<RESULT, FEATURE, QUERY> extends CommonFeatureDetailAsyncTask<RESULT, FEATURE, QUERY> {

  public static final String URL_SEPARATOR = "|";

  /**
   * Combined with each map layer id to find the matching map layer selection.
   */
  protected final long moduleId;

  /**
   * Supplies the offline tables for each map layer. A layer with no entry gets no offline query.
   */
  private final Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap;

  /**
   * The keys choose which layers are queried, and the values give the items whose ids or UID build
   * each layer's query.
   */
  private final Map<MapLayer, List<FeatureListItem>> featureListItemMap;

  /**
   * Creates a task querying the details of a single feature list item.
   * 
   * @param featureListItem
   *          : Feature List Item
   * @param geodatabaseFeatureTableMap
   *          : Geodatabase Feature Table for offline queries
   * @param mapSpatialReference
   *          : spatial reference of map display
   * @param moduleId
   *          ID constant for the module
   */
  public MapFeatureDetailAsyncTask(FeatureListItem featureListItem,
      Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap, SpatialReference mapSpatialReference, long moduleId) {
    // Wraps the single item in a one-entry map keyed by the item's own map layer.
    this(makeSingleFeatureListItemMap(featureListItem), geodatabaseFeatureTableMap, mapSpatialReference, moduleId);
  }

  public MapFeatureDetailAsyncTask(Map<MapLayer, List<FeatureListItem>> featureListItemMap,
      Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap, SpatialReference mapSpatialReference, long moduleId) {
    super(mapSpatialReference);

    this.moduleId = moduleId;

    this.featureListItemMap = featureListItemMap;

    this.geodatabaseFeatureTableMap = geodatabaseFeatureTableMap;
  }

  @SuppressWarnings("unchecked")
  protected static Map<MapLayer, List<FeatureListItem>> makeSingleFeatureListItemMap(FeatureListItem featureListItem) {

    Map<MapLayer, List<FeatureListItem>> result = new HashMap<MapLayer, List<FeatureListItem>>();

    // Arrays.asList returns a fixed-size one-element list. The unchecked suppression covers the
    // generic varargs call.
    result.put(featureListItem.getFeatureInfo().getMapLayer(), Arrays.asList(featureListItem));

    return result;
  }

  @Override
  protected Collection<MapLayerSelection> getMapLayerSelections() {

    Set<MapLayer> mapLayers = featureListItemMap.keySet();

    // A LinkedHashSet keeps the item map's key order and drops duplicate selections.
    Set<MapLayerSelection> mapLayerSelections = new LinkedHashSet<MapLayerSelection>();

    for (MapLayer mapLayer : mapLayers) {

      MapLayerSelection mapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(mapLayer.getId(), moduleId);
      if (mapLayerSelection != null) {
        // Setting the layer from the item map means later getMapLayer lookups use the same
        // MapLayer that featureListItemMap and geodatabaseFeatureTableMap are keyed by.
        mapLayerSelection.setMapLayer(mapLayer);
        mapLayerSelections.add(mapLayerSelection);

      } else {
        // A layer with no selection for this module is only logged, so its items are not queried.
        LogUtils.e("Failed to find map layer selection for map layer / app: " + mapLayer + " app " + moduleId);
      }
    }

    return mapLayerSelections;
  }

  @Override
  protected Collection<GeodatabaseTableWrapper> getGeodatabaseTableWrapper(MapLayerSelection mls) {
    // A Guava Multimap returns an empty collection for a missing key, so the base task logs that
    // layer and skips it.
    return geodatabaseFeatureTableMap.get(mls.getMapLayer());
  }

  @Override
  protected QUERY createOfflineQueryParameters(MapLayerSelection mapLayerSelection) {

    // see if we have a UID field / value first
    Pair<String, String> featureUidFieldAndValue = getFeatureUidFieldAndValue(mapLayerSelection);

    // A UID field and value take precedence over ids, so when one exists, the ids of the other
    // items are not used.
    if (featureUidFieldAndValue != null) {
      return BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().createQueryParameters(featureUidFieldAndValue.a, featureUidFieldAndValue.b, outSpatialReference);

    }

    // if UID field / value is not specified, see if we have list of IDs
    List<String> featureOids = getFeatureOids(mapLayerSelection);

    if (featureOids != null) {
      return BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().createQueryParameters(featureOids, outSpatialReference);
    }

    // This is reached only when the layer has no items, which tells the base task to create no
    // offline callback.
    return null;
  }

  @Override
  protected Object createOnlineQueryParameters(MapLayerSelection mapLayerSelection) {

    // see if we have a UID field / value first
    Pair<String, String> featureUidFieldAndValue = getFeatureUidFieldAndValue(mapLayerSelection);

    if (featureUidFieldAndValue != null) {
      return BaseMapUtils.getInstance().createOnlineQueryParameters(featureUidFieldAndValue.a, featureUidFieldAndValue.b, outSpatialReference);

    }

    // if UID field / value is not specified, see if we have list of IDs
    List<String> featureOids = getFeatureOids(mapLayerSelection);

    if (featureOids != null) {
      return BaseMapUtils.getInstance().createOnlineQueryParameters(featureOids, outSpatialReference);
    }

    // As with offline queries, null means the layer has no items, so no online callback is made.
    return null;
  }

  /**
   * Asset items contribute their related id and other items their own id as a string. For example,
   * an asset with related id "42" and an item with id 7 give ["42", "7"]. Returns null, never an
   * empty list, when there are no items.
   */
  private List<String> getFeatureOids(MapLayerSelection mapLayerSelection) {

    List<FeatureListItem> featureListItems = featureListItemMap.get(mapLayerSelection.getMapLayer());

    if (featureListItems == null || featureListItems.isEmpty()) {
      return null;
    }

    List<String> featureOids = new ArrayList<String>();

    for (FeatureListItem featureListItem : featureListItems) {

      if (featureListItem instanceof AssetListItem) {
        featureOids.add(((AssetListItem) featureListItem).getRelatedId());

      } else {
        featureOids.add(String.valueOf(featureListItem.getId()));
      }
    }

    return featureOids;
  }

  /**
   * Returns the first non-null UID pair found among the asset items in list order. Non-asset items
   * are never consulted.
   */
  private Pair<String, String> getFeatureUidFieldAndValue(MapLayerSelection mapLayerSelection) {
    List<FeatureListItem> featureListItems = featureListItemMap.get(mapLayerSelection.getMapLayer());

    if (featureListItems == null || featureListItems.isEmpty()) {
      return null;
    }

    for (FeatureListItem featureListItem : featureListItems) {
      if (featureListItem instanceof AssetListItem) {
        Pair<String, String> uidFieldValue = ((AssetListItem) featureListItem).getUidFieldValue();
        if (uidFieldValue != null) {
          return uidFieldValue;
        }
      }
    }

    return null;
  }
}
