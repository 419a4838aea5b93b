package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the JSON response from an ArcGIS feature layer definition inquiry.
 *
 * URL request: <FEATURE LAYER URL>?f=pjson
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType", "featureLayerUrl", "rendererJson", "fieldObjects" })
public class FeatureLayerDefinitionJson extends ArcgisJsonObject
{
    private static final long serialVersionUID = -1L;

    // Listed in the ignored properties, so it is never read from the response. The caller must set
    // it, and validate requires it.
    private String _featureLayerUrl; // URL to specific feature layer in the feature server.

    /** Name of the feature layer. */
    private String _name;

    private String _geometryType;

    // Kept as raw JSON text rather than a parsed tree. Validate requires it to be present.
    private String _drawingInfo;

    /** The name of the display field associated with the layer. The display field is the field used to label features in the layer. */
    private String _displayField;

    // Boxed, with a default of 0. Validate rejects only negative scales, so 0 passes.
    private Double _minScale = 0D;

    private Double _maxScale = 0D;

    /** True if contains a paperclip symbol. */
    private boolean _hasAttachments;

    private Field[] _fields;

    /** Expected string value field: defaultSubtypeCode, ex: "1000" */
    private String _defaultSubtypeCode;

    private String _subtypeField;

    /** Expected json value for field: subtypes, ex: {"BLEACHERS":"1100","CONDUIT":"1000","SHELTER":"1200","TUNNEL":"1300","FINE IPR":"1400"} */
    private String _subtypes;

    /** For grouping layerDefinitions for a webmap (for when a map has more than 1 feature layer). */
    private String _webMapLayerId;

    @Override
    public IJsonObject.JsonDataType getJsonDataType()
    {
        return IJsonObject.JsonDataType.ARCGIS_FEATURE_LAYER_DEF;
    }

    // Collects every missing field, including the base class's, before throwing once.
    // featureLayerUrl is not part of the response, so a freshly parsed object fails here until it
    // is set.
    @Override
    public void validate() throws DataValidationException
    {
        final List<String> missingFields = new ArrayList<String>();

        try
        {
            super.validate();
        }
        catch (final DataValidationException e)
        {
            missingFields.addAll(e.getMissingFields());
        }

        if (TextUtils.isEmpty(_featureLayerUrl)) missingFields.add("featureLayerUrl");
        if (TextUtils.isEmpty(_name)) missingFields.add("name");
        if (TextUtils.isEmpty(_geometryType)) missingFields.add("geometryType");
        if (_minScale < 0) missingFields.add("minScale");
        if (_maxScale < 0) missingFields.add("maxScale");
        if (_drawingInfo == null) missingFields.add("drawingInfo");
        if (_fields == null) missingFields.add("fields");

        if (!missingFields.isEmpty()) throw new DataValidationException(this, missingFields);
    }

    // Two definitions match when they share the layer URL and the web map layer id, with two null
    // ids counting as equal. The same URL can therefore appear once per web map layer.
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final FeatureLayerDefinitionJson that = (FeatureLayerDefinitionJson) o;

