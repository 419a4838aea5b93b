package com.welvavex.unity.map.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.unity.model.common.MapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Jackson ignores the "valid" and "jsonDataType" properties as well as any unknown ones
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class EsriFeatureJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    // This map is never null. setAttributes replaces it with a fresh map, and its values may be
    // null for JSON null attributes.
    private Map<String, String> attributesMap = new HashMap<String, String>();
    // -1 means no object id was found or parsed. validate() treats -1 as missing, so a feature
    // whose identity value really is -1 also fails.
    private long objectId = -1;

    // This stays null until setMapLayerForValidation runs. If validate() runs first, the missing
    // field it reports is null.
    private String identityColumn = null;

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.ESRI_FEATURE;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This class is considered valid if an object id can be found in the JSON attributes.  Note
     * that in order to find the object id the {@link MapLayer} must be set via {@link #setMapLayerForValidation(MapLayer)}.
     */
    @Override
    public void validate() throws DataValidationException {
        final List<String> missingFields = new ArrayList<String>();

        try {
            super.validate();
        }
        catch (final DataValidationException dve) {
            missingFields.addAll(dve.getMissingFields());
        }

        // This only reflects the last setMapLayerForValidation call, so that call must come after
        // setAttributes.
        if (objectId == -1) {
            missingFields.add(identityColumn);
        }

        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(objectId, null);
    }

    /**
     * Sets the given map layer to the JSON object to perform more precise validation on the
     * identity column.
     * <p>
     * If the JSON object has an attribute that matches the name of the identity column on the given
     * map layer and the value of the attribute is a valid long then that value is stored to be
     * used later returned if {@link #getObjectId()} is called.
     *
     * @param mapLayer the {@link MapLayer} to use for performing validation
     */
    public void setMapLayerForValidation(MapLayer mapLayer) {
        // parse out the object id
        identityColumn = mapLayer.getIdentityColumn();

        // if we can't find anything useful just use the default object id
        boolean ignoreCase = false;
        if (TextUtils.isEmpty(identityColumn)) {
            LogUtils.e("Cannot find identity column for mapLayer " + mapLayer + ". Default to objectid instead.");
            // The fallback name is matched ignoring case, so an attribute named "OBJECTID" also
            // matches.
            identityColumn = "objectId";
            ignoreCase = true;
        }

        // The id is reset so that an id parsed for an earlier layer or attribute set does not
        // survive a failed lookup.
        objectId = -1;
        // Map keys are unique, so at most one entry matches exactly; for the fallback name the
        // first entry matching ignoring case is used. The loop is a linear search for that key.
        for (Map.Entry<String, String> entry : attributesMap.entrySet()) {
            final boolean matches = ignoreCase ? identityColumn.equalsIgnoreCase(entry.getKey()) : identityColumn.equals(entry.getKey());
            if (!matches) {
                continue;
            }

            final String strValue = entry.getValue();
            try {
                // "42" gives 42. "42.5", "" or a null value throw NumberFormatException and leave
                // the id at -1.
                objectId = Long.parseLong(strValue);
            }
            catch (final NumberFormatException parseException) {
                LogUtils.e("Invalid objectId '" + strValue + "' for identity column '" + identityColumn + "' in EsriFeatureJson.attributes");
            }

            // after we check the object id no need to keep looking
            break;
        }
    }

    // *** Accessors and Mutators ****************************************************************

    /**
     * Returns the object id for the object that this feature represents or
     * {@code -1} if it could not be parsed or one has not been set.
     *
     * @return the object id for the object that this feature represents or
     * {@code -1} if it could not be parsed or one has not been set.
     */
    public long getObjectId() {
        return objectId;
    }

    /**
     * Returns the Map whose keys are the attribute names and whose values are the
     * attributes values.
     *
     * @return the Map whose keys are the attribute names and whose values are the
     * attributes values.
     *
     * @see #setAttributes(JsonNode)
     */
    public Map<String, String> getAttributesMap() {
        return attributesMap;
    }

    /**
     * Sets the attributes to the Map built from the
     * given {@code attributesJsonNode}.
     *
     * @param attributesJsonNode
     *     The {@link JsonNode} whose field names ares the attribute names and the
     *     values are the attribute values.
     *
     * @see #getAttributesMap()
     */
    public void setAttributes(JsonNode attributesJsonNode) {
        // Attributes are replaced, not merged. A null or JSON-null node leaves an empty map.
        attributesMap = new HashMap<String, String>();
        if ((attributesJsonNode == null) || attributesJsonNode.isNull()) {
            return;
        }

        Iterator<String> attributeNameIt = attributesJsonNode.fieldNames();
        while (attributeNameIt.hasNext()) {
            String attributeName = attributeNameIt.next();
            if (TextUtils.isEmpty(attributeName)) {
                // attributes with empty names are skipped
                LogUtils.e("Found empty field name in EsriFeatureJson.attributes");
                continue;
            }
            else if (attributesMap.containsKey(attributeName)) {
                LogUtils.e("Found duplicate field name '" + attributeName + "' in EsriFeatureJson.attributes");
                // we skip the attribute but don't want to overwrite attributes we may have already added
                // so lets just continue
                continue;
            }

            // values are read generically as text via JsonNode.asText()
            String value = null;
            // Numbers and booleans become their text, so 42 is stored as "42". A JSON null is kept
            // as a null value with the key still present.
            JsonNode valueNode = attributesJsonNode.get(attributeName);
            if ((valueNode != null) && !valueNode.isNull()) {
                value = valueNode.asText();
            }
            attributesMap.put(attributeName, value);
        }
    }

}
