/*
 * Stores position metadata as a form field value, converting it to and from JSON through
 * PositionMetaDataFactory and toJson for scripts, the database and sync. The attribute's
 * parseValueRegex is a format string of pipe-separated items written as name;label;show. The row
 * builder and both CSV methods read that format the same way. The show flag b keeps an item in
 * every view, d only in detail views and s only in summary views, and the CSV output follows the
 * summary view.
 */
package com.welvavex.unity.forms.attributetype

import com.fasterxml.jackson.databind.JsonNode
import com.welvavex.common.location.PositionMetaDataFactory
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.model.forms.AttributeDefinition

import java.io.IOException
import java.io.Serializable
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

class TypePositionMetaData : TypeGeometry() {

    companion object {
        private const val serialVersionUID = 4402195302112090034L

        @JvmStatic
        fun createPositionMetaDataListMap(
                positionMetaData: BasePositionMetaData?,
                details: Boolean,
                format: String?
        ): List<Map<String, String?>> {
            val data = mutableListOf<Map<String, String?>>()
            if (format != null) {
                // Pattern.quote is needed because a bare | is regex alternation and would split
                // between every character. Each item must hold at least three semicolon tokens, or
                // the indexing below throws.
                val items = format.split(Pattern.quote("|").toRegex()).toTypedArray()
                for (item in items) {
                    val row = HashMap<String, String?>()
                    val itemTokens = item.split(";".toRegex()).toTypedArray()
                    val itemName = itemTokens[0]
                    val itemLabel = itemTokens[1]
                    val show = itemTokens[2]
                    // Example: the format "lat;Latitude;b|acc;Accuracy;d" yields one row for lat
                    // when details is false, and rows for both items when details is true.
                    if ("b" == show || details && "d" == show || !details && "s" == show) {
                        row["label"] = itemLabel
                        row["name"] = itemName
                        // Rows are still produced without metadata, holding null values, so the
                        // labels show even when nothing is stored.
                        if (positionMetaData != null) {
                            row["display_value"] = positionMetaData.getDisplayValue(itemName)
                            row["value"] = positionMetaData.getValue(itemName)
                        } else {
                            row["display_value"] = null
                            row["value"] = null
                        }
                        data.add(row)
                    }
                }
            }
            return data
        }
    }

    /**
     * Null counts as valid, so an empty field passes.
     */
    override fun valid(value: Serializable?): Boolean {
        return value == null || value is BasePositionMetaData
    }

    /**
     * Only a textual node holding parsable JSON gives a value; any other node, or an IOException
     * while parsing, returns FAIL.
     */
    override fun getValue(attributeDefinition: AttributeDefinition, jsonValue: JsonNode): Serializable {
        if (jsonValue.isTextual) {
            try {
                return PositionMetaDataFactory.getInstance().fromJson(jsonValue.textValue()) as Serializable
            } catch (e: IOException) {
                LogUtils.e("Error parsing PositionMetaData json from script: " + e.message, e)
            }
        }
        return FAIL
    }

    protected override fun _fromStringJsonField(attributeDefinition: AttributeDefinition, strVal: String): Serializable? {
        try {
            return PositionMetaDataFactory.getInstance().fromJson(strVal)
        } catch (e: IOException) {
            LogUtils.e("Cannot convert to type PositionMetaData error: " + e.message + " value: '" + strVal + '\'', e)
        }
        return null
    }

    /**
     * A serialization failure gives the literal null, so the generated script stays valid.
     */
    protected override fun _toJavascriptLiteral(customFieldData: CustomFieldData): String {
        try {
            return (customFieldData.value as BasePositionMetaData).toJson()
        } catch (e: IOException) {
            LogUtils.e("Failed to serialize PositionMetaData to JSON: " + e.message, e)
            return "null"
        }
    }

    protected override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        try {
            return (customFieldData.value as BasePositionMetaData).toJson()
        } catch (e: IOException) {
            LogUtils.e("Error saving PositionMetaData to JSON: " + e.message, e)
        }
        return null
    }

    override fun fromSyncObject(attributeDefinition: AttributeDefinition, value: Serializable?): String? {
        return BaseJsonType.jsonStringFromObject(attributeDefinition, value)
    }

    /**
     * Keeps only b and s items, matching the filter in getCSVData so that header and data columns
     * line up; the example format above gives "Latitude".
     */
    override fun getCSVHeader(attributeDefinition: AttributeDefinition): String {
        val builder = StringBuilder()
        val format = attributeDefinition.parseValueRegex
        if (format != null) {
            val items = format.split(Pattern.quote("|").toRegex()).toTypedArray()
            for (item in items) {
                val itemTokens = item.split(";".toRegex()).toTypedArray()
                val itemLabel = itemTokens[1]
                val show = itemTokens[2]
                if ("b" == show || "s" == show) {
                    if (builder.isNotEmpty()) {
                        builder.append(", ")
                    }
                    builder.append(itemLabel)
                }
            }
        }
        return builder.toString()
    }

    override fun getCSVData(attributeDefinition: AttributeDefinition, formValues: Map<String, String>): String {
        var csvData: String? = null
        try {
            val positionMetaData = PositionMetaDataFactory.getInstance().fromJson(formValues[attributeDefinition.columnName])
            val builder = StringBuilder()
            val format = attributeDefinition.parseValueRegex
            // parseValueRegex must be non-null here, and only IOException is caught, so any other
            // exception leaves the method.
            val items = format!!.split(Pattern.quote("|").toRegex()).toTypedArray()
            for (item in items) {
                val itemTokens = item.split(";".toRegex()).toTypedArray()
                val itemName = itemTokens[0]
                val show = itemTokens[2]
                if ("b" == show || "s" == show) {
                    if (builder.isNotEmpty()) {
                        builder.append(", ")
                    }
                    // With no metadata, StringBuilder appends the text null for each column.
                    builder.append(positionMetaData?.getValue(itemName))
                }
            }
            csvData = builder.toString()
        } catch (e: IOException) {
            LogUtils.e("Couldn't convert form values to csv string!", e)
        }
        // A parse failure yields an empty cell string rather than null.
        return csvData ?: ""
    }
}
