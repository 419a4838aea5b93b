/*
 * Holds a compact, JSON-ready description of a map asset: a display type, a display name, a REST
 * url, a geometry and a map of attribute values. createAssetSummaries builds these from feature
 * list items, choosing the display type by the kind of item and keying each summary by its url.
 * The static toJson and fromJson pair turns a collection into a JSON array and back into a
 * url-keyed map. The url also serves as the locate key and as the source of the derived service
 * url, layer url and id.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.ReplicaListItem;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FieldDefinitionData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.ui.ILocateable;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetSummary implements Serializable, ILocateable
{
	private String displayName;
	private String displayType;
	private String url;
	private MapGeometry geometry;
	private Map<String, Object> attributes;

	public AssetSummary()
	{
		// Required by Jackson.
	}

	/**
	 * The type comes before the name here, unlike the field order; createAssetSummaries passes the
	 * layer name or classification as the first argument.
	 */
	public AssetSummary(String displayType, String displayName, String url, MapGeometry geometry, Map<String, Object> attributes) {
		this.displayType = displayType;
		this.displayName = displayName;
		this.url = url;
		this.geometry = geometry;
		this.attributes = attributes;
	}

	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes)
	{
		this.attributes = attributes;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getDisplayType()
	{
		return displayType;
	}
	
	public void setDisplayType(String displayType)
	{
		this.displayType = displayType;
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}


	/**
	 * Get MapGeometry object.
	 *
	 * @return MapGeometry object.
	 */
	public MapGeometry getGeometry() {
		return geometry;
	}

	/**
	 * Set MapGeometry object.
	 *
	 * @param geometry MapGeometry object.
	 */
	public void setGeometry(MapGeometry geometry) {
		this.geometry = geometry;
	}

	public String toJson() throws IOException {
		return JsonUtils.getSharedObjectMapper().writeValueAsString(this);
	}

	/**
	 * Only the map values are written, so the keys are dropped; fromJson rebuilds them from each
	 * summary's url, and a round trip gives the same map only when every key equals its summary's
	 * url.
	 */
	public static String toJson(LinkedHashMap<String, AssetSummary> assetSummaries) throws IOException {
		return JsonUtils.getSharedObjectMapper().writeValueAsString(assetSummaries.values());
	}

	public static AssetSummary[] fromJsonArray(String json) throws IOException
	{
		return JsonUtils.getSharedObjectMapper().readValue(json, AssetSummary[].class);
	}

	/**
	 * Yields null when the JSON is the literal null. When two summaries share a url, the later one
	 * replaces the earlier value but keeps the first one's position in the LinkedHashMap.
	 */
	public static LinkedHashMap<String, AssetSummary> fromJson(String json) throws IOException
	{
		AssetSummary[] assetSummaries = fromJsonArray(json);
		LinkedHashMap<String, AssetSummary> result = null;
		if (assetSummaries != null) {
			result = new LinkedHashMap<>(assetSummaries.length);
			for (AssetSummary s : assetSummaries) {
				result.put(s.getUrl(), s);
			}
		}
		return result;
	}

	/**
	 * Items are handled in list order, and the result keeps that order. Each item is keyed by the
	 * url it builds, so a second item with the same url replaces the first one's summary.
	 */
	public static Map<String, AssetSummary> createAssetSummaries(List<FeatureListItem> newAssets)
	{

		Map<String, AssetSummary> assetSummaries = new LinkedHashMap<>();
		Map<Long, String> layerNameMap = new HashMap<>();
		for (FeatureListItem item : newAssets)
		{
			if (item instanceof ReplicaListItem) {
				ReplicaListItem replicaListItem = ((ReplicaListItem)item);
				// For replica items the display text serves as both the type and the name, and the
				// attributes are resolved against the item's map layer url.
				assetSummaries.put(replicaListItem.getReplicaItem().getUrl(), new AssetSummary(replicaListItem.getDisplayText(), replicaListItem.getDisplayText(), replicaListItem.getReplicaItem().getUrl(), replicaListItem.getGeometry(), getFeatureAttributesMap(item, replicaListItem.getMapLayerUrl())));}
			else if (item instanceof BaseDomainItemListItem) {
				BaseDomainItemListItem domainItemListItem = (BaseDomainItemListItem)item;
				String restUrl = domainItemListItem.getDomainItemRestUrl();
				// With no domain item, -1 is passed on as the work order type id; if that lookup
				// finds nothing, the branch below falls back to the map layer label.
				long workOrderTypeId = domainItemListItem.getDomainItem() != null ? domainItemListItem.getDomainItem().getWorkOrderTypeId() : -1;
				WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(workOrderTypeId);
				String type;
				// The type comes from the classification alias name first, then from the work
				// order type description, and last from the map layer label.
				if (workOrderTypeData != null) {
					DomainItemClassification classification = DomainItemClassification.get(workOrderTypeData.getDomainItemClassificationId());
					if (classification != null) {
						type = classification.getClassificationAliasName();
					} else  {
						type = workOrderTypeData.getDescription();
					}
				} else {
					type = item.getFeatureInfo().getMapLayer().getLabel();
				}
				assetSummaries.put(restUrl, new AssetSummary(type, item.getDisplayText(), restUrl, item.getGeometry(), getFeatureAttributesMap(item, item.getFeatureInfo().getMapLayer().getLayerUrl())));
			} else {
				// Layer names are looked up once per layer and cached for the remaining features.
				String layerName = layerNameMap.get(item.getFeatureInfo().getMapLayer().getId());
				// On a cache miss the layer definition is queried by layer url and web map layer
				// id. If none is found, the layer label is used instead, and either result is
				// cached under the layer id.
				if (layerName == null) {
					LogUtils.d("Looking up layer name for URL: " + item.getFeatureInfo().getMapLayer().getLayerUrl());
					FeatureLayerDefinitionData def = ConfigDataKt.queryFeatureLayerDefinition(false, item.getFeatureInfo().getMapLayer().getLayerUrl(), item.getFeatureInfo().getMapLayer().getWebMapLayerId());
					if (def != null) {
						layerName = def.getName();
					} else {
						LogUtils.w("Unable to find layer definition for URL: " + item.getFeatureInfo().getMapLayer().getLayerUrl());
						layerName = item.getFeatureInfo().getMapLayer().getLabel();
					}
					layerNameMap.put(item.getFeatureInfo().getMapLayer().getId(), layerName);
				}
				String layerUrl = item.getFeatureInfo().getMapLayer().getLayerUrl();
				String itemUrl;
				// Avoids a doubled slash: a layer url ending in "/FeatureServer/3/" or
				// "/FeatureServer/3" with id 42 both give "/FeatureServer/3/42".
				if (layerUrl.endsWith("/")) {
					itemUrl = layerUrl + item.getId();
				} else {
					itemUrl = layerUrl + "/" + item.getId();
				}
				assetSummaries.put(itemUrl, new AssetSummary(layerName, item.getDisplayText(), itemUrl, item.getGeometry(), getFeatureAttributesMap(item, layerUrl)));
			}
		}

		return assetSummaries;
	}

	/**
	 * Builds the attribute map in three steps: it looks up the field definitions stored for the
	 * layer url, turns them into custom field definitions, and then matches the item's display
	 * attributes against them. Each value is keyed by its column name, so a repeated column name
	 * keeps the last value.
	 */
	private static Map<String, Object> getFeatureAttributesMap(FeatureListItem item, String layerUrl) {
		Map<String,Object> attributeMap = new HashMap<>();
		List<FieldDefinitionData> fieldDefinitions = ConfigData.urlFieldDefinitions.get(layerUrl);
		List<AttributeDefinition> customFields = BaseMapUtils.getInstance().getCustomFields(fieldDefinitions);
		List<CustomFieldData> attributes = BaseMapUtils.getInstance().esriToCustomFields(item.getDisplayAttributes(), customFields);
		for (CustomFieldData attribute : attributes) {
			attributeMap.put(attribute.getAttributeDefinition().getColumnName(), attribute.getValue());
		}
		return attributeMap;
	}

	@JsonIgnore
	public String getServiceUrl() {
		// Removes the last two path segments and any trailing slash, for example
		// "/Water/FeatureServer/3/42" becomes "/Water/FeatureServer".
		return this.url.replaceAll("/[^/]+/[^/]+/?$", "");
	}

	@JsonIgnore
	public String getLayerUrl() {
		// Removes only the last path segment, for example "/Water/FeatureServer/3/42/" becomes
		// "/Water/FeatureServer/3".
		return this.url.replaceAll("/[^/]+/?$", "");
	}

	@JsonIgnore
	public String getId() {
		// Keeps the last numeric segment and drops a trailing slash or query, for example
		// "/3/42?f=json" becomes "42". When the url does not end this way, replaceAll finds no
		// match and the whole url is returned.
		return this.url.replaceAll(".*/(\\d+)/?(\\?.*)?$", "$1");
	}

	@Override
	@JsonIgnore
	public MapGeometry getLocation() {
		// The location and the alternative location both return the same geometry.
		return this.geometry;
	}

	@Override
	@JsonIgnore
	public MapGeometry getAlternativeLocation() {
		return this.geometry;
	}

	@JsonIgnore
	@Override
	public String getKey() {
		// The key is the url, the same value used as the map key in createAssetSummaries and
		// fromJson.
		return this.getUrl();
	}

	@Override
	public String toString() {
		// The attributes map is left out of this text.
		final StringBuilder sb = new StringBuilder("AssetSummary{");
		sb.append("displayName='").append(displayName).append('\'');
		sb.append(", displayType='").append(displayType).append('\'');
		sb.append(", url='").append(url).append('\'');
		sb.append(", geometry=").append(geometry);
		sb.append('}');
		return sb.toString();
	}
}
