/*
 * Turns the feature tables of a cached offline geodatabase into feature layer definition records
 * in the Unity config database, and supplies the ArcGIS-specific hooks the generic cache needs.
 * The cache builds each Geodatabase from a file and loads it before returning it, and it wraps
 * geodatabases in FxGeodatabaseWrapper. updateFeatureLayerDefinition takes the first geodatabase
 * cached under a URL and loads each of its tables. It converts each table's fields, domains, field
 * and geometry types, scales and subtypes into a FeatureLayerDefinitionJson, then deletes old rows
 * for those layer URLs before inserting the new trees.
 */
package com.welvavex.util.arcgis;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.arcgisservices.DrawingInfo;
import com.esri.arcgisruntime.arcgisservices.LabelingInfo;
import com.esri.arcgisruntime.data.CodedValue;
import com.esri.arcgisruntime.data.CodedValueDomain;
import com.esri.arcgisruntime.data.Domain;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureSubtype;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.RangeDomain;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.json.arcgis.FeatureLayerDefinitionJson;
import com.welvavex.unity.json.arcgis.Field;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the {@link GeodatabaseCache} to expose Arc GIS specific methods.
 */
public class FxGeodatabaseCache extends GeodatabaseCache<Geodatabase, GeodatabaseFeatureTable, Feature,
        FxGeodatabaseWrapper> {
    /**
     * Returns a new empty instance of this ArcGIS subclass, not the generic base type.
     */
    protected GeodatabaseCache createNew() {
        return new FxGeodatabaseCache();
    }

    /**
     * Updates the feature layer definition and field definition trees in Unity config database.
     * The tables of the first geodatabase cached for the URL are reflected, and each table's service layer id
     * is appended to the URL to form the feature layer URL in the config database.
     *
     * @param url used to identify the value in this cache. Must be either online or temp offline FL URL of the
     *            geodatabase FL that is being processed.
     * @param temp used to indicate whether the service should use the temp or current database.
     */
    public void updateFeatureLayerDefinition(String url, boolean temp) {
        // The result is copied into a list only so the first geodatabase can be taken by index. An
        // empty collection is treated like a null first geodatabase.
        Collection<Geodatabase> geodatabases = get(url);
        List<Geodatabase> geodatabaseList = new ArrayList<>(geodatabases);
        List<String> urls = new ArrayList<>();  // Used to remove all the previous entries for the layer.

        // Only index 0 is used; any further geodatabases cached under the same URL are ignored
        // here.
        Geodatabase geodatabase = geodatabaseList.isEmpty() ? null : geodatabaseList.get(0);

        if (geodatabase != null) {
            // A LinkedHashSet keeps the records in table iteration order and drops any record
            // equal to one already added.
            Set<FeatureLayerDefinitionJson> entries = new LinkedHashSet<>();

            for (GeodatabaseFeatureTable gdbTable : geodatabase.getGeodatabaseFeatureTables()) {
                // Each table is loaded before its service layer id, layer info and fields are read
                // below.
                FxMapUtils.load(gdbTable);

                long serviceLayerIndex = gdbTable.getServiceLayerId();
                // For example, a url ending in "/FeatureServer" and service layer id 3 give
                // "/FeatureServer/3", which is the key of that layer's rows in the config
                // database.
                String layerUrl = url + "/" + serviceLayerIndex;
                entries.add(toFeatureLayerDefinitionJson(layerUrl, gdbTable));

                urls.add(layerUrl);
            }

            // Delete first all the current URLs.
            ConfigData.deleteFieldDefinitionsForFeatureLayerDefinition(temp, urls);
            // Deleting before inserting keeps a rerun for the same URL from leaving stale field
            // and coded value rows behind. Only URLs of tables present in this geodatabase are
            // cleared.
            ConfigData.deleteCodedDomainValuesForFeatureLayerDefinition(temp, urls);

            ConfigData.insertFeatureLayerDefinitionTrees(temp, entries);
        } else {
            // When there is no geodatabase, nothing is deleted or inserted, so existing config
            // rows stay as they were.
            LogUtils.e("Failed to find offline geodatabase for URL: " + url);
        }
    }

    /**
     * Builds one layer record from a loaded table: its fields, attachment flag, layer URL and
     * geometry type, plus scales, display field, name and subtype data taken from the table's
     * layer info.
     */
    private FeatureLayerDefinitionJson toFeatureLayerDefinitionJson(String url, GeodatabaseFeatureTable table) {
        FeatureLayerDefinitionJson featureLayerDefinitionJson = new FeatureLayerDefinitionJson();
        featureLayerDefinitionJson.setFields(convert(table.getFields()));
        featureLayerDefinitionJson.setHasAttachments(table.hasAttachments());
        featureLayerDefinitionJson.setFeatureLayerUrl(url);
        featureLayerDefinitionJson.setGeometryType(esriGeometryTypeToString(table.getGeometryType()));


        ArcGISFeatureLayerInfo layerInfo = table.getLayerInfo();

        // The record carries no drawing info; the renderer conversion in convert(DrawingInfo) is
        // not called on this path.
        featureLayerDefinitionJson.setDrawingInfoJson(null);

        // A NaN scale from the layer info is stored as 0.0; for example, a NaN max scale and a min
        // scale of 50000 become 0.0 and 50000.0.
        double maxScale = layerInfo.getMaxScale();
        if (Double.isNaN(layerInfo.getMaxScale())) {
            maxScale = 0.0;
        }
        double minScale = layerInfo.getMinScale();
        if (Double.isNaN(layerInfo.getMinScale())) {
            minScale = 0.0;
        }
        featureLayerDefinitionJson.setMaxScale(maxScale);
        featureLayerDefinitionJson.setMinScale(minScale);
        featureLayerDefinitionJson.setDisplayField(layerInfo.getDisplayFieldName());
        featureLayerDefinitionJson.setName(layerInfo.getServiceLayerName());
        // The subtype code is stored as its toString text only when present; otherwise the record
        // keeps whatever default it has.
        if (layerInfo.getDefaultSubtypeCode() != null) {
            featureLayerDefinitionJson.setDefaultSubtypeCode(layerInfo.getDefaultSubtypeCode().toString());
        }
        featureLayerDefinitionJson.setSubtypeField(layerInfo.getSubtypeField());
        // Subtypes are stored as a JSON array string, or null when the layer info returns no list.
        featureLayerDefinitionJson.setSubtypes(convertListOfFeatureSubtypes(layerInfo.getFeatureSubtypes()));

        return featureLayerDefinitionJson;
    }

    /**
     * Converts the arcgis drawing info into legacy Unity format. It takes the renderer part and copies it
     * to the traditional drawingInfo object; the label renderer info is only converted and logged.
     *
     * @param drawingInfo to get renderer and label renderers from.
     * @return converted drawing info.
     */
    private String convert(DrawingInfo drawingInfo) {
        // The renderer JSON is parsed into a Gson object so it is nested as an object under
        // "renderer" rather than as an escaped string.
        String rendererJson = drawingInfo.getRenderer().toJson();
        JsonParser jsonParser = new JsonParser();

        JsonObject jsonRenObject = jsonParser.parse(rendererJson).getAsJsonObject();
        List<LabelingInfo> labelingInfoList = drawingInfo.getLabelingInfo();

        // Each labeling info is flattened into a map with six keys: expression, placement, min and
        // max scale, where clause and the coded values flag.
        List labelingInfoArray = new ArrayList<Map<String, Object>>();

        for (LabelingInfo labelingInfo : labelingInfoList) {
            Map<String, Object> labelingInfoMap = new HashMap<>();
            labelingInfoMap.put("labelExpression", labelingInfo.getLabelExpression());
            labelingInfoMap.put("labelPlacement", labelingInfo.getLabelPlacement());
            labelingInfoMap.put("minScale", labelingInfo.getMinScale());
            labelingInfoMap.put("maxScale", labelingInfo.getMaxScale());
            labelingInfoMap.put("where", labelingInfo.getWhere());
            labelingInfoMap.put("useCodedValues", labelingInfo.isUseCodedValues());

            labelingInfoArray.add(labelingInfoMap);
        }

        Gson gson = new Gson();
        // A raw List type token is used because the list holds untyped maps; the resulting array
        // only reaches the log.
        JsonElement element = gson.toJsonTree(labelingInfoArray, new TypeToken<List>() {
        }.getType());
        LogUtils.i("Json array " + element.getAsJsonArray());

        // The returned string has only a "renderer" key, e.g. {"renderer":{...}}.
        JsonObject drawingInfoObject = new JsonObject();
        drawingInfoObject.add("renderer", jsonRenObject);
        LogUtils.i("drawingInfoObject " + drawingInfoObject.toString());
        return drawingInfoObject.toString();
    }

    /**
     * Output positions match input positions, so field i of the table becomes fields[i]; an empty
     * field list yields an empty array.
     */
    private Field[] convert(List<com.esri.arcgisruntime.data.Field> esriFields) {
        Field[] fields = new Field[esriFields.size()];

        for (int i = 0; i < fields.length; i++) {
            com.esri.arcgisruntime.data.Field esriField = esriFields.get(i);

            Field field = new Field();
            field.setName(esriField.getName());
            field.setAlias(esriField.getAlias());
            field.setEditable(esriField.isEditable());
            field.setNullable(esriField.isNullable());
            field.setLength(esriField.getLength());
            field.setType(esriFieldTypeToString(esriField.getFieldType()));

            // A field with no domain gets no domain object at all.
            Domain esriDomain = esriField.getDomain();
            if (esriDomain != null) {
                com.welvavex.unity.json.arcgis.Domain domain = new com.welvavex.unity.json.arcgis.Domain();
                domain.setName(esriDomain.getName());

                // A domain that is neither coded nor range keeps its name but gets no type set.
                if (esriDomain instanceof CodedValueDomain) {
                    domain.setTypeCodedValue();
                    CodedValueDomain codedValueDomain = (CodedValueDomain) esriDomain;
                    List<CodedValue> esriCodedValues = codedValueDomain.getCodedValues();

                    com.welvavex.unity.json.arcgis.CodedValue[] codedValues =
                            new com.welvavex.unity.json.arcgis.CodedValue[esriCodedValues.size()];

                    // A separate counter fills the array because the coded values are walked with
                    // for-each. The array is sized from the same list, so j never exceeds its
                    // bounds.
                    int j = 0;
                    for (CodedValue esriCodedValue : esriCodedValues) {
                        com.welvavex.unity.json.arcgis.CodedValue codedValue =
                                new com.welvavex.unity.json.arcgis.CodedValue();
                        codedValue.setName(esriCodedValue.getName());
                        // Codes are stored as text via String.valueOf, so a numeric code 1 becomes
                        // "1" and a null code becomes "null".
                        codedValue.setCode(String.valueOf(esriCodedValue.getCode()));

                        codedValues[j++] = codedValue;
                    }

                    domain.setCodedValues(codedValues);
                } else if (esriDomain instanceof RangeDomain) {
                    domain.setTypeRange();
                    RangeDomain rangeDomain = (RangeDomain) esriDomain;

                    // Only Number bounds are stored, converted to double. A non-number bound, such
                    // as a date, or a null bound leaves that limit unset and logs its class or
                    // "null".
                    Object minValue = rangeDomain.getMinValue();
                    if (minValue instanceof Number) {
                        domain.setMinValue(((Number) minValue).doubleValue());
                    } else {
                        LogUtils.w("We currently don't support date range domains." + (minValue == null ? "null" : minValue.getClass()));
                    }

                    Object maxValue = rangeDomain.getMaxValue();
                    if (maxValue instanceof Number) {
                        domain.setMaxValue(((Number) maxValue).doubleValue());
                    } else {
                        LogUtils.w("We currently don't support date range domains." + (maxValue == null ? "null" : maxValue.getClass()));
                    }
                }

                field.setDomain(domain);
            }

            fields[i] = field;
        }

        return fields;
    }

    /**
     * Maps runtime field types to the Esri REST field type names used by the stored records. Any
     * type without a case is logged as an error and stored as a string field.
     */
    private String esriFieldTypeToString(com.esri.arcgisruntime.data.Field.Type fieldType) {
        switch (fieldType) {
            case INTEGER:
                return "esriFieldTypeInteger";
            case SHORT:
                return "esriFieldTypeSmallInteger";
            case DOUBLE:
                return "esriFieldTypeDouble";
            case FLOAT:
                return "esriFieldTypeSingle";
            case TEXT:
                return "esriFieldTypeString";
            case DATE:
                return "esriFieldTypeDate";
            case GEOMETRY:
                return "esriFieldTypeGeometry";
            case OID:
                return "esriFieldTypeOID";
            case BLOB:
                return "esriFieldTypeBlob";
            case GLOBALID:
                return "esriFieldTypeGlobalID";
            case RASTER:
                return "esriFieldTypeRaster";
            case GUID:
                return "esriFieldTypeGUID";
            case XML:
                return "esriFieldTypeXML";
            default:
                LogUtils.e("Undefined ESRI field type, falling back to string... " + fieldType);
                return "esriFieldTypeString";
        }
    }

    /**
     * Same mapping for geometry types; any geometry type without a case is logged and stored as a
     * point.
     */
    private String esriGeometryTypeToString(GeometryType geometryType) {
        switch (geometryType) {
            case POINT:
                return "esriGeometryPoint";
            case POLYLINE:
                return "esriGeometryPolyline";
            case POLYGON:
                return "esriGeometryPolygon";
            case MULTIPOINT:
                return "esriGeometryMultipoint";
            case ENVELOPE:
                return "esriGeometryEnvelope";
            default:
                LogUtils.e("Undefined ESRI geometry type, falling back to point... " + geometryType);
                return "esriGeometryPoint";
        }
    }

    @Override
    protected Geodatabase createGeodatabase(File f) {
        // The geodatabase is opened by absolute path and loaded before it is returned, so cached
        // entries are already loaded.
        Geodatabase geodatabase = new Geodatabase(f.getAbsolutePath());
        LogUtils.i("Loading geodatabase: " + f.getAbsolutePath());
        FxMapUtils.load(geodatabase);
        LogUtils.i("Loaded geodatabase: " + f.getAbsolutePath());
        return geodatabase;
    }

    @Override
    public void loadGeoDatabaseFeatureTables(String url){
        // Unlike updateFeatureLayerDefinition, which uses only the first geodatabase, this loads
        // the tables of every geodatabase cached under the URL and skips null entries.
        Collection<Geodatabase> geodatabases = get(url);
        for ( Geodatabase geodatabase : geodatabases) {
            if ( geodatabase != null) {
                LogUtils.i("Loading geodatabase tables: " + geodatabase.getPath());
                FxMapUtils.loadAll(geodatabase.getGeodatabaseFeatureTables());
                LogUtils.i("Loaded geodatabase tables: " + geodatabase.getPath());
            }
        }
    }

    @Override
    protected FxGeodatabaseWrapper createWrapper(Geodatabase geodatabase) {
        return new FxGeodatabaseWrapper(geodatabase);
    }

    /**
     * Serializes subtypes as a JSON array of code/name objects, e.g. [{"code":1,"name":"Main"}]. A
     * null list returns null and an empty list returns "[]".
     */
    private String convertListOfFeatureSubtypes(List<FeatureSubtype> featureSubtypes) {
        if (featureSubtypes == null) {
            return null;
        }

        JSONArray featureSubtypeList = new JSONArray();

        try {
            for (FeatureSubtype featureSubtype : featureSubtypes) {
                JSONObject customFeatureSubtype = new JSONObject();
                customFeatureSubtype.put("code", featureSubtype.getCode());
                customFeatureSubtype.put("name", featureSubtype.getName());

                featureSubtypeList.put(customFeatureSubtype);
            }
        } catch (JSONException e) {
            // The exception ends the loop, and the entries added before it are still returned as
            // the array string.
            LogUtils.e("Decoding ArcGis object array to json string", e);
        }
        return featureSubtypeList.toString();
    }
}