        return _featureLayerUrl.equals(that._featureLayerUrl)
                && (_webMapLayerId != null ? _webMapLayerId.equals(that._webMapLayerId) : that._webMapLayerId == null);
    }

    // Hashes the URL alone. This stays consistent with equals, since equal objects always share
    // the URL.
    @Override
    public int hashCode()
    {
        return _featureLayerUrl.hashCode();
    }

    @Override
    public String toString()
    {
        return LogUtils.toString(_featureLayerUrl, _name);
    }

    public String getFeatureLayerUrl()
    {
        return _featureLayerUrl;
    }

    public void setFeatureLayerUrl(final String featureLayerUrl)
    {
        _featureLayerUrl = featureLayerUrl;
    }

    /**
     * @return name of the feature layer.
     */
    public String getName()
    {
        return _name;
    }

    public void setName(final String name)
    {
        _name = name;
    }

    /**
     * @return one of the following values, as a String...
     *
     * esriGeometryPoint
     * esriGeometryMultipoint
     * esriGeometryPolyline
     * esriGeometryMultiPolyline
     * esriGeometryPolygon
     * esriGeometryMultiPolygon
     * esriGeometryBoundingBox
     * esriGeometryEnvelope
     * UNKNOWN
     */
    public String getGeometryType()
    {
        return _geometryType;
    }

    public void setGeometryType(final String geometryType)
    {
        _geometryType = geometryType;
    }

    public Double getMinScale()
    {
        return _minScale;
    }

    public void setMinScale(final Double minScale)
    {
        _minScale = minScale;
    }

    public Double getMaxScale()
    {
        return _maxScale;
    }

    public void setMaxScale(final Double maxScale)
    {
        _maxScale = maxScale;
    }

    public String getDisplayField()
    {
        return _displayField;
    }

    public void setDisplayField(final String displayField)
    {
        _displayField = displayField;
    }

    public String getDrawingInfo()
    {
        return _drawingInfo;
    }

    // Receives the drawingInfo value as a tree and keeps its JSON text. setDrawingInfoJson takes
    // text that is already serialized.
    public void setDrawingInfo(final JsonNode drawingInfo)
    {
        _drawingInfo = drawingInfo.toString();
    }

    public void setDrawingInfoJson(final String drawingInfo)
    {
        _drawingInfo = drawingInfo;
    }

    /**
     * @return True if the feature layer definition contains a paperclip symbol.
     */
    public boolean isHasAttachments()
    {
        return _hasAttachments;
    }

    public void setHasAttachments(final boolean hasAttachments)
    {
        _hasAttachments = hasAttachments;
    }

    /**
     * @return Metadata describing all the fields in the feature layer. Be aware of the following...
     *
     * 1. DateOnly
     * Rest API Format: esriFieldTypeDate
     * Custom Type: esriFieldTypeDateOnly
     * Description: Only stores the date in the format you specify and without the time information.
     *
     * 2. TimeOnly
     * Rest API Format: esriFieldTypeDate
     * Custom Type: esriFieldTypeTimeOnly
     * Description: Only stores the time in the format you specify and without the date information.
     *
     * 3. TimestampOffset
     * Rest API Format: esriFieldTypeDate
     * Custom Type: esriFieldTypeTimestampOffset
     * Description: Stores the date, time, and time zone offset from UTC in the format that you specify.
     */
    public Field[] getField()
    {
        return _fields;
    }

    public void setFields(final Field[] fields)
    {
        _fields = fields;
    }

    /**
     * @return The default subtype code field.
     */
    public String getDefaultSubtypeCode()
    {
        return _defaultSubtypeCode;
    }

    public void setDefaultSubtypeCode(final String defaultSubtypeCode)
    {
        _defaultSubtypeCode = defaultSubtypeCode;
    }

    /**
     * @return Subtype field in string format (as passed in by json).
     */
    public String getSubtypeField()
    {
        return _subtypeField;
    }

    public void setSubtypeField(final String subtypeField)
    {
        _subtypeField = subtypeField;
    }

    /**
     * @return Subtype values in string format (as passed in by json).
     */
    public String getSubtypes()
    {
        return _subtypes;
    }

    // The subtypes object is kept as its JSON text, e.g. {"CONDUIT":"1000"}.
    @JsonProperty("subtypes")
    public void setSubtypes(final JsonNode subtypes)
    {
        _subtypes = subtypes.toString();
    }

    // Takes text that is already JSON and stores it unchanged.
    @JsonIgnore
    public void setSubtypes(final String subtypes)
    {
        _subtypes = subtypes;
    }

    public String getWebMapLayerId()
    {
        return _webMapLayerId;
    }

    public void setWebMapLayerId(final String webMapLayerId)
    {
        _webMapLayerId = webMapLayerId;
    }
}
