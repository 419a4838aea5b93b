/*
 * Loads feature details for map list items from offline geodatabases, and builds the
 * layer-to-table lookup that asset search uses. loadFeatureDetails first collects cached
 * geodatabases per service URL for offline layers. It then resolves each layer's tables by layer
 * index, groups the items by layer and hands both maps to a feature-detail task. The task runs
 * synchronously. A single static instance, held in a field that setInstance fills, is the shared
 * entry point.
 */
package com.welvavex.util.arcgis;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.map.MapFeatureDetailAsyncTask;
import com.welvavex.unity.map.MapFeatureTaskResult;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseGeodatabaseUtils {

	/**
	 * Shared implementation returned by getInstance; it stays null until setInstance is called.
	 */
	private static BaseGeodatabaseUtils instance;

	public abstract Map<String, FeatureListItem> loadFeatures(Collection<? extends DomainItem> assets, 
			SpatialReference sr,
			Set<Geometry.Type> predefinedGeometryToLoad, long domainId, boolean removeAsset);

	/**
	 * Wraps the item in a one-element list and returns the first detail found, or null when none
	 * is found. Extra details beyond the first are only logged.
	 */
	public FeatureDetail loadFeatureDetail(FeatureListItem assetListItem, long domainId) {
		List<FeatureDetail> featureDetails = loadFeatureDetails(Collections.singletonList(assetListItem), domainId);
		if (featureDetails.isEmpty()) {
			LogUtils.w("Warning, expected to find 1 feature for item, found zero. Item: " + assetListItem.toString());
			return null;
		}
		if (featureDetails.size() != 1) {
			LogUtils.w("Warning, expected to find 1 feature for item, found " + featureDetails.size() 
					+ ". Item: " + assetListItem.toString());
		}
		// Only outside a Cityworks work activity does the first detail get an extra forms page and
		// a matching attribute.
		if (!CommonUtil.isCityworksWorkActivity()) {
			//Add dummy field and field page for historical forms
			FeatureDetail featureDetail = featureDetails.get(0);
			String fieldName = FieldType.FieldTypeHistoricFormList.toString();
			// The page lists a single field, whose name is the historic-form-list field type's
			// string.
			featureDetail.getPages().add(new CustomFieldPage(Platform.getInstance().getString(
					R.string.tab_title_forms), Collections.singletonList(fieldName), false));
			AttributeDefinition attributeDefinition = new AttributeDefinition();
			attributeDefinition.setType(FieldType.FieldTypeHistoricFormList.toString());
			attributeDefinition.setId(Long.MAX_VALUE - 5); // constant to get dummy string id
			attributeDefinition.setDescription(fieldName);
			attributeDefinition.setVisibility(true);
			attributeDefinition.setSortOrder(100);
			attributeDefinition.setColumnName(fieldName);
			// The attribute is keyed by the same field name the added page lists, with a null
			// value.
			featureDetail.getAttributes().put(fieldName, new CustomFieldData(attributeDefinition, null));
		}
		return featureDetails.get(0);
	}

	/**
	 * Works in two passes over the same items, first gathering geodatabases per service URL and
	 * then tables per map layer. Items on online layers are skipped in both passes and get no
	 * table entry.
	 */
	public List<FeatureDetail> loadFeatureDetails(List<FeatureListItem> assetListItems, long domainId) {
		Multimap<String, GeodatabaseWrapper> geodatabaseMap = LinkedHashMultimap.create();
		// load geodatabases for all service URLs
		for (FeatureListItem assetListItem : assetListItems) {
			FeatureInfo featureInfo = assetListItem.getFeatureInfo();
			MapLayer mapLayer = featureInfo.getMapLayer();
			if (!mapLayer.isOnline()) {
				String serviceUrl = mapLayer.getServiceUrl();
				// A URL already collected is not looked up again. A URL whose lookup found nothing
				// was never put, so it is asked for again, but the cache does not rescan a URL it
				// has already tried.
				if (geodatabaseMap.containsKey(serviceUrl)) {
					continue;
				}
				Collection<? extends GeodatabaseWrapper> geodatabases = GeodatabaseCache.getInstance().getWrapped(serviceUrl);
				if (!geodatabases.isEmpty()) {
					geodatabaseMap.putAll(serviceUrl, geodatabases);
				} else {
					LogUtils.e("Unable to find geodatabase for URL: " + serviceUrl);
				}
			}
		}
		// LinkedHashMultimap keeps insertion order and stores a repeated layer/table pair once.
		Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap = LinkedHashMultimap.create();
		for (FeatureListItem assetListItem : assetListItems) {
			FeatureInfo featureInfo = assetListItem.getFeatureInfo();
			MapLayer mapLayer = featureInfo.getMapLayer();
			if (!mapLayer.isOnline()) {
				// get geodatabase feature table
				String serviceUrl = mapLayer.getServiceUrl();
				// This is empty when the first pass found no geodatabase for this URL, and such
				// items get no table.
				Collection<GeodatabaseWrapper> geodatabases = geodatabaseMap.get(serviceUrl);
				if (geodatabases.isEmpty()) {
					LogUtils.e("Geodatabase for " + serviceUrl + " was not initialised");
					continue;
				}
				int layerId = mapLayer.getLayerIndex();

				// One URL can map to several geodatabase files, and each file that has a table at
				// this layer index adds it under the same layer.
				for (GeodatabaseWrapper geodatabase : geodatabases) {
					GeodatabaseTableWrapper geodatabaseFeatureTable = geodatabase.getTableByLayerIndex(layerId);
					if (geodatabaseFeatureTable == null) {
						LogUtils.e("Cannot find geodatabase table layer " + layerId + " for " + mapLayer
								+ " on service " + serviceUrl);
						continue;
					}
					geodatabaseFeatureTableMap.put(mapLayer, geodatabaseFeatureTable);
				}
			}
		}

		// This is built before the empty check, which only changes what is returned.
		Map<MapLayer, List<FeatureListItem>> assetListItemMap = getAssetListItemMap(assetListItems);

		// An empty input returns a new empty list here, before the code below reads element 0.
		if (assetListItems.isEmpty()) {
			return new ArrayList<FeatureDetail>();
		}

		// The spatial reference comes from the first item's geometry only, and stays null when
		// that item has no geometry.
		SpatialReference spatialReference = null;
		if (assetListItems.get(0).getGeometry() != null) {
			spatialReference = assetListItems.get(0).getGeometry().getSpatialReference();
		}
		MapFeatureDetailAsyncTask task = new MapFeatureDetailAsyncTask<>(assetListItemMap,
				geodatabaseFeatureTableMap, spatialReference, domainId);
		MapFeatureTaskResult result = (MapFeatureTaskResult) task.runSynchronously();
		return result.getFeatures();
	}

	/**
	 * Groups the items by their MapLayer, keeping each layer's items in input order. Because the
	 * map is a HashMap, the order of the layers is not kept.
	 */
	protected Map<MapLayer, List<FeatureListItem>> getAssetListItemMap(Collection<FeatureListItem> assetListItems) {
		Map<MapLayer, List<FeatureListItem>> assetListItemMap = new HashMap<MapLayer, List<FeatureListItem>>();
		for (FeatureListItem assetListItem : assetListItems) {
			FeatureInfo featureInfo = assetListItem.getFeatureInfo();
			MapLayer mapLayer = featureInfo.getMapLayer();
			List<FeatureListItem> assetListItemList = assetListItemMap.get(mapLayer);
			if (assetListItemList == null) {
				assetListItemList = new ArrayList<FeatureListItem>();
				assetListItemMap.put(mapLayer, assetListItemList);
			}
			assetListItemList.add(assetListItem);
		}
		return assetListItemMap;
	}

	/**
	 * Builds a layer-to-table map for the current module's offline layers that are visible. For
	 * each such layer it collects every table found at the layer's index across all geodatabases
	 * cached for the selection's URL key.
	 */
	public static Multimap<MapLayer, GeodatabaseTableWrapper> getGeodatabaseFeatureTableMapForAssetSearch() {
		LogUtils.i("Fetching geodatabase table map for asset search");
		// LinkedListMultimap keeps every pair in insertion order, duplicates included.
		Multimap<MapLayer, GeodatabaseTableWrapper> geodatabaseFeatureTableMap = LinkedListMultimap.create();
		HashMap<String, Set<MapLayerSelection>> assetMapLayers = State.getInstance().getAssetMapLayerSelections(
				State.getInstance().getCurrentModuleId());
		for (Map.Entry<String, Set<MapLayerSelection>> entry : assetMapLayers.entrySet()) {
			Set<MapLayerSelection> mapLayerSelections = entry.getValue();
			for (MapLayerSelection mapLayerSelection : mapLayerSelections) {
				// Online layers are skipped, because only tables from local geodatabases go into
				// this map.
				if (mapLayerSelection.getMapLayer().isOnline()) {
					continue;
				}
				boolean visible = mapLayerSelection.isSelected();
				// A stored preference, keyed by user, module and the literal prefix joined with
				// the selection id, overrides the selection's own flag.
				String pref = ConfigData.getUserPreference(State.getInstance().getCurrentUserId(), State
						.getInstance().getCurrentModuleId(), "PREF_LAYER_SELECTION_PREFIX"
						+ mapLayerSelection.getId());
				if (pref != null) {
					// Boolean.valueOf yields true only for "true" in any letter case, so "TRUE"
					// makes the layer visible while "1" or "yes" hides it.
					visible = Boolean.valueOf(pref);
				}
				if (visible) {
					Integer layerid = mapLayerSelection.getMapLayer().getLayerIndex();
					// The entry key is used as the service URL for the cache lookup.
					Collection<? extends GeodatabaseWrapper> geodatabases = GeodatabaseCache.getInstance().getWrapped(
							entry.getKey());
					for (GeodatabaseWrapper geodatabaseWrapper : geodatabases) {
						GeodatabaseTableWrapper geodatabaseTableWrapper = geodatabaseWrapper
								.getTableByLayerIndex(layerid);
						if (geodatabaseTableWrapper == null) {
							continue;
						}
						geodatabaseFeatureTableMap.put(mapLayerSelection.getMapLayer(), geodatabaseTableWrapper);
					}
				}
			}
		}
		return geodatabaseFeatureTableMap;
	}

	public static BaseGeodatabaseUtils getInstance() {
		return instance;
	}

	public static void setInstance(BaseGeodatabaseUtils instance) {
		BaseGeodatabaseUtils.instance = instance;
	}

}
