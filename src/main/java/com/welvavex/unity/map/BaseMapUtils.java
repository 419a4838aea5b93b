package com.welvavex.unity.map;

import android.util.Log;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.Platform;
import com.welvavex.common.location.PositionMetaDataFactory;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.ReplicaDetail;
import com.welvavex.unity.db.config.BasemapDefinitionData;
import com.welvavex.unity.db.config.CodedDomainValueData;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FieldDefinitionData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.forms.CustomFieldValueInfo;
import com.welvavex.unity.json.arcgis.FeatureLayerDefinitionJson;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.common.WebMapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.script.ScriptCallback;
import com.welvavex.unity.util.Pair;
import com.welvavex.unity.util.ReplicaItem;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.concurrent.CallbackGroup;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.GeodatabaseCache;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;
import com.welvavex.util.arcgis.GeodatabaseWrapper;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 Facade for utility functions between our mapping objects in the database, and the map.
 
 These methods allow user interface objects and other non-mapping classes to access
 the various helper functions.
 
 All direct GIS map library and geodatabase helper library dependencies should
 be delegated from this class or class hierarchy. Only the subclass implementations
 should make direct access to the GIS library (currently ESRI). This means that
 all other classes are independent of the underlying GIS library implementation.
 
 */
public abstract class BaseMapUtils<RESULT, FEATURE, QUERY> {

	/**
	 * MAX_ZOOM_TO_GEOMETRY_SCALE - This is the maximum zoom scale used when a feature has been selected by a user
	 * Call getSafeMaxScale to obtain a number that can be set in a map view below the maximum scale.
	 */
	private static final double MAX_ZOOM_TO_GEOMETRY_SCALE = 1129D;

	private static BaseMapUtils baseMapUtils;

	protected static long WAIT_TIMEOUT = 10000L;

	// Cached format for distance measurements
	private static final DecimalFormat threeDecimalFormat = new DecimalFormat();
	static {
		threeDecimalFormat.setMaximumFractionDigits(3);
	}

	/**
	 * Holds whatever setInstance stored last. Static helpers such as toPoints depend on it, so
	 * setInstance must be called first. The generic types are not checked.
	 */
	public static <A, B, C> BaseMapUtils<A, B, C> getInstance(){
		return baseMapUtils;
	}

	public static void setInstance(BaseMapUtils baseMapUtils) {
		BaseMapUtils.baseMapUtils = baseMapUtils;
	}

	/**
	 * Get absolute URI. If the given featureServiceUri is not absolute, uses the base of the serverUriString
	 * @param serverUriString Feature server URI
	 * @param featureServiceUri Feature service URI
	 * @return Absolute feature service URI
	 * @throws URISyntaxException
	 */
	public static String getAbsoluteUri(String serverUriString, String featureServiceUri) throws URISyntaxException {
		URI serviceUri = new URI(featureServiceUri);
		if (!serviceUri.isAbsolute()) {
			if (serverUriString != null) {
				URI serverUri = new URI(serverUriString);
				// The base is the server URI text up to the start of its path, which leaves only
				// the scheme and authority. A relative service URI is then resolved against it. A
				// service path starting with "/" therefore replaces the server path rather than
				// being appended to it. An absolute service URI is returned unchanged, and
				// malformed input of either kind throws URISyntaxException.
				URI baseUri = new URI(serverUriString.substring(0, serverUriString.indexOf(serverUri.getPath())));
				return baseUri.resolve(serviceUri).toString();
			} else
				throw new IllegalArgumentException("ServerUriString must be provided if featureServiceUri is not absolute: "+featureServiceUri);
		}
		return featureServiceUri;
	}

	/**
	 * Merge envelope with geometry
	 * @param envelope Envelope
	 * @param geometry Geometry
	 */
	public static void merge(Envelope envelope, MapGeometry geometry) {
		// The geometry's extent is computed into a temporary envelope, which is then merged, so
		// the given envelope is enlarged in place.
		Envelope tmp = new Envelope();
		geometry.getGeometry().queryEnvelope(tmp);
		envelope.merge(tmp);
	}

