/*
 * Converts a JSON array of task objects into a ChildAttributeDataList, one row per array element,
 * with each column typed through its child definition's own type. For the task_response column it
 * rewrites that child definition in place for the current task: label, description, reference
 * table, default value and value infos. These come from a per-task map held in parseValueRegex and
 * from the domain values in ConfigData. The class also writes values back to JSON for JavaScript
 * and the database, builds a display string, and offers date helpers for task validation.
 */
package com.welvavex.unity.forms.attributetype

import com.fasterxml.jackson.databind.JsonNode
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.CustomFieldValueInfo
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.common.ChildAttributeDataList
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.getText
import com.welvavex.util.android.JsonUtils
import java.io.IOException
import java.io.Serializable
import java.time.LocalDateTime
import java.util.Date
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class TypeCityworksTask : BaseJsonType() {

    override fun getValue(parent: AttributeDefinition, jsonValue: JsonNode): Serializable = getTaskList(parent, jsonValue)

    fun getTaskList(parent: AttributeDefinition, jsonValue: JsonNode): Serializable {
        val list: Serializable
        // With no child definitions configured, the result is an empty list and the JSON is never
        // read.
        if (parent.children == null) {
            list = ChildAttributeDataList()
        } else if (jsonValue.isArray) {
            val temp = ChildAttributeDataList()
            for (node in jsonValue) {
                val taskData = ChildAttributeData()
                for (childDef in parent.children) {
                    // toString gives the node's JSON form, so a numeric sid 12 becomes "12"; the
                    // result is null when the field is absent.
                    var taskSid = node.get("task_sid")?.toString()
                    var jsonChildVal = node.get(childDef.columnName)
                    // The typed value is computed before any task_response override, so FAIL can
                    // still come from this call.
                    var typedChildValue = childDef.baseAbstractType.getValueWithNullCheck(
                        childDef, jsonChildVal, false
                    )
                    // The child definition is shared by all rows, so each task overwrites it, and
                    // after the loop it keeps the last task's settings.
                    if (childDef.columnName == "task_response") {
                        // parseValueRegex holds a JSON map of task sid to its response label and default value
                        var taskSidResponseLabelMap = JsonUtils.getSharedObjectMapper().readValue(childDef.parseValueRegex, HashMap::class.java) as HashMap<String, HashMap<String, String>>
                        // A sid missing from the map leaves both entries null, and null.toString()
                        // then sets the alias and description to the text "null".
                        val responseLabelAndDefaultValue = taskSidResponseLabelMap[taskSid]
                        var responseLabelName = responseLabelAndDefaultValue?.get("responseLabel")
                        var defaultValueName = responseLabelAndDefaultValue?.get("defaultValue")
                        // For task sid 12 this names the table cw_wot_task_response_12, which is
                        // also the key used for the domain value lookup.
                        var taskWiseResponseTable = "cw_wot_task_response_$taskSid"
                        childDef.aliasName = responseLabelName.toString()
                        childDef.description = responseLabelName.toString()
                        childDef.referenceDataTable = taskWiseResponseTable
                        childDef.defaultValue = defaultValueName
                        // The raw text replaces the typed value; Jackson's textValue returns null
                        // for a non-text node.
                        if (jsonChildVal != null) typedChildValue = jsonChildVal.textValue()

                        val valuesMap: Collection<DomainValue> = ConfigData.domainValues.get(taskWiseResponseTable).values
                        var layerJsonArrayList = ArrayList<String>()
                        var tempCustomFieldValueInfo = HashMap<Serializable, CustomFieldValueInfo>()
                        // Each domain value is keyed by its id for the value infos, and its name
                        // is collected in iteration order.
                        for (valuesEntry in valuesMap) {
                            tempCustomFieldValueInfo.put(
                                valuesEntry.id,
                                CustomFieldValueInfo(valuesEntry)
                            )
                            layerJsonArrayList.add(valuesEntry.domainName)
                        }
                        childDef.customFieldValueInfos = tempCustomFieldValueInfo
                        val layerJsonString: String
                        // With two or more names, for example Yes and No, the result is the array
                        // ["Yes","No"]; otherwise it is the node's own JSON, or the literal null
                        // when the node is absent.
                        if (layerJsonArrayList.size > 1) {
                            // List of domain value names
                            layerJsonString = Json.encodeToString(
                                ListSerializer(String.serializer()),
                                layerJsonArrayList
                            )
                        } else  {
                            // Default string value of attribute
                            layerJsonString = jsonChildVal?.toString() ?: "null"
                        }

                        // The reparsed node is read only by the failure log below and does not
                        // change the stored value.
                        jsonChildVal = JsonUtils.getSharedObjectMapper().readTree(layerJsonString)
                    }
                    // A single failing column aborts the whole conversion and returns FAIL for the
                    // entire list.
                    if (typedChildValue === FAIL) {
                        // Failed to convert. Log it and call it a wrap.
                        LogUtils.e(
                            "Failed convert to type ${childDef.type} value: ${
                                jsonChildVal.asText()
                            }"
                        )
                        return FAIL
                    }
                    taskData.set(childDef.getColumnName(), typedChildValue)
                }
                temp.addOrReplace(taskData)
            }
            list = temp
        } else {
            // Any JSON that is not an array, such as an object or a string, yields FAIL.
            LogUtils.e(
                "Cannot convert to type FieldTypeJson, expected an array. field: ${
                    parent.getColumnName()
                } value: ${jsonValue.asText()}"
            )
            list = FAIL
        }
        return list
    }

    companion object {

        /**
         * The values are cast to Date?, so a non-Date value throws ClassCastException, and the
         * pair keeps start first and finish second.
         */
        fun getLocalDateTimePair(startDateCustomFieldData: CustomFieldData?, finishDateCustomFieldData: CustomFieldData?): Pair<LocalDateTime?, LocalDateTime?> {
            val taskStartDate = BaseDateUtils.truncateDateToMinutes(startDateCustomFieldData?.value as Date?)
            val taskFinishDate = BaseDateUtils.truncateDateToMinutes(finishDateCustomFieldData?.value as Date?)
            return Pair(taskStartDate, taskFinishDate)
        }

        fun showDateValidationErrorPrompt() {
            BaseUiUtils.getInstance()
                .show(DialogArgs<Any>(R.string.er_generic_title.getText(), R.string.task_date_validation.getText()))
        }
    }


    /**
     * The string is parsed to a JSON tree and sent through the same conversion; FAIL is turned
     * into an exception so that one catch logs it, and both FAIL and parse errors return null.
     */
    override fun _fromStringJsonField(parent: AttributeDefinition, strVal: String): Serializable? {
        return try {
            val jsonVal = JsonUtils.getSharedObjectMapper().readTree(strVal)
            val value: Serializable = getValueWithNullCheck(parent, jsonVal, false)
            return if (value === FAIL) {
                throw Exception(
                    "Failed to convert to type FieldTypeJson field: ${
                        parent.getColumnName()
                    } value: $strVal"
                )
            } else {
                value
            }
        } catch (e: Exception) {
            LogUtils.e("Cannot convert to type FieldTypeJson error: ${e.message} value: '$strVal'", e)
            null
        }
    }

    /**
     * Any IOException gives the JavaScript literal "null" in place of the serialized value.
     */
    override fun _toJavascriptLiteral(customFieldData: CustomFieldData): String {
        return try {
            JsonUtils.getSharedObjectMapper().writeValueAsString(customFieldData.getValue())
        } catch (e: IOException) {
            LogUtils.e("Failed to serialize ChildAttributeDataList to JSON: ${e.message}", e)
            "null"
        }
    }

    /**
     * Every value, null included, is accepted.
     */
    override fun valid(value: Serializable?): Boolean {
        return true
    }

    /**
     * This writes the same JSON as the JavaScript form, but returns null on failure instead of the
     * text "null".
     */
    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return try {
            return JsonUtils.getSharedObjectMapper().writeValueAsString(customFieldData.getValue())
        } catch (e: IOException) {
            LogUtils.e("Failed to serialize ChildAttributeDataList to JSON for database: ${e.message}", e)
            return null
        }
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinition, value: Serializable): String =
        if (value is ChildAttributeDataList) {
            if (value.isEmpty()) {
                "Empty"
            } else if (attributeDefinition.children == null || attributeDefinition.children.isEmpty()) {
                LogUtils.w("FieldTypeJson attribute should have children configured: $attributeDefinition")
                "null"
            } else {
                val result = StringBuilder()
                for (childList in value) {
                    // The row's start offset lets the trailing ", " be trimmed only when this row
                    // appended something.
                    val rowStart = result.length
                    for (childDef in attributeDefinition.children) {
                        val childValue = childList.values[childDef.columnName]
                        if (childValue is Serializable) {
                            result.append(childDef.baseAbstractType.getDisplayString(childDef, childValue))
                                .append(", ")
                        }
                    }
                    // A row with values A and B becomes "A, B, " and then "A, B - ".
                    if (result.length > rowStart) {
                        result.delete(result.length - 2, result.length)
                            .append(" - ")
                    }
                }
                // Dropping the final " - " turns two rows into "A, B - C"; rows with no
                // displayable values add nothing.
                if (result.isNotEmpty()) {
                    result.delete(result.length - 3, result.length)
                }
                result.toString()
            }
        } else {
            "Empty"
        }

    /**
     * This type is never included in CSV export.
     */
    override fun isCSVExportable(attributeDefinition: AttributeDefinition): Boolean = false

}
