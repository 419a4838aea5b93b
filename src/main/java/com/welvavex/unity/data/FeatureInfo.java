package com.welvavex.unity.data;

import com.esri.core.geometry.Geometry;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * Describes the type of feature a form works with: its map layer, geometry and
 * display properties.
 *
 */
public class FeatureInfo implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = -1L;
	
	private final boolean editable;
	private final MapLayerSelection mapLayerSelection;
	private final String description;
	private final String displayName;
	private final Geometry.Type geometryType;
	private final String geometryFieldName;
	private final boolean allowAttachments;
	private final String lastUpdatedFieldName;
	
	/**
	 * Set of attribute names to be displayed in a list.  The names match attribute definition column names.
	 */
	private final Set<String> displayAttributeNames;
	
	public FeatureInfo(MapLayerSelection mapLayerSelection, boolean editable, String description, String displayName, Geometry.Type geometryType,
			String geometryFieldName, boolean allowAttachments, Set<String> displayAttributeNames, String lastUpdatedFieldName) {
		// mapLayerSelection must be non-null. The other arguments are stored as given, so
		// displayAttributeNames may be null; FeatureDetail checks for that.
		if (mapLayerSelection == null) {
			throw new IllegalArgumentException("mapLayerSelection must be provided");
		}
		this.editable = editable;
		this.description = description;
		this.displayName = displayName;
		this.geometryType = geometryType;
		this.geometryFieldName = geometryFieldName;
		this.allowAttachments = allowAttachments;
		this.displayAttributeNames = displayAttributeNames;
		this.lastUpdatedFieldName = lastUpdatedFieldName;

		// The asset layer selection may be shallow, in which case we need to lookup the full version 
		// that includes the MapLayer.
		MapLayerSelection tempMapLayerSelection = mapLayerSelection;
		// A shallow or layer-less selection is replaced by the full selection that has the same id
		// among its module's layers. When none matches, the shallow selection is kept, so
		// getMapLayer may still return null.
		if (mapLayerSelection.getMapLayer() == null || mapLayerSelection.getMapLayer().isShallow()) {
			Set<MapLayerSelection> mapLayerSelections = ConfigData.getMapLayersByModuleId(mapLayerSelection.getApplicationId());
			Iterator<MapLayerSelection> iterator = mapLayerSelections.iterator();
			while (iterator.hasNext()) {
				MapLayerSelection selection = iterator.next();
				if (selection.getId().equals(mapLayerSelection.getId())) {
					tempMapLayerSelection = selection;
					break;
				}
			}
		}
		this.mapLayerSelection = tempMapLayerSelection;
	}
	@Override
	public String toString() {
		// The selection may have no map layer when no full selection was found.
		MapLayer mapLayer = mapLayerSelection.getMapLayer();
		if (mapLayer == null) {
			return "feature from layer selection "+mapLayerSelection.getId();
		}
		return mapLayer.getMapLayerType()+" feature from layer "+mapLayer.toString();
	}
	public MapLayerSelection getMapLayerSelection() {
		return mapLayerSelection;
	}

	public MapLayer getMapLayer() {
		return mapLayerSelection.getMapLayer();
	}

	public boolean isEditable() {
		return editable;
	}

	public String getDescription() {
		return description;
	}
	
	public Geometry.Type getGeometryType() {
		return geometryType;
	}

	public String getGeometryFieldName() {
		return geometryFieldName;
	}

	public boolean isAllowAttachments() {
		return allowAttachments;
	}

	public Set<String> getDisplayAttributeNames() {
		return displayAttributeNames;
	}

	public String getLastUpdatedFieldName() {
		return lastUpdatedFieldName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
