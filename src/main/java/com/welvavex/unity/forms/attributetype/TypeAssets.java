/*
 * Converts asset fields between wire, database, JavaScript and export forms, holding each value as
 * a LinkedHashMap of AssetSummary entries. JSON text from the wire or from stored strings is
 * parsed through AssetSummary. Values are written back out as JSON with AssetSummary.toJson, or as
 * a plain list for the JavaScript side. Sync output goes through the inherited JSON serializer,
 * which passes strings through unchanged.
 */
package com.welvavex.unity.forms.attributetype;

import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Our Asset type.
 *
 */
public class TypeAssets extends BaseJsonType {
    private static final long serialVersionUID = 2242346278435350912L;

    public static final String DEFAULT_GEOMETRY_POINT = "DEFAULT_GEOMETRY_POINT";
    public static final String DEFAULT_GEOMETRY_POLYGON = "DEFAULT_GEOMETRY_POLYGON";

    @Override
    public boolean valid(final Serializable testType) {
        // Only a missing value or a LinkedHashMap passes, and the map casts in the serializers
        // below depend on that type.
        if (testType == null || testType instanceof LinkedHashMap<?, ?>) {
            return true;
        }
        return false;
    }

    @Override
    protected Serializable getValue(AttributeDefinition attributeDefinition, JsonNode jsonValue)
            throws Exception {
        // Only textual nodes are parsed; any other node kind yields FAIL, which the base
        // conversion turns into a ParseException.
        if (jsonValue.isTextual()) {
            // case for pulling from the wire.
            return AssetSummary.fromJson(jsonValue.textValue());
        }
        return FAIL;
    }

    @Override
    protected Serializable _fromStringJsonField(AttributeDefinition attributeDefinition,
            String strVal) {
        try {
            return AssetSummary.fromJson(strVal);
        } catch (IOException e) {
            LogUtils.e("Cannot convert to type FieldTypeAssets " + //
                    "error: " + e.getMessage() + //
                    " value: '" + strVal + "'", e);
            return null;
        }
    }

    /**
     * Unlike the base version, which routes through fromStringJsonField and fromJson, stored
     * strings are read with fromJsonArray; empty input gives null, and a parse error is logged and
     * also gives null.
     */
    @Override
    public Serializable fromDatabaseStringToSyncObject(AttributeDefinition attributeDefinition,
            String strVal) {
        if (TextUtils.isEmpty(strVal)) {
            return null;
        }
        try {
            // case for pulling back from database
            return AssetSummary.fromJsonArray(strVal);
        } catch (IOException e) {
            LogUtils.e("Cannot convert to type FieldTypeAssets " + //
                    "error: " + e.getMessage() + //
                    " value: '" + strVal + "'", e);
            return null;
        }
    }

    @Override
    protected String _toJavascriptLiteral(CustomFieldData customFieldData) {
        try {
            // A serialization error yields the text null, so the JavaScript side still receives a
            // literal, while the database path below returns a Java null instead.
            return AssetSummary.toJson((LinkedHashMap<String, AssetSummary>) customFieldData //
                    .getValue());
        } catch (IOException e) {
            LogUtils.e("Failed to serialize AssetSummary[] to JSON: " //
                    + e.getMessage(), e);
            return "null";
        }
    }

    @Override
    protected String _toDatabaseString(CustomFieldData customFieldData) {
        try {
            return AssetSummary.toJson((LinkedHashMap<String, AssetSummary>) customFieldData //
                    .getValue());
        } catch (IOException e) {
            LogUtils.e("Error saving AssetSummary[] to JSON: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the map's values as a new list in the map's insertion order, dropping the keys; a
     * null value gives null.
     */
    @Override
    public Serializable toUnescapedValue(CustomFieldData customFieldData) {
        if (customFieldData.getValue() == null) {
            return null;
        }
        // the field data value for assets is a map
        return new ArrayList<AssetSummary>(
                ((LinkedHashMap<String, AssetSummary>) customFieldData.getValue()).values());
    }

    @Override
    public boolean isCSVExportable(AttributeDefinition attributeDefinition) {
        return false;
    }
}
