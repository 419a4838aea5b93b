/*
 * Holds a single geodatabase table object of type GBT and declares what subclasses must supply for
 * it: names, layer id, geometry type, display and object-id fields, spatial reference and path. It
 * also declares feature lookup by object id and how a FeatureInfo is built for a layer selection.
 */
package com.welvavex.util.arcgis;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.model.common.MapLayerSelection;

public abstract class GeodatabaseTableWrapper<GBT, FEATURE> {

	private final GBT geodatabaseTable;

	public GeodatabaseTableWrapper(GBT geodatabaseTable) {
		this.geodatabaseTable = geodatabaseTable;
	}

	public GBT getGeodatabaseTable() {
		return geodatabaseTable;
	}

	public abstract String getTableName();

	public abstract String getServiceLayerName();

	public abstract long getServiceLayerId();

	public abstract Geometry.Type getGeometryType();

	public abstract String getDisplayField();

	public abstract SpatialReference getSpatialReference();

	/**
	 * Implementations may throw any checked exception, so callers must handle Exception.
	 */
	public abstract FEATURE getFeature(long objectId, String url, String name) throws Exception;

	public abstract FeatureInfo createFeatureInfo(MapLayerSelection mapLayerSelection);

	public abstract String getObjectIdField();

	public abstract String getGeodatabasePath();
}
