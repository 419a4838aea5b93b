/*
 * Finds features whose given field equals a given value across a fixed collection of map layer
 * selections. It gives the base task those selections, the matching tables from the geodatabase
 * cache, and field/value query parameters. The same field and value are used for every layer,
 * online or offline.
 */
package com.welvavex.unity.map;

import com.esri.core.geometry.SpatialReference;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.util.arcgis.GeodatabaseCache;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;
import com.welvavex.util.arcgis.GeodatabaseWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Task which queries a map layer and gets details of any features matching search criteria (field name and value)
 */
public class FeatureDetailTask<RESULT, FEATURE, QUERY> extends CommonFeatureDetailAsyncTask<RESULT, FEATURE, QUERY> {

  private final Collection<MapLayerSelection> mapLayerSelections;

  private final String fieldName;
  private final String fieldValue;

  public FeatureDetailTask(Collection<MapLayerSelection> mapLayerSelections, SpatialReference outSpatialReference, String fieldName,
      String fieldValue) {
    super(outSpatialReference);

    this.mapLayerSelections = mapLayerSelections;
    this.fieldName = fieldName;
    this.fieldValue = fieldValue;
  }

  @Override
  protected Collection<MapLayerSelection> getMapLayerSelections() {
    return mapLayerSelections;
  }

  @Override
  protected Collection<GeodatabaseTableWrapper> getGeodatabaseTableWrapper(MapLayerSelection mls) {

    // Every cached geodatabase for the layer's service URL contributes its table at the layer's
    // index. So n geodatabases give n tables, and the base task runs n offline queries.
    Collection<GeodatabaseWrapper> geodatabaseWrappers = (Collection) GeodatabaseCache.getInstance().getWrapped(mls.getMapLayer().getServiceUrl());

    // gets geodatabase feature table
    List<GeodatabaseTableWrapper> result = new ArrayList<GeodatabaseTableWrapper>();
    for (GeodatabaseWrapper geodatabaseWrapper : geodatabaseWrappers) {
      result.add(geodatabaseWrapper.getTableByLayerIndex((int) mls.getMapLayer().getLayerIndex()));
    }

    return result;
  }

  @Override
  protected QUERY createOfflineQueryParameters(MapLayerSelection mapLayerSelection) {
    // The parameters ignore the selection argument, so every offline layer receives an equal query
    // built from fieldName and fieldValue.
    return BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().createQueryParameters(fieldName, fieldValue, outSpatialReference);
  }

  @Override
  protected Object createOnlineQueryParameters(MapLayerSelection mapLayerSelection) {
    // As with offline queries, the selection is not used, so every online layer gets the same
    // field and value filter.
    return BaseMapUtils.getInstance().createOnlineQueryParameters(fieldName, fieldValue, outSpatialReference);
  }
}
