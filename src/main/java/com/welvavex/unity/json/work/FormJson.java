/*
 * Carries one form instance as JSON: its ID, form definition ID, field values, attachments and a
 * bulk-data flag. Field values are kept in valuesMap as text per field name; getValues turns them
 * into a JsonNode and setValues turns a JsonNode back into them, so they serialize under the
 * values property. preValidate must supply the map of form definition IDs to attribute definitions
 * before validate runs. validate uses that map to confirm the definition is known and to parse the
 * geometry field into mapGeometry.
 */
package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The listed names keep internal getters such as getValuesMap and getMapGeometry out of the JSON,
 * and unknown incoming properties are skipped instead of failing.
 */
@JsonIgnoreProperties(value = { "valid", "jsonDataType", "formValidationMap", "description", "mapGeometry", "valuesMap" }, ignoreUnknown = true)
public class FormJson extends SimpleJsonObject {

    private static final long serialVersionUID = -1L;
    // -1 means no form definition ID has been set, and validate reports it as missing.
    private long formDefinitionId = -1;
    // Stays null until validate finds a geometry field for the definition and parses its value.
    private MapGeometry mapGeometry = null;
    private Map<String, Serializable> valuesMap = new HashMap<String, Serializable>();
    private List<AttachmentData> attachments;

    // Kept out of JSON by JsonIgnore, so it is only set and read through its accessors.
    @JsonIgnore
    private boolean bulkData;
    // Not part of actual JSON object
    // Map of form definition ID to attribute definitions, set by preValidate and used in validate
    private Map<Long,Collection<AttributeDefinition>> formValidationMap = new HashMap<Long,Collection<AttributeDefinition>>();

    public FormJson() {
    }

    // The values map is stored as passed, not copied, so later changes by the caller show up in
    // this form.
    public FormJson(long id, long formDefinitionId, Map<String, Serializable> values) {
        super(id, null);
        this.formDefinitionId = formDefinitionId;
        this.valuesMap = values;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.FORM;
    }

    @Override
    public void validate() throws DataValidationException {
        List<String> missingFields = new ArrayList<String>();
        try {
            super.validate();
        } catch (DataValidationException e) {
            missingFields.addAll(e.getMissingFields());
        }

        // Example: with definition 12 and a formValidationMap holding 12, validation goes on to
        // look for the geometry field. If 12 is not in the map, it reports "formDefinitionId 12".
        // The same happens when preValidate was never called and the map is still empty.
        if (formDefinitionId == -1) {
            missingFields.add("formDefinitionId");
        } else {
            // The geometry is only parsed when the form definition is known
            Collection<AttributeDefinition> attributeDefinitions = formValidationMap.get(formDefinitionId);
            if(attributeDefinitions == null) {
                LogUtils.e("Form definition " + formDefinitionId + " not found for form validation");
                missingFields.add("formDefinitionId " + formDefinitionId);
            } else {
                String geometryFieldName = BaseFormHelper.getGeometryFieldName(formDefinitionId, attributeDefinitions);
                if (TextUtils.isEmpty(geometryFieldName)) {
                    LogUtils.w("No geometry field for form definition " + formDefinitionId);
                } else {
                	// The stored value is cast to String; values read through setValues are only
                	// String or null.
                	Serializable geometryStr = valuesMap.get(geometryFieldName);
                    mapGeometry = MapGeometry.parseJsonGeometry((String) geometryStr);
                }
            }
        }
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    // Replaces the map instead of merging into it. It must run before validate, or the default
    // empty map makes any set definition ID count as unknown.
    public void preValidate(Map<Long,Collection<AttributeDefinition>> formValidationMap) {
        this.formValidationMap = formValidationMap;
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }

    public void setFormDefinitionId(long formDefinitionId) {
        this.formDefinitionId = formDefinitionId;
    }

    public MapGeometry getMapGeometry() {
        return mapGeometry;
    }

    // The values are held as text per field
    // When writing FormJson a JsonNode is generated from the stored values
    // When reading FormJson each value node is converted to a String before it is stored

    public JsonNode getValues() {
        // On an IOException the error is logged and null is returned instead of an exception.
        try {
			return JsonUtils.generateFormJsonNode(valuesMap);
		} catch (IOException e) {
			LogUtils.e("Unexpected IOException writing JSON for form values", e);
		}
        return null;
    }

    public void setValues(JsonNode valuesJsonNode) {
        // The previous values are discarded first, so a null or JSON-null node leaves the form
        // with an empty map.
        valuesMap = new HashMap<String, Serializable>();
        if (valuesJsonNode == null || valuesJsonNode.isNull())
            return;
        for (Iterator<String> iterator = valuesJsonNode.fieldNames(); iterator.hasNext();) {
            String fieldName = iterator.next();
            // Empty field names are logged and skipped, so they never become keys.
            if (TextUtils.isEmpty(fieldName)) {
            	LogUtils.e("Found empty field name in FormJson.values");
            	continue;
            }
            else if (valuesMap.containsKey(fieldName)) {
            	LogUtils.e("Found duplicate field name '" + fieldName + "' in Form values");
            	continue;
            }
            String strValue = null;
            final JsonNode valueNode = valuesJsonNode.get(fieldName);
            // Example: {"a":5,"b":[1,2],"c":null} stores "5" for a, the JSON text "[1,2]" for b
            // and null for c.
            if(valueNode == null || valueNode.isNull()) {
            	strValue = null;
            } else if(valueNode.isArray() || valueNode.isObject()) {
            	// Store arrays and objects as JSON text
            	strValue = valueNode.toString();
            } else {
            	// Convert other nodes to their text value
            	strValue = valueNode.asText();
            }
            valuesMap.put(fieldName, strValue);
        }
    }

    public Map<String, Serializable> getValuesMap() {
        return valuesMap;
    }

    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    public FormJson setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
        return this;
    }

    public boolean isBulkData() {
        return bulkData;
    }

    public void setBulkData(boolean bulkData) {
        this.bulkData = bulkData;
    }
}