	/**
	 * Get feature layer definition JSON file entity object
	 * @param json JSON content
	 * @return JSON file object
	 */
	public static FeatureLayerDefinitionJson getFeatureLayerDefinitionJson(String json) {
		try {
			// Returns null when the JSON cannot be parsed, so callers must check the result.
			return JsonUtils.getSharedObjectMapper().readValue(json, FeatureLayerDefinitionJson.class);
		} catch (IOException e) {
			LogUtils.e("Failed to parse layer definition: "+e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Convert from an esri field type, as delivered from the Esri server in JSON,
	 * into an esri field type integer.
	 *
	 * @param fieldTypeStr ESRI field type
	 * @return integer field type equivalent to passed in "fieldTypeStr"
	 */
	public static int toEsriFieldType(String fieldTypeStr) {
		switch(fieldTypeStr){
			// These codes must stay in step with fromEsriFieldType, so that each code converts
			// back to the same name. An unknown name gives -1, and a null name throws from the
			// switch.
			case "esriFieldTypeInteger": return 10;
			case "esriFieldTypeSmallInteger": return 20;
			case "esriFieldTypeDouble": return 30;
			case "esriFieldTypeSingle": return 40;
			case "esriFieldTypeDate": return 50;
			case "esriFieldTypeString": return 60;
			case "esriFieldTypeGeometry": return 70;
			case "esriFieldTypeOID": return 80;
			case "esriFieldTypeBlob": return 90;
			case "esriFieldTypeGlobalID": return 100;
			case "esriFieldTypeGUID": return 110;
			case "esriFieldTypeRaster": return 120;
			case "esriFieldTypeXML": return 130;
			default:
				LogUtils.e("Unsupported ESRI field type: "+ fieldTypeStr);
				return -1;
		}
	}

	public static Geometry.Type toGeometryType(String geometryTypeStr) {
		// An empty or null name returns null without logging. Only unrecognised names are logged.
		if (TextUtils.isEmpty(geometryTypeStr))
			return null;
		else if ("esriGeometryPoint".equals(geometryTypeStr))
			return Geometry.Type.Point;
		else if ("esriGeometryMultipoint".equals(geometryTypeStr))
			return Geometry.Type.MultiPoint;
		else if ("esriGeometryLine".equals(geometryTypeStr))
			return Geometry.Type.Line;
		else if ("esriGeometryPolyline".equals(geometryTypeStr))
			return Geometry.Type.Polyline;
		else if ("esriGeometryPolygon".equals(geometryTypeStr))
			return Geometry.Type.Polygon;
		else if ("esriGeometryEnvelope".equals(geometryTypeStr))
			return Geometry.Type.Envelope;
		else {
			LogUtils.e("Unknown ESRI geometry type '" + geometryTypeStr + "'");
			return null;
		}
	}

	public static String fromEsriFieldType(int type) {
		// This is the inverse of toEsriFieldType. An unknown code gives null.
		switch(type) {
			case 10:	return "esriFieldTypeInteger";
			case 20:	return "esriFieldTypeSmallInteger";
			case 30:	return "esriFieldTypeDouble";
			case 40:	return "esriFieldTypeSingle";
			case 50:	return "esriFieldTypeDate";
			case 60:	return "esriFieldTypeString";
			case 70:	return "esriFieldTypeGeometry";
			case 80:	return "esriFieldTypeOID";
			case 90:	return "esriFieldTypeBlob";
			case 100:	return "esriFieldTypeGlobalID";
			case 110:	return "esriFieldTypeGUID";
			case 120:	return "esriFieldTypeRaster";
			case 130:	return "esriFieldTypeXML";
			default:
				LogUtils.e("Unsupported ESRI field type: "+ type);
				return null;
		}
	}

	/**
	 * Extract attributes from the given Esri graphic Map, converting values to the related
	 * custom field type.
	 *
	 * @param featureAttributes 		Map of attributes returned from an Esri graphic
	 * @param attributeDefinitions 	the associated attribute definitions used to convert values.
	 * @return List of custom field data, converted from those returned by Esri graphic Map.
	 */
	public List<CustomFieldData> esriToCustomFields(Map<String, Object> featureAttributes, List<AttributeDefinition> attributeDefinitions) {
		List<CustomFieldData> result = new ArrayList<>();
		for (AttributeDefinition attributeDefinition : attributeDefinitions) {
			// Get field name
			String fieldName = attributeDefinition.getColumnName();
			// Only attributes present as keys are converted. A key that maps to null is still
			// converted and added. The result follows the order of attributeDefinitions.
			if (!featureAttributes.containsKey(fieldName)) {
				LogUtils.w("Ignoring field '" + fieldName + "' not found in attributes");
				continue;
			}
			// Get attribute value
			Object attributeValue = featureAttributes.get(fieldName);
			Serializable value = attributeDefinition.getBaseAbstractType().esriToCustomFieldValue(attributeDefinition, attributeValue);

			// Create field data object
			CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, value);
			result.add(customFieldData);
		}
		return result;
	}

	/**
	 * Get attribute definitions for the given feature field definitions
	 *
	 * @param fieldDefinitions 	list of feature field definitions
	 * @return List of attribute definitions created from the field definitions.
	 */
	public List<AttributeDefinition> getCustomFields(List<FieldDefinitionData> fieldDefinitions) {
		List<AttributeDefinition> result = new ArrayList<>();
		FeatureLayerDefinitionData featureLayerDefinitionData = null;
		for (FieldDefinitionData fieldDefinition : fieldDefinitions) {
			// Get field data and validate
			String fieldName = fieldDefinition.getName();
			if (featureLayerDefinitionData == null) {
				// The layer definition is looked up once, from the first field's URL, before the
				// empty-name check. All field definitions in the list are therefore taken to
				// belong to that one layer. A null list throws when iterated.
				featureLayerDefinitionData = ConfigDataKt.getFeatureLayerDefinition(fieldDefinition.getFeatureLayerUrl(), null);
			}
			if (TextUtils.isEmpty(fieldName)) {
				LogUtils.w("Ignoring field from feature layer with no name");
				continue;
			}
			String displayName = fieldDefinition.getAlias();
			if (TextUtils.isEmpty(displayName))
				displayName = fieldName;
			// A nullable field is optional, so mandatory is the negation of isNullable.
			boolean mandatory = ! fieldDefinition.isNullable();
			int maxLength = fieldDefinition.getLength();
			boolean editable = fieldDefinition.isEditable();
			String featureLayerUrl = fieldDefinition.getFeatureLayerUrl();
			List<CodedDomainValueData> codedDomainValues = new ArrayList<>();
			// The subtype field is matched by name, ignoring case. It takes its choices from the
			// layer's subtypes, while every other field takes them from its coded domain values.
			if (featureLayerDefinitionData != null && fieldName.equalsIgnoreCase(featureLayerDefinitionData.getSubtypeField())) {
				codedDomainValues.addAll(ConfigData.getCodedDomainSubtypes(featureLayerDefinitionData, fieldDefinition));
			} else {
				codedDomainValues.addAll(ConfigData.getCodedDomainValues(featureLayerUrl, fieldName));
			}

			// Create custom field
			AttributeDefinition attributeDefinition = esriToCustomField(fieldName, displayName, fieldDefinition.getFieldTypeStr(), mandatory, editable, maxLength, codedDomainValues);
			if (attributeDefinition == null)
				continue;
			result.add(attributeDefinition);
		}
		return result;
	}

	private static AttributeDefinition esriToCustomField(String key, String displayName, String esriFieldTypeStr, boolean mandatory, boolean editable, int maxLength, List<CodedDomainValueData> codedDomainValues) {
		// Parse coded domain values valid for this field
		Map<Serializable, CustomFieldValueInfo> codedValues = new HashMap<>();
		for (CodedDomainValueData codedDomainValue : codedDomainValues) {
			// Coded values are keyed by domain key. If two values share a key, the later one
			// replaces the earlier.
			codedValues.put(codedDomainValue.getKey(), new CustomFieldValueInfo(new DomainValue(null, codedDomainValue)));
		}

		// Determine the field type
		FieldType fieldType = FieldType.fromEsriField(esriFieldTypeStr);

		AttributeDefinition attributeDefinition = new AttributeDefinition();
		attributeDefinition.setVisibility(true);
		attributeDefinition.setType(fieldType == null ? FieldType.Unknown.toString() : fieldType.toString());
		attributeDefinition.setColumnName(key);
		attributeDefinition.setId(-1L);
		attributeDefinition.setAliasName(displayName);
		attributeDefinition.setMandatory(mandatory);
		attributeDefinition.setEditable(editable);
		attributeDefinition.setLength(maxLength);
		attributeDefinition.setCustomFieldValueInfos(codedValues);
		// Any coded value overrides the type set from the Esri field type, so a coded integer or
		// string field is presented as a choice list.
		if (!codedValues.isEmpty())
			attributeDefinition.setType(FieldType.CODED_VALUE.toString());

		return attributeDefinition;
	}

	/**
	 * getEsriErrorDetail - This utility method should be called to obtain the error detail string and error code
	 * for an error callback in the Esri API.
	 * @param esriError - The first argument to all error call back methods in the Esri API
	 * @return - A user friendly error string containing the error detail or the error code
	 */
	public abstract String getEsriErrorDetail(Object esriError);

	public String getEsriErrorDetail(int esriErrorCode, String esriErrorDescription) {
		String result;
		// A code of -1 gives the generic unknown-error text even when a description is present.
		// Otherwise the description is used, and the code is shown only when the description is
		// empty.
		if (esriErrorCode == -1)
			result = Platform.getInstance().getString(R.string.er_esri_unknown);
		else if (TextUtils.isEmpty(esriErrorDescription))
			result = Platform.getInstance().getString(R.string.er_esri_code, esriErrorCode);
		else
			result = esriErrorDescription;
		return result;
	}

	public abstract BasemapDefinitionData extractLocalBasemapDefinitionFromFile(String localMapDefFilePath);

	/**
	 * Return the maximum number of points that the given geometry type can have.
	 * @param geometryType The geometry type
	 * @return The maximum number of points the given geometry type supports, or -1 if the number is unlimited.
	 */
	public int getMaxPoints(Geometry.Type geometryType) {
		// A value of -1 means unlimited, which covers MultiPoint, Polyline and Polygon. A null
		// type throws from the switch.
		switch(geometryType) {
			case Point:
				return 1;
			case Line:
			case Envelope:
				return 2;
			default: // We use unlimited for all other types
				return -1;
		}
	}

	protected abstract boolean isVisibleInFeatureLayer(GeodatabaseTableWrapper table, final double scale);

	/**
	 * Projects a geometry from one coordinate system to a different coordinate system.
	 * @param inputGeometry geometry to project
	 * @param outputSR target spatial reference
	 * @return projected geometry
	 */
	public abstract MapGeometry project(MapGeometry inputGeometry, SpatialReference outputSR);

	/**
	 * Returns the maximum scale to zoom to when a feature's geometry has been selected
	 */
	public static double getSafeMaxScale(final double maxScale) {
		// Returns 1% more than the given scale, so the map stays just on the zoomed-out side of
		// that scale, and never less than MAX_ZOOM_TO_GEOMETRY_SCALE. For example, 1000 becomes
		// max(1010, 1129) = 1129, and 2000 becomes 2020.
		return Math.max(maxScale * 1.01, MAX_ZOOM_TO_GEOMETRY_SCALE);
	}

	public abstract Set<String> getRendererFieldNames(String urlString, String layerName);

	/**
	 * Returns true if the inner geometry intersects with the outer, or the inner is nested inside the outer with no intersection at all.
	 *
	 * @param outer outer geometry
	 * @param inner inner geometry to test
	 * @return Returns true if the inner geometry intersects with the outer, or the inner is nested inside the outer with no intersection at all.
	 */
	public abstract boolean anyInteraction(MapGeometry outer, MapGeometry inner);

	/**
	 * Get feature details for each feature in the given result.
	 * @param featureInfo Feature info
	 * @param result Result set
	 * @param defaultSpatialReference Default spatial reference for geometry if not given in result set
	 * @return List of feature details in the result, with corresponding geometries
	 */
	public List<FeatureDetail> getFeatureDetails(FeatureInfo featureInfo, RESULT result,
			      SpatialReference defaultSpatialReference) {
		return getFeatureDetails(new ArrayList<FeatureDetail>(), featureInfo, result, defaultSpatialReference);
	}

	public List<FeatureDetail> getFeatureDetails(List<FeatureDetail> destination, FeatureInfo featureInfo, RESULT result,
						     SpatialReference defaultSpatialReference) {
		// Display field used for the feature description
		String displayFieldName = featureInfo.getDisplayName();

		// Use field definitions to determine which attributes are valid / shown
		String layerUrl = featureInfo.getMapLayer().getLayerUrl();
		List<FieldDefinitionData> fieldDefinitions = ConfigData.urlFieldDefinitions.get(layerUrl);
		List<AttributeDefinition> customFields = getInstance().getCustomFields(fieldDefinitions);

		// Iterate through result graphics
		Iterator it = getInstance().getResults(result);
		while(it.hasNext()) {
			// Get raw object from result
			Object obj = it.next();
			if (!getInstance().isSupportedType(obj)) {
				LogUtils.w("Ignoring unexpected feature result type " + (obj == null ? "null" : obj.getClass()
						.getName()) + " from local database query");
				continue;
			}
			FEATURE feature = (FEATURE) obj;

			// Get feature ID
			long id = getId(feature);

			// Get feature geometry
			SpatialReference spatialReference = getSpatialReference(feature) != null ? getSpatialReference(feature) : defaultSpatialReference;
			MapGeometry mapGeometry = getGeometry(feature, spatialReference);

			// Get custom feature attributes
			Map<String, Object> graphicAttributes = getAttributes(feature);
			if (graphicAttributes == null) {
				LogUtils.e("No graphic attributes found from local geodatabase query retrieving attributes for layer");
				graphicAttributes = new HashMap<>();
			}

			// Get description from display field
			String description = String.valueOf(graphicAttributes.get(displayFieldName));
			if (graphicAttributes.get(displayFieldName) instanceof Calendar) {
				Date date = ((Calendar) graphicAttributes.get(displayFieldName)).getTime();
				description = BaseDateUtils.getInstance().formatDateAndTime(date);
			}

			// Create feature detail information
			List<CustomFieldPage> pages = new ArrayList<>();
			Map<String, CustomFieldData> attributeMap = new HashMap<>();

			MapLayerSelection mapLayerSelection = featureInfo.getMapLayerSelection();
			// The measurement tab is added only for a recorder type other than "Default". It is
			// added before the attribute page, so it appears first.
			if (mapLayerSelection.getRecorderType() != null && !mapLayerSelection.getRecorderType().equals("Default")) {
				String tabTitle = Platform.getInstance().getString(R.string.tab_title_measurements);
				BaseFormHelper.createWebViewTypeAttribute(tabTitle, mapLayerSelection.getMapLayer().getId() + "|" + description, pages, attributeMap);
			}

			List<CustomFieldData> attributes = esriToCustomFields(graphicAttributes, customFields);
			pages.addAll(BaseFormHelper.makeSinglePage(attributes));
			// Attributes are keyed by column name, and a repeated column name keeps only the last
			// one.
			for (CustomFieldData attribute : attributes) attributeMap.put(attribute.getAttributeDefinition().getColumnName(), attribute);

			FeatureDetail featureDetail = new FeatureDetail(featureInfo, mapGeometry, id, Long.valueOf(id), description, pages, attributeMap, null,null, null, false, BaseDomainItem.Status.COMPLETE);
			destination.add(featureDetail);
		}
		return destination;
	}

	public String toString(Object spatialReference) {
		if (spatialReference == null) return "null";
		return spatialReference.toString();
	}
	/**
	 * Comparator to order by an absolute minimum distance first from center, then sort alpha
	 * and then order by position
	 *
	 * @param position of this device location
	 */
	abstract public <K extends BaseDomainItemListItem> Comparator<K> getFeatureListItemProximityComparator(BasePositionMetaData position);

	/**
	 * Does this geometry contain the point?
	 * @param geometry geometry to be tested
	 * @param point geometry to test
	 * @return true if point is within geometry
	 */
	public abstract boolean contains(MapGeometry geometry, MapGeometry point);

	protected abstract long getCount(RESULT result);

	protected abstract String getDisplayFieldName(EsriFeatureCallback<RESULT> featureSearchResult);

	protected abstract String getDisplayFieldName(GeodatabaseTableWrapper table);

	public abstract MapGeometry getGeometry(FEATURE feature, SpatialReference spatialReference);

	protected abstract Iterator getResults(RESULT result);

	protected abstract boolean isSupportedType(Object obj);

	public abstract long getId(FEATURE feature);

	public abstract Map<String, Object> getAttributes(FEATURE feature);

	public abstract SpatialReference getSpatialReference(FEATURE feature);

	/**
	 * DistanceComparator
	 *
	 * This is the base class for a comparator that will order by an absolute minimum distance first
	 * from center, then sort alpha
	 *
	 * @param <K>
	 */
	public static abstract class DistanceComparator<K extends FeatureListItem> implements Comparator<K> {

		/**
		 * Items are ordered by ascending distance. Ties, including NaN distances where neither
		 * comparison holds, fall back to display text ignoring case.
		 */
		@Override
		public int compare(K featureListItem, K featureListItem2) {
			double distance1 = getDistance(featureListItem);
			double distance2 = getDistance(featureListItem2);

			if (distance1 > distance2)
				return 1;
			else if (distance1 < distance2)
				return -1;

			return StringUtils.compareIgnoreCase(featureListItem.getDisplayText(), featureListItem2.getDisplayText());
		}

		protected abstract double getDistance(K k);
	}

	/**
	 * Return true if the feature layer is turned on and viewable at the given scale.
	 * A NaN scale implies that scale is irrelevant and will make this method return true.
	 * The passed in scale is assumed to be in meters/screen inch (and not radians!).
	 *
	 *
	 * @param featureTable Geodatabase table
	 * @param layer map layer
	 * @param scale the scale at which to test the visibility
	 * @return true if the feature layer is turned on and viewable at the given scale.
	 */
	protected boolean isVisible(final GeodatabaseTableWrapper featureTable, final MapLayer layer,
				    final double scale) {
		// Only WebGIS modules read scale limits from the stored layer definition. Every other
		// module, and a WebGIS layer with no stored definition, defers to the subclass check on
		// the geodatabase table.
		if (Module.isWebGISModule(State.getInstance().getCurrentModuleId())) {
			FeatureLayerDefinitionData featureLayerDefinition = ConfigDataKt.getFeatureLayerDefinition(layer.getLayerUrl(), layer.getWebMapLayerId());
			if (featureLayerDefinition == null) {
				return isVisibleInFeatureLayer(featureTable, scale);
			}
			double minScale = featureLayerDefinition.getMinScale();
			double maxScale = featureLayerDefinition.getMaxScale();

			// A layer is shown when the scale lies between maxScale, the most zoomed-in limit, and
			// minScale, the most zoomed-out limit. A bound of zero or less means there is no limit
			// on that side. With minScale 50000 and maxScale 1000, a scale of 10000 is visible,
			// while 500 and 60000 are not. A NaN scale always counts as visible.
			return Double.isNaN(scale) || ((maxScale <= 0 || maxScale <= scale) && (minScale <= 0 || minScale >= scale));
		} else {
			return isVisibleInFeatureLayer(featureTable, scale);
		}
	}

	protected abstract EsriFeatureCallback<RESULT> queryLocalGeodatabaseTable(
			MapLayerSelection mapLayerSelection,
			QUERY queryParameters, SpatialReference spatialReference,
			GeodatabaseTableWrapper featureTable);
	protected abstract EsriFeatureCallback queryOnlineLayers(final MapLayerSelection mapLayerSelection, final Object queryParametersObj, final Object queryTaskObj, final SpatialReference spatialReference);

	public abstract EsriFeatureCallback queryOnlineLayers(final MapLayerSelection mapLayerSelection, final Object onlineQueryParameters, final SpatialReference spatialReference);

	protected abstract QUERY createQueryParameters(String fieldName, String fieldValue, SpatialReference spatialReference);

	protected abstract QUERY createQueryParameters(List<String> uniqueIds, SpatialReference spatialReference);

	/**
	 * Given a List of unique Ids, generate a QueryParameters object that will provide the necessary predicate to filter for all of the Ids in the list.
	 *
	 * @param uniqueIds             List of unique Ids to be filtered by the query.
	 * @param spatialReference      SpatialReference of the unique Ids.
	 * @return the generated QueryParameters object
	 */
	protected Object createOnlineQueryParameters(List<String> uniqueIds, SpatialReference spatialReference) {
		return (Object) createQueryParameters(uniqueIds, spatialReference);
	}

	protected Object createOnlineQueryParameters(String fieldName, String fieldValue, SpatialReference spatialReference) {
		return (Object) createQueryParameters(fieldName, fieldValue, spatialReference);
	}

	public Map<String, FeatureListItem> getFeatureListItemsFromOnlineResult(EsriFeatureCallback featureSearchResult) {
		// Online results are converted exactly as geodatabase results are.
		return getFeatureListItemsFromGeodatabaseResult(featureSearchResult);
	}

	/** Get FeatureListItem list from geodatabase result
	 * @param featureSearchResult EsriFeatureCallback
	 * @return Map FeatureListItem
	 */
	public Map<String, FeatureListItem> getFeatureListItemsFromGeodatabaseResult(EsriFeatureCallback<RESULT> featureSearchResult) {
		final RESULT result = featureSearchResult.getFeatureResult();

		// Validate feature count, which may be zero if no features of the given type intersect the given geometry.
		long count = getInstance().getCount(result);
		// A count of zero means no feature of this type matched the query. In that case an empty
		// map is returned before the display field is looked up.
		if (count == 0) return new LinkedHashMap<>();

		FeatureInfo featureInfo = featureSearchResult.getFeatureInfo();
		if (LogUtils.isLoggable(Log.DEBUG))
			LogUtils.d("Found " + count + " local feature(s) of type " + featureInfo);

		final String displayFieldName = BaseMapUtils.<RESULT, FEATURE, QUERY>getInstance().getDisplayFieldName(featureSearchResult);
		// LinkedHashMap keeps the result order for the feature list. Keys are feature URLs, so a
		// repeated URL keeps its first position but takes the later item.
		Map<String, FeatureListItem> featureListItems = new LinkedHashMap<>();
		try {

			Iterator it = getInstance().getResults(result);
			while(it.hasNext()) {
				// Get raw object from result
				Object obj = it.next();
				if (!getInstance().isSupportedType(obj)) {
					LogUtils.w("Ignoring unexpected feature result type " + (obj == null ? "null" : obj.getClass()
							.getName()) + " from local database query");
					continue;
				}
				FEATURE feature = (FEATURE) obj;

				// Get feature ID
				long id = getInstance().getId(obj);

				// Get feature geometry
				SpatialReference spatialReference = getInstance().getSpatialReference(obj);
				if (spatialReference == null)
					spatialReference = featureSearchResult.getSpatialReference();
				MapGeometry mapGeometry = getInstance().getGeometry(obj, spatialReference);

				// Get custom feature attributes
				Map<String, Object> displayAttributes = getInstance().getAttributes(feature);
				if (displayAttributes == null) {
					LogUtils.e("No graphic attributes found from local geodatabase query retrieving attributes for layer ");
					displayAttributes = new HashMap<>();
				}

				// Get description from display field
				String description = String.valueOf(displayAttributes.get(displayFieldName));
				if (displayAttributes.get(displayFieldName) instanceof Calendar) {
					Date date = ((Calendar) displayAttributes.get(displayFieldName)).getTime();
					description = BaseDateUtils.getInstance().formatDateAndTime(date);
				}
				FeatureListItem featureListItem = new FeatureListItem(featureInfo, mapGeometry, id, description,
						displayAttributes, Long.valueOf(id), feature);
				featureListItems.put(featureListItem.getFeatureUrl(),
						featureListItem);
			}
		} catch (NullPointerException npe) {
			// An exception here ends the loop, but the items collected so far are still returned.
			LogUtils.et("Error iterating over search results", npe);
		}
		return featureListItems;
	}

	/**
	 * Return an object of the underlying Java type that represents the given native GIS platform object.
	 * For example if the native GIS object is an esri Envelope, then an Envelope object will be returned.
	 * @param nativeObject The given native GIS object
	 * @return The equivalent underlying Java type, which may be the same instance in most cases.
	 */
	public Object getJavaTypeValueForNativeObject(Object nativeObject) {
		// Default implementation is that the value is already of the required type (Java).
		return nativeObject;
	}

	public static ArrayList<? extends BasePositionMetaData> toPoints(MapGeometry mapGeometry) {
		// Points of the geometry in WGS84
		ArrayList<BasePositionMetaData> result = new ArrayList<>();
		// A null geometry gives an empty list rather than null.
		if (mapGeometry!=null){
			// Geometry is first projected to WGS84 (wkid 4326), so the returned positions are
			// geographic.
			MapGeometry wgsMapGeometry = getInstance().project(mapGeometry, SpatialReference.create(4326));
			switch (wgsMapGeometry.getGeometry().getType()) {
				case Point:
					Point p = (Point) wgsMapGeometry.getGeometry();
					result.add(PositionMetaDataFactory.getInstance().createPositionMetaData().init(p));
					break;
				case Polyline:
				case Polygon:
					// Polyline and Polygon are both read as MultiPath, which lists every vertex of
					// every path in order. Types not handled here, such as MultiPoint, are logged
					// and give an empty list.
					MultiPath polyline = (MultiPath) wgsMapGeometry.getGeometry();
					for (int i = 0; i < polyline.getPointCount(); i++) {
						p = polyline.getPoint(i);
						result.add(PositionMetaDataFactory.getInstance().createPositionMetaData().init(p));
					}
					break;
				default:
					LogUtils.e("Unsupported geometry type, have not implemented converting geometry type to UnityPositionMetaData: "+ wgsMapGeometry.getGeometry().getType());
			}
		}
		return result;
	}

	/**
	 * This is the number of points a geometry needs to carry length or area: a polygon needs 3
	 * vertices to enclose anything and a polyline needs 2. Compare getMinPoints, which
	 * createGeometry uses and which accepts one point for these types.
	 */
	public static int getMeaningfulMinPoints(Geometry.Type geometryType) {
		switch(geometryType) {
			case Point:
			case MultiPoint:
				return 1;
			case Line:
			case Envelope:
			case Polyline:
				return 2;
			case Polygon:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Return the minimum number of points that a geometry must be comprised of before being considered valid.
	 * Examples:
	 * <ul>
	 *     <li>One point required: point, multipoint, polyline or polygon.</li>
	 *     <li>Two points required: line or envelope.</li>
	 * </ul>
	 * @param geometryType Geometry type
	 * @return Minimum number of required points
	 */
	private static int getMinPoints(Geometry.Type geometryType) {
		switch(geometryType) {
			case Point:
			case MultiPoint:
			case Polyline:
			case Polygon:
				return 1;
			case Line:
			case Envelope:
				return 2;
			default:
				return 0;
		}
	}


	/**
	 * Creates a new geometry of the given type from the specified list of map points.
	 *
	 *
	 * @param geometryType geometry type
	 * @param points  The list of map points to be added to the new geometry.
	 * @param simplify whether to simplify the geometry
	 * @param geometrySpatialReference spatial reference in which the geometry was calculated
	 *
	 * @return Geometry created from the list of points, else return null if passed in list of map
	 * points is not valid.
	 */
	public MapGeometry createGeometry(final Geometry.Type geometryType, List<? extends BasePositionMetaData> points,
			boolean simplify, SpatialReference geometrySpatialReference) {
		
		int minPoints = getMinPoints(geometryType);
		// A null spatial reference, or fewer points than getMinPoints allows, returns null before
		// any projection.
		if (!(points != null && points.size() >= minPoints) || geometrySpatialReference == null) {
			if (geometrySpatialReference == null)
				LogUtils.w("Spatial reference null when trying to create " + geometryType + " geometry");
			else
				LogUtils.w("Not enough points to create "+geometryType+" geometry");
			return null;
		}
		
		Geometry result;
	    // Each point is projected on its own into the target spatial reference before it is added.
	    // Point uses only the first point, and Line and Envelope only the first two; any extra
	    // points are ignored.
	    switch (geometryType) {
		    case Point:
			    BasePositionMetaData point = points.get(0);
			    MapGeometry pointMapGeometry = point.toMapGeometry();
		    	MapGeometry reprojectedPointMapGeometry = project(pointMapGeometry, geometrySpatialReference);
			    result = reprojectedPointMapGeometry.getGeometry();
		    	break;
		    case Line:
			    result = new Line();
			    MapGeometry startMapGeometry = points.get(0).toMapGeometry();
			    MapGeometry reprojectedStartMapGeometry = project(startMapGeometry, geometrySpatialReference);
			    ((Line) result).setStart(reprojectedStartMapGeometry.getCentre());
			    MapGeometry endMapGeometry = points.get(1).toMapGeometry();
				MapGeometry reprojectedEndMapGeometry = project(endMapGeometry, geometrySpatialReference);
			    ((Line) result).setEnd(reprojectedEndMapGeometry.getCentre());
			    break;
		    case Envelope:
			    result = new Envelope();
			    
			    MapGeometry envelopPointMapGeometry = points.get(0).toMapGeometry();
				MapGeometry reprojectedEnvelopePointMapGeometry = project(envelopPointMapGeometry, geometrySpatialReference);
			    ((Envelope) result).merge(reprojectedEnvelopePointMapGeometry.getCentre());
			    
			    envelopPointMapGeometry = points.get(1).toMapGeometry();
			    reprojectedEnvelopePointMapGeometry = project(envelopPointMapGeometry, geometrySpatialReference);
			    ((Envelope) result).merge(reprojectedEnvelopePointMapGeometry.getCentre());
			    
			    break;
		    case MultiPoint:
			    result = new MultiPoint();
			    for (BasePositionMetaData multiPoint : points) {
				    MapGeometry pointsMapGeometry = multiPoint.toMapGeometry();
				    MapGeometry reprojectedPointsMapGeometry = project(pointsMapGeometry, geometrySpatialReference);
				    ((MultiPoint) result).add(reprojectedPointsMapGeometry.getCentre());
			    }
		    	break;
		    case Polyline:
			    result = new Polyline();
			    for (int i=0;i < points.size();i++) {
				    BasePositionMetaData polyLinePoint = points.get(i);
				    MapGeometry reprojectedPolyLinePointMapGeometry
						    = project(polyLinePoint.toMapGeometry(), geometrySpatialReference);
			    	// The first point starts the path and each later point adds a segment, so
			    	// point order defines the shape.
			    	if (i == 0) {
					    ((Polyline) result).startPath(reprojectedPolyLinePointMapGeometry.getCentre());
				    } else {
					    ((Polyline) result).lineTo(reprojectedPolyLinePointMapGeometry.getCentre());
				    }
			    }
			    break;
		    case Polygon:
			    result = new Polygon();
			    for (int i=0;i < points.size();i++) {
				    BasePositionMetaData polyLinePoint = points.get(i);
				    MapGeometry reprojectedPolyLinePointMapGeometry
						    = project(polyLinePoint.toMapGeometry(), geometrySpatialReference);
				    if (i == 0) {
					    ((Polygon) result).startPath(reprojectedPolyLinePointMapGeometry.getCentre());
				    } else {
					    ((Polygon) result).lineTo(reprojectedPolyLinePointMapGeometry.getCentre());
				    }
			    }
			    break;
		    default:
			    LogUtils.e("Unknown geometry type: "+geometryType);
			    return null;
	    }
		
		if (result == null)
			return null;
		
		// Without simplification the geometry is returned as built, even if it is empty.
		if (!simplify) return MapGeometry.create(result, geometrySpatialReference);

		MapGeometry geometry;
		// Simplifying can return an empty or null geometry, for example from repeated points.
		// Either case, like an empty input, gives null.
		if (!result.isEmpty() && (result = GeometryEngine.simplify(result, null)) != null
				&& !result.isEmpty()) {
			geometry = MapGeometry.create(result, geometrySpatialReference);
		}
		else {
			geometry = null;
			LogUtils.w("Failed to create geometry, resulting geometry was empty or invalid.");
		}

		return geometry;
	}
	
	/**
	 * Attributes come from the list item's display attributes, so no new query is made. The page
	 * and tab layout matches getFeatureDetails.
	 */
	public FeatureDetail createOnlineFeatureDetails(MapLayerSelection mapLayerSelection, FeatureListItem currentListItem) {
		List<FieldDefinitionData> fieldDefinitions = ConfigData.urlFieldDefinitions.get(currentListItem.getFeatureInfo().getMapLayer().getLayerUrl());
		List<AttributeDefinition> customFields = getInstance().getCustomFields(fieldDefinitions);

		List<CustomFieldPage> pages = new ArrayList<>();
		Map<String, CustomFieldData> attributeMap = new HashMap<>();

		if (mapLayerSelection.getRecorderType() != null && !mapLayerSelection.getRecorderType().equals("Default")) {
			String tabTitle = Platform.getInstance().getString(R.string.tab_title_measurements);
			BaseFormHelper.createWebViewTypeAttribute(tabTitle, mapLayerSelection.getMapLayer().getId() + "|" + currentListItem.getDescription(), pages, attributeMap);
		}

		List<CustomFieldData> attributes = getInstance().esriToCustomFields(currentListItem.getDisplayAttributes(), customFields);
		pages.addAll(BaseFormHelper.makeSinglePage(attributes));
		for (CustomFieldData attribute : attributes) attributeMap.put(attribute.getAttributeDefinition().getColumnName(), attribute);
		return new FeatureDetail(currentListItem.getFeatureInfo(), currentListItem.getGeometry(), currentListItem.getId(), Long.valueOf(currentListItem.getId()),
				currentListItem.getDescription(), pages, attributeMap, null,null, null, false, BaseDomainItem.Status.COMPLETE);
	}

	public static String getDrawingInfoFromWebmap(WebMapLayer webMapLayer) {
		// Returns null when there is no web map layer or layer definition.
		if (webMapLayer == null || webMapLayer.getLayerDefinition() == null) return null;
		return webMapLayer.getLayerDefinition().getDrawingInfoString();
	}

	public static Double getMinScale(WebMapLayer webMapLayer, Double defaultMinScale) {
		if (webMapLayer == null || webMapLayer.getLayerDefinition() ==null) {
			// Without a layer definition, a NaN default becomes 0, which isVisible treats as no
			// scale limit.
			return defaultMinScale.isNaN() ? 0 : defaultMinScale;
		}
		return webMapLayer.getLayerDefinition().getMinScale();
	}

	public static Double getMaxScale(WebMapLayer webMapLayer, Double defaultMaxScale) {
		if (webMapLayer == null || webMapLayer.getLayerDefinition() ==null) {
			// Without a layer definition, a NaN default becomes 0, which isVisible treats as no
			// scale limit.
			return defaultMaxScale.isNaN() ? 0 : defaultMaxScale;
		}
		return webMapLayer.getLayerDefinition().getMaxScale();
	}

	public FeatureListItem getOnlineFeature(DomainItem childDomainItem, long moduleId) {
		LogUtils.i("Get Feature for childDomainItem: " + childDomainItem);
		FeatureListItem foundFeatureItem = null;

		MapLayer mapLayer = MapLayer.findByUrl(childDomainItem.getRelatedBaseUrl(), moduleId);
		if (mapLayer != null) {
			// Create selection for layer, and pull relevant layers for selection from database
			MapLayerSelection mapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(mapLayer.getId(), moduleId);
			mapLayerSelection.setMapLayer(mapLayer);

			if (mapLayer.isOnline()) {

				Set<EsriFeatureCallback<?>> onlineCallbacks = new HashSet<>();
				List<String> featureOids = new ArrayList<>();
				// The feature id is the text after the last "/" of the related item id. When there
				// is no "/", lastIndexOf gives -1 and the whole id is used.
				String featureId = childDomainItem.getRelatedItemId1().substring(childDomainItem.getRelatedItemId1().lastIndexOf("/") + 1);
				featureOids.add(featureId);
				SpatialReference spatialReference = null;
				if (childDomainItem.getGeometry() != null) {
					spatialReference = childDomainItem.getGeometry().getSpatialReference();
				}
				String uidFieldName=null;
				String uidFieldValue=null;
				if (childDomainItem.getValues() != null) {
					Map<String, Object> attributes = (Map<String, Object>)childDomainItem.getValues().get("attributes");
					if (attributes != null) {
						Pair<String, String> uidFieldNameAndValue = getUidFieldNameAndValue(childDomainItem.getRelatedItemId1(), attributes);
						uidFieldName = uidFieldNameAndValue.a;
						uidFieldValue = uidFieldNameAndValue.b;
					}
				}
				Object onlineQueryParameters = getOnlineQueryParameters(featureOids, uidFieldName, uidFieldValue, spatialReference);

				// Query features from selected layers synchronously
				onlineCallbacks.add(getInstance().queryOnlineLayers(mapLayerSelection, onlineQueryParameters, spatialReference));

				// This blocks the calling thread until the online query completes or WAIT_TIMEOUT
				// elapses. Any status other than SUCCESS is treated as a failed request.
				EsriErrorStatus esriErrorStatus = new CallbackGroup<>(onlineCallbacks, new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS)).waitComplete(WAIT_TIMEOUT, null);
				WebServiceException.ErrorStatus status = esriErrorStatus.getStatus();
				if (WebServiceException.ErrorStatus.SUCCESS == status) {
					Map<String, FeatureListItem> onlineFeatureListItems = new LinkedHashMap<>();

					for (EsriFeatureCallback callback : onlineCallbacks) {
						onlineFeatureListItems.putAll(getInstance().getFeatureListItemsFromOnlineResult(callback));
					}
					if (!onlineFeatureListItems.isEmpty()) {
						// Only the first matching feature, in result order, is returned.
						foundFeatureItem = onlineFeatureListItems.values().iterator().next();
					} else {
						LogUtils.w("-- Querying featureItem for online GIS feature, no matching feature.");
						return null;
					}
				} else {
					LogUtils.w("-- Querying featureItem for online GIS feature, request failed.");
					return null;
				}
			}
		}
		if (foundFeatureItem == null)
			LogUtils.w("-- Querying featureItem failed for childDomainItem: " + childDomainItem);
		return foundFeatureItem;
	}

	public FeatureDetail getFeatureDetail(AssetSummary assetSummary, long moduleId) {
		LogUtils.i("Creating feature detail for assetSummary: " + assetSummary);
		MapLayer mapLayer = MapLayer.findByUrl(assetSummary.getLayerUrl(), moduleId);
		if (mapLayer == null) {
			LogUtils.i("-- Creating feature detail for non GIS item: " + assetSummary);
			String baseUrl = assetSummary.getLayerUrl();
			String id = assetSummary.getId();
			if (!DomainItem.getDomainItemBaseUrl().startsWith(baseUrl)) {
				// When the layer URL is not a prefix of the domain item base URL, the asset is
				// first looked up as a related domain item and then as a replica item. A failure
				// in the replica lookup is logged and ends in the null return below.
				DomainItem domainItem = DomainItem.findByRelatedIdAndBaseUrl(id, baseUrl);
				if (domainItem != null) {
					LogUtils.i("-- Create feature detail found by baseUrl / relatedId (probably Telog Site or Child Work Order?): " + domainItem);
					return BaseFormHelper.workOrderToFeature(domainItem, State.getInstance().getCurrentModuleId());
				}
				try {
					ReplicaItem replicaItem = ReplicaItem.findByUrl(assetSummary.getUrl());
					if (replicaItem != null) {
						LogUtils.i("-- Create feature detail found ReplicaItem: " + replicaItem);
						return new ReplicaDetail(replicaItem, assetSummary.getGeometry());
					}
				} catch (Exception e) {
					LogUtils.e("Unable to find replica item with url " + baseUrl + "---exception--- "+ e);
				}

			} else {
				LogUtils.i("---- Might be a domain item...");
				// Here the asset id must be a numeric server id. Long.valueOf throws
				// NumberFormatException for anything else.
				long serverId = Long.valueOf(id);
				DomainItem domainItem = DomainItem.findByServerId(serverId);
				if (domainItem != null) {
					LogUtils.i("-- Creating feature detail for domain item successful: " + domainItem);
					return BaseFormHelper.workOrderToFeature(domainItem, State.getInstance().getCurrentModuleId());
				}
			}
			LogUtils.w("-- Create Feature Detail failed to create feature detail for asset summary: " + assetSummary);
			return null;
		} else {
			MapLayerSelection mapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(mapLayer.getId(), moduleId);
			mapLayerSelection.setMapLayer(mapLayer);

			if (mapLayer.isOnline()) {
				Set<EsriFeatureCallback<?>> onlineCallbacks = new HashSet<>();
				List<String> featureOids = new ArrayList<>();
				featureOids.add(assetSummary.getId());
				SpatialReference spatialReference = null;
				if (assetSummary.getGeometry() != null) {
					spatialReference = assetSummary.getGeometry().getSpatialReference();
				}
				Pair<String, String> uidFieldNameAndValue = getUidFieldNameAndValue(assetSummary.getUrl(), assetSummary.getAttributes());
				String uidFieldName = uidFieldNameAndValue.a;
				String uidFieldValue = uidFieldNameAndValue.b;
				Object onlineQueryParameters = getOnlineQueryParameters(featureOids, uidFieldName, uidFieldValue, spatialReference);

				// Query features from selected layers synchronously
				onlineCallbacks.add(getInstance().queryOnlineLayers(mapLayerSelection, onlineQueryParameters, spatialReference));

				EsriErrorStatus esriErrorStatus = new CallbackGroup<>(onlineCallbacks, new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS)).waitComplete(WAIT_TIMEOUT, null);
				WebServiceException.ErrorStatus status = esriErrorStatus.getStatus();
				if (WebServiceException.ErrorStatus.SUCCESS == status) {
					Map<String, FeatureListItem> onlineFeatureListItems = new LinkedHashMap<>();

					for (EsriFeatureCallback callback : onlineCallbacks) {
						onlineFeatureListItems.putAll(getInstance().getFeatureListItemsFromOnlineResult(callback));
					}
					if (!onlineFeatureListItems.isEmpty()) {

						FeatureListItem currentListItem = onlineFeatureListItems.values().iterator().next();

						LogUtils.i("-- Creating feature detail successful for online GIS feature.");
						return getInstance().createOnlineFeatureDetails(currentListItem.getFeatureInfo().getMapLayerSelection(), currentListItem);
					} else {
						LogUtils.w("-- Creating feature detail for online GIS feature, no matching feature.");
					}
				} else {
					LogUtils.w("-- Creating feature detail for online GIS feature, request failed.");
				}
				return null;
			} else {
				// Every geodatabase registered for the service URL is searched in turn. The first
				// one holding the feature wins. An exception in one geodatabase is logged and the
				// next is tried.
				Collection<GeodatabaseWrapper<?, ?, FEATURE>> gws = (Collection) GeodatabaseCache.getInstance().getWrapped(assetSummary.getServiceUrl());
				for (GeodatabaseWrapper<?, ?, FEATURE> gw : gws) {

					// Get table and prepare form handler
					GeodatabaseTableWrapper<?, FEATURE> gtw = gw.getTableByLayerIndex(mapLayer.getLayerIndex());
					String description = gtw.getServiceLayerName();
					Geometry.Type geometryType = gtw.getGeometryType();
					FeatureInfo featureInfo = new FeatureInfo(mapLayerSelection, false, description, gtw.getDisplayField(), geometryType, null, false, new HashSet<>(), null);

					// Try to fetch asset first
					try {
						// Null check for ID
						String assetId = assetSummary.getId();
						if (assetId != null) {
							String uidFieldName;
							String uidFieldValue;

							// Extract asset UUID tag value
							Pair<String, String> uidFieldNameAndValue = ScriptCallback.extractAssetUidAttribute(assetSummary.getUrl());
							if (uidFieldNameAndValue == null) {
								uidFieldNameAndValue = getUidFieldNameAndValue(assetSummary.getUrl(), assetSummary.getAttributes());
							}
							uidFieldName = uidFieldNameAndValue.a;
							uidFieldValue = uidFieldNameAndValue.b;

							// The asset id must parse as a long object id. A NumberFormatException
							// is caught below and the search moves on to the next geodatabase.
							long objectId = Long.parseLong(assetId);
							FEATURE feature = gtw.getFeature(objectId, uidFieldName, uidFieldValue);
							if (feature != null) {
								// Create feature detail from attributes
								SpatialReference spatialReference = gtw.getSpatialReference();
								MapGeometry mapGeometry = getGeometry(feature, spatialReference);
								Map<String, Object> graphicAttributes = getAttributes(feature);
								if (graphicAttributes == null) {
									LogUtils.e("No graphic attributes found from local geodatabase query retrieving attributes for layer with URL '" + assetSummary.getLayerUrl() + "'");
									graphicAttributes = new HashMap<>();
								}
								List<FieldDefinitionData> fieldDefinitions = ConfigData.urlFieldDefinitions.get(assetSummary.getLayerUrl());
								List<AttributeDefinition> customFields = getInstance().getCustomFields(fieldDefinitions);
								List<CustomFieldData> attributes = getInstance().esriToCustomFields(graphicAttributes, customFields);
								List<CustomFieldPage> pages = BaseFormHelper.makeSinglePage(attributes);
								Map<String, CustomFieldData> attributeMap = new HashMap<>();
								for (CustomFieldData attribute : attributes) attributeMap.put(attribute.getAttributeDefinition().getColumnName(), attribute);

								// This replaces the caller's asset summary attributes with the
								// converted field values as a side effect.
								setAssetSummaryAttributes(assetSummary, attributes);

								LogUtils.w("-- Creating feature detail for offline GIS feature successful.");
								return new FeatureDetail(featureInfo, mapGeometry, objectId, assetSummary.getDisplayName(), pages, attributeMap);
							}
						} else {
							// A null asset id ends the search at once, without trying the other
							// geodatabases.
							LogUtils.w("-- Creating feature detail for offline GIS feature failed to get feature id.");
							return null;
						}
					} catch (Exception e) {
						LogUtils.e("-- Creating feature detail for offline GIS feature error: " + assetSummary, e);
					}
				}
				LogUtils.e("-- Creating feature detail for offline GIS did not find feature: " + assetSummary);
				return null;
			}
		}
	}


	private static void setAssetSummaryAttributes(AssetSummary assetSummary, List<CustomFieldData> attributes) {
		// Values are keyed by column name, so a repeated column name keeps only the last value.
		Map<String, Object> assetAttributes = new HashMap<>();
		for (CustomFieldData attribute : attributes) {
			assetAttributes.put(attribute.getAttributeDefinition().getColumnName(), attribute.getValue());
		}
		assetSummary.setAttributes(assetAttributes);
	}

	public MapGeometry queryFeatureGeometry(String layerURL, String assetId, Map<String, Object> assetAttributes) {

		MapLayer mapLayer = MapLayer.findByUrl(layerURL, State.getInstance().getCurrentModuleId());
		if (mapLayer != null) {
			MapLayerSelection mapLayerSelection = MapLayerSelection.findByMapLayerIdAndModuleId(mapLayer.getId(), State.getInstance().getCurrentModuleId());
			mapLayerSelection.setMapLayer(mapLayer);

			if (mapLayer.isOnline()) {
				Set<EsriFeatureCallback<?>> onlineCallbacks = new HashSet<>();
				List<String> featureOids = new ArrayList<>();
				featureOids.add(assetId);
				// The online query is always built without a spatial reference here.
				SpatialReference spatialReference = null;
				String uidFieldName=null;
				String uidFieldValue=null;
				if (assetAttributes != null) {
					Pair<String, String> uidFieldNameAndValue = getUidFieldNameAndValue(layerURL, assetAttributes);
					uidFieldName = uidFieldNameAndValue.a;
					uidFieldValue = uidFieldNameAndValue.b;
				}
				Object onlineQueryParameters = getOnlineQueryParameters(featureOids, uidFieldName, uidFieldValue, spatialReference);

				// Query features from selected layers synchronously
				onlineCallbacks.add(getInstance().queryOnlineLayers(mapLayerSelection, onlineQueryParameters, spatialReference));

				EsriErrorStatus esriErrorStatus = new CallbackGroup<>(onlineCallbacks, new EsriErrorStatus(WebServiceException.ErrorStatus.SUCCESS)).waitComplete(WAIT_TIMEOUT, null);
				WebServiceException.ErrorStatus status = esriErrorStatus.getStatus();
				if (WebServiceException.ErrorStatus.SUCCESS == status) {
					Map<String, FeatureListItem> onlineFeatureListItems = new LinkedHashMap<>();

					for (EsriFeatureCallback callback : onlineCallbacks) {
						onlineFeatureListItems.putAll(getInstance().getFeatureListItemsFromOnlineResult(callback));
					}
					if (!onlineFeatureListItems.isEmpty()) {

						FeatureListItem currentListItem = onlineFeatureListItems.values().iterator().next();

						LogUtils.i("-- Getting geometry successful for online GIS feature.");
						return currentListItem.getGeometry();
					} else {
						LogUtils.w("-- Getting geometry for online GIS feature, no matching feature.");
					}
				} else {
					LogUtils.w("-- Getting geometry for online GIS feature, request failed.");
				}
				return null;
			} else {
				Collection<GeodatabaseWrapper<?, ?, FEATURE>> gws = (Collection) GeodatabaseCache.getInstance().getWrapped(mapLayer.getServiceUrl());
				for (GeodatabaseWrapper<?, ?, FEATURE> gw : gws) {

					// Get table for the layer
					GeodatabaseTableWrapper<?, FEATURE> gtw = gw.getTableByLayerIndex(mapLayer.getLayerIndex());

					try {
						// Null check for ID
						if (assetId != null) {
							Pair<String, String> uidFieldNameAndValue = getUidFieldNameAndValue(layerURL, assetAttributes);
							String uidFieldName = uidFieldNameAndValue.a;
							String uidFieldValue = uidFieldNameAndValue.b;

							long objectId = Long.parseLong(assetId);
							FEATURE feature = gtw.getFeature(objectId, uidFieldName, uidFieldValue);

							return getGeometry(feature, getSpatialReference(feature));
						} else {
							LogUtils.w("-- Getting geometry for offline GIS feature failed to get feature id.");
							return null;
						}
					} catch (Exception e) {
						LogUtils.e("-- Getting geometry for offline GIS feature error: " + layerURL, e);
					}
				}
				LogUtils.e("-- Getting geometry for offline GIS did not find feature: " + layerURL);
				return null;
			}
		}
		return null;
	}

	private Object getOnlineQueryParameters(List<String> featureOids, String uidFieldName, String uidFieldValue, SpatialReference spatialReference) {
		Object onlineQueryParameters;
		// A unique-id field query is used only when both the name and the value are known.
		// Otherwise the query falls back to the object ids in featureOids.
		if (uidFieldName != null && uidFieldValue != null) {
			onlineQueryParameters = getInstance().createOnlineQueryParameters(uidFieldName, uidFieldValue, spatialReference);
		} else {
			onlineQueryParameters = getInstance().createOnlineQueryParameters(featureOids, spatialReference);
		}
		return onlineQueryParameters;
	}

	public Pair<String, String> getUidFieldNameAndValue(String layerURL,
			Map<String, Object> assetAttributes) {
		Pair<String, String> uidFieldValuePair = CommonUtil.getAssetUidFieldNameAndValueMap(layerURL, assetAttributes);

		String uidFieldName, uidFieldValue;

		// A pair is always returned, so callers can read .a and .b without a null check. Both
		// parts are null when no unique-id field applies.
		if (uidFieldValuePair == null) {
			LogUtils.d("Uid field name or value not found in attributes");
			uidFieldName = null;
			uidFieldValue = null;
		} else {
			uidFieldName = uidFieldValuePair.a;
			uidFieldValue = uidFieldValuePair.b;
		}
		return new Pair<>(uidFieldName, uidFieldValue);
	}

	public static class UnitConversion {
		//Conversion Factor (1 metre = 3.2808333333333333 feet)
		public static double toFeet(double meter) {
			// 3.2808333... equals 3937/1200, the US survey foot, not the international foot factor
			// of 3.28084. For example, 100 m formats as 328.083 with three decimals.
			return meter * 3.2808333333333333d;
		}

		//Conversion Factor (1 metre = 1.09361 yards)
		public static double toYard(double meter) {
			return meter * 1.09361d;
		}

		//Conversion Factor (1 metre = 0.0006213699494949494 miles)
		public static double toMile(double meter) {
			// This equals the toFeet factor divided by 5280, so miles and feet stay consistent
			// with each other. One mile here is about 1609.347 m.
			return meter * 0.0006213699494949494d;
		}

		//Conversion Factor (1 metre = 0.000539957 nautical miles)
		public static double toNauticalMile(double meter) {
			// This is 1/1852 rounded, since a nautical mile is exactly 1852 m.
			return meter * 0.000539957d;
		}

		//Conversion Factor (1 metre = .001 kilometres)
		public static double toKileMetre(double meter) {
			return meter * .001d;
		}
	}

	/**
	 * Returns String for Distance DomainHandler View header based on selected unit from home screen.
	 *
	 * @param geoDistanceInMeters distance in metres
	 * @return String, geoDistanceInMeters with unit.
	 */
	public String getTitleForDistanceMeasurementView(final double geoDistanceInMeters) {

		String distanceWithUnits = "";
		String unit;
		String defaultValue;

		if (State.getInstance().isUseMetric())
			defaultValue = Platform.getInstance().getString(R.string.units_short_metre);
		else
			defaultValue = Platform.getInstance().getString(R.string.units_short_foot);


		// The stored preference is the localized short unit text, not a key. If the stored text
		// matches none of the current short names, for example after the displayed language
		// changes, no branch runs and the title is an empty string.
		unit = PrefUtils.getInstance().getStringPref(State.Prefs.pk_distance_measurement_unit.name(), defaultValue);
		if (unit.equals(Platform.getInstance().getString(R.string.units_short_foot))) {
			distanceWithUnits = String.format("%s %s",
					threeDecimalFormat.format(UnitConversion.toFeet(geoDistanceInMeters)),
					Platform.getInstance().getString(R.string.units_short_foot));
		} else if (unit.equals(Platform.getInstance().getString(R.string.units_short_yard))) {
			distanceWithUnits = String.format("%s %s",
					threeDecimalFormat.format(UnitConversion.toYard(geoDistanceInMeters)),
					Platform.getInstance().getString(R.string.units_short_yard));
		} else if (unit.equals(Platform.getInstance().getString(R.string.units_short_mile))) {
			distanceWithUnits = String.format("%s %s",
					threeDecimalFormat.format(UnitConversion.toMile(geoDistanceInMeters)),
					Platform.getInstance().getString(R.string.units_short_mile));
		} else if (unit.equals(Platform.getInstance().getString(R.string.units_short_nautical_mile))) {
			distanceWithUnits = String.format("%s %s",
					threeDecimalFormat.format(UnitConversion.toNauticalMile(geoDistanceInMeters)),
					Platform.getInstance().getString(R.string.units_short_nautical_mile));
		} else if (unit.equals(Platform.getInstance().getString(R.string.units_short_metre))) {
			distanceWithUnits = String.format("%s %s",
					threeDecimalFormat.format(geoDistanceInMeters),
					Platform.getInstance().getString(R.string.units_short_metre));
		} else if (unit.equals(Platform.getInstance().getString(R.string.units_short_kilometre))) {
			distanceWithUnits = String.format("%s %s",
					threeDecimalFormat.format(UnitConversion.toKileMetre(geoDistanceInMeters)),
					Platform.getInstance().getString(R.string.units_short_kilometre));
		}

		return distanceWithUnits;
	}

	/**
	 * Returns the measured distance in each of the six supported units, based on a value in metres
	 *
	 * @param calculateValueInMeters, value for measured distances.
	 * @return ArrayList<String>, with values for different distances.
	 */
	public List<String> getMeasuredDistancesArray(double calculateValueInMeters) {
		// The order is fixed: feet, yards, miles, nautical miles, metres, kilometres. Each entry
		// uses the long unit name that getDistanceWithUnit looks for.
		ArrayList<String> calculatedDistances = new ArrayList<String>();
		calculatedDistances.add(String.format("%s %s", threeDecimalFormat.format(UnitConversion.toFeet(calculateValueInMeters)), Platform.getInstance().getString(R.string.units_foot)));
		calculatedDistances.add(String.format("%s %s", threeDecimalFormat.format(UnitConversion.toYard(calculateValueInMeters)), Platform.getInstance().getString(R.string.units_yard)));
		calculatedDistances.add(String.format("%s %s", threeDecimalFormat.format(UnitConversion.toMile(calculateValueInMeters)), Platform.getInstance().getString(R.string.units_mile)));
		calculatedDistances.add(String.format("%s %s", threeDecimalFormat.format(UnitConversion.toNauticalMile(calculateValueInMeters)), Platform.getInstance().getString(R.string.units_nautical_mile)));
		calculatedDistances.add(String.format("%s %s", threeDecimalFormat.format(calculateValueInMeters), Platform.getInstance().getString(R.string.units_metre)));
		calculatedDistances.add(String.format("%s %s", threeDecimalFormat.format(UnitConversion.toKileMetre(calculateValueInMeters)), Platform.getInstance().getString(R.string.units_kilometre)));

		return calculatedDistances;
	}

	/**
	 * Based on distance with unit returns the distance split into values under different keys
	 *
	 * @param distanceWithUnit distance text including the unit name
	 * @return HashMap, values of distances
	 */
	public HashMap<String, String> getDistanceWithUnit(String distanceWithUnit) {

		HashMap<String, String> measuredDistanceMap = new HashMap<>();

		// The branches are tried in order and the first unit name found in the text wins. Nautical
		// miles are tested before miles so that, if the nautical mile name contains the mile name,
		// the text is not read as miles. The input is expected in the "<value> <long unit name>"
		// form built by getMeasuredDistancesArray. When no unit name is found, the returned map is
		// empty, and a null input throws.
		if (distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_foot))) {

			measuredDistanceMap.put(hmk_unit, Platform.getInstance().getString(R.string.units_foot));
			measuredDistanceMap.put(hmk_symbol, Platform.getInstance().getString(R.string.units_short_foot));
			// Only the unit name is removed, so the space before it stays. "12.5 <unit>" becomes
			// "12.5 " with a trailing space.
			measuredDistanceMap.put(hmk_distance, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_foot), ""));
			measuredDistanceMap.put(hmk_distance_with_symbol, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_foot), Platform.getInstance().getString(R.string.units_short_foot)));

		} else if (distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_yard))) {

			measuredDistanceMap.put(hmk_unit, Platform.getInstance().getString(R.string.units_yard));
			measuredDistanceMap.put(hmk_symbol, Platform.getInstance().getString(R.string.units_short_yard));
			measuredDistanceMap.put(hmk_distance, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_yard), ""));
			measuredDistanceMap.put(hmk_distance_with_symbol, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_yard), Platform.getInstance().getString(R.string.units_short_yard)));

		} else if (distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_nautical_mile))) {

			measuredDistanceMap.put(hmk_unit, Platform.getInstance().getString(R.string.units_nautical_mile));
			measuredDistanceMap.put(hmk_symbol, Platform.getInstance().getString(R.string.units_short_nautical_mile));
			measuredDistanceMap.put(hmk_distance, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_nautical_mile), ""));
			measuredDistanceMap.put(hmk_distance_with_symbol, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_nautical_mile), Platform.getInstance().getString(R.string.units_short_nautical_mile)));

		} else if (distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_mile))) {

			measuredDistanceMap.put(hmk_unit, Platform.getInstance().getString(R.string.units_mile));
			measuredDistanceMap.put(hmk_symbol, Platform.getInstance().getString(R.string.units_short_mile));
			measuredDistanceMap.put(hmk_distance, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_mile), ""));
			measuredDistanceMap.put(hmk_distance_with_symbol, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_mile), Platform.getInstance().getString(R.string.units_short_mile)));

		} else if (distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_metre))
				&& !distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_kilometre))) {

			measuredDistanceMap.put(hmk_unit, Platform.getInstance().getString(R.string.units_metre));
			measuredDistanceMap.put(hmk_symbol, Platform.getInstance().getString(R.string.units_short_metre));
			measuredDistanceMap.put(hmk_distance, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_metre), ""));
			measuredDistanceMap.put(hmk_distance_with_symbol, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_metre), Platform.getInstance().getString(R.string.units_short_metre)));

		} else if (distanceWithUnit.contains(Platform.getInstance().getString(R.string.units_kilometre))) {

			measuredDistanceMap.put(hmk_unit, Platform.getInstance().getString(R.string.units_kilometre));
			measuredDistanceMap.put(hmk_symbol, Platform.getInstance().getString(R.string.units_short_kilometre));
			measuredDistanceMap.put(hmk_distance, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_kilometre), ""));
			measuredDistanceMap.put(hmk_distance_with_symbol, distanceWithUnit.replace(Platform.getInstance().getString(R.string.units_kilometre), Platform.getInstance().getString(R.string.units_short_kilometre)));

		}

		return measuredDistanceMap;
	}

	final public static String hmk_unit = "HMK_UNIT";
	final public static String hmk_symbol = "HMK_SYMBOL";
	final public static String hmk_distance = "HMK_DISTANCE";
	final public static String hmk_distance_with_symbol = "HMK_DISTANCE_WITH_SYMBOL";
}
