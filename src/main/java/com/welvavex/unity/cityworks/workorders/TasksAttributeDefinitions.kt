/*
 * Builds in-memory form attribute definitions that let a form show a work order's task list as one
 * parent attribute with nine child columns. getTaskParentAttributeDefinition supplies the parent,
 * which callers then pass to getAttributeDefinitions to become the parent of every child. When a
 * task row is shown, modifyTaskResponseAttributeDefinition turns the response child into a
 * coded-value field. It draws on a JSON map stored on that definition and on ConfigData domain
 * values. getTaskAttributeDataMap indexes existing task rows by their work order task id.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.unity.R
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.CustomFieldValueInfo
import com.welvavex.unity.model.common.ChildAttributeData
import com.welvavex.unity.model.common.ChildAttributeDataList
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText
import com.welvavex.util.android.JsonUtils

import java.io.Serializable

object TasksAttributeDefinitions {

    /**
     * Returns a one-element list holding a newly constructed tasks parent definition, whose id is
     * taken from Sequence.getNextVal().
     */
    fun getTaskParentAttributeDefinition(formDefinitionId: Long, displayGroupId: Long, sortOrder: Int):
            List<AttributeDefinition> {
        val taskParent = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            columnName = "cw_tasks_json"
            type = FieldType.FieldTypeCityworksTasks.name
            // The largest Int is used as the length, the same value given to the free-text
            // response and comment children.
            length = Int.MAX_VALUE
            isActive = true
            isVisibility = true
            this.sortOrder = sortOrder
            version = 1L
            isMandatory = false
            isEditable = false
            isEditableInEditMode = true
            weighting = 100.0
            this.formDefinitionId = formDefinitionId
            attributeDisplayGroup = displayGroupId
            // isCityworksTasksParentAttribute flags this definition as the tasks parent; the add
            // and delete buttons are shown, while the edit button and the detail screen are not.
            setConfig(AttributeDefinition.Config().apply {
                isAddButtonVisible = true
                isDeleteButtonVisible = true
                isEditButtonVisible = false
                isCanViewDetailScreen = false
                isCityworksTasksParentAttribute = true
            })
        }
        return listOf(taskParent)
    }

    /**
     * Creates the nine child definitions for a task row, each with its own id from
     * Sequence.getNextVal(). The loop below applies formDefinition, parentAttribute, active state
     * and weighting to all of them, so the individual blocks leave those out.
     */
    fun getAttributeDefinitions(formDefinition:Long,parentAttribute: AttributeDefinition): List<AttributeDefinition> {

        // A hidden, read-only description column whose label text is blank.
        val taskDescription = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = ""
            aliasName = ""
            columnName = "task_description"
            isEditable = false
            isEditableInEditMode = false
            type = FieldType.FieldTypeString.name
            length = 1000
            isVisibility = false
        }

        val assignedToName = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.task_assigned_to_name)
            aliasName = getText(R.string.task_assigned_to_name)
            columnName = "task_assigned_to_name"
            isEditable = false
            isEditableInEditMode = false
            type = FieldType.FieldTypeString.name
            length = 100
            isVisibility = true
        }

        val actualStartDate = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.task_actual_start)
            aliasName = getText(R.string.task_actual_start)
            columnName = "task_actual_start_date"
            isEditable = true
            isEditableInEditMode = true
            type = FieldType.FieldTypeDate.name
            length = 50
            isVisibility = true
        }

        val actualFinishDate = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.task_actual_finish)
            aliasName = getText(R.string.task_actual_finish)
            columnName = "task_actual_finish_date"
            isEditable = true
            isEditableInEditMode = true
            type = FieldType.FieldTypeDate.name
            length = 50
            isVisibility = true
        }

        // The response starts as a plain string; modifyTaskResponseAttributeDefinition later
        // switches it to a coded value chosen by the row's task sid.
        val taskResponse = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.task_response)
            aliasName = getText(R.string.task_response)
            columnName = "task_response"
            type = FieldType.FieldTypeString.name
            length = Int.MAX_VALUE
            isVisibility = true
            isEditable = true
            isEditableInEditMode = true
        }

        val taskComment = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.task_comment)
            aliasName = getText(R.string.task_comment)
            columnName = "task_comments"
            type = FieldType.FieldTypeString.name
            length = Int.MAX_VALUE
            isVisibility = true
            isEditable = true
            isEditableInEditMode = true
        }

        val taskStatus = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.task_status)
            aliasName = getText(R.string.task_status)
            columnName = "task_status"
            isEditable = false
            isEditableInEditMode = false
            type = FieldType.FieldTypeString.name
            length = 100
            isVisibility = false
        }

        // wo_task_id is the key getTaskAttributeDataMap uses to index rows, and task_sid selects
        // the JSON entry and domain table in modifyTaskResponseAttributeDefinition; both stay
        // hidden and read-only.
        val workorderTaskId = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            columnName = "wo_task_id"
            isEditable = false
            isEditableInEditMode = false
            type = FieldType.FieldTypeInteger.name
            length = 100
            isVisibility = false
        }

        val taskSid = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            columnName = "task_sid"
            isEditable = false
            isEditableInEditMode = false
            type = FieldType.FieldTypeInteger.name
            length = 100
            isVisibility = false
        }

        // List position becomes the sort order: taskDescription gets 0, assignedToName 1 and
        // taskSid 8, so reordering this list reorders the columns.
        val attributeList = listOf(taskDescription, assignedToName, actualStartDate, actualFinishDate,
                taskResponse, taskComment, taskStatus, workorderTaskId, taskSid)

        // Define sort order
        for ((index, attributeDefinition) in attributeList.withIndex()) {
            attributeDefinition.apply {
                sortOrder = index
                formDefinitionId = formDefinition
                parent = parentAttribute
                isActive = true
                weighting = 100.0
            }
        }
        return attributeList
    }

    // Turns the task response attribute into a coded-value field built from the domain values of the task's sid
    fun modifyTaskResponseAttributeDefinition(child: AttributeDefinition, childAttributeData: ChildAttributeData, newValue: String = "") {
        // Any other column is left untouched, so every child can be passed through this method.
        if (child.columnName == "task_response") {
            // If task_sid is absent, calling toString() on the null gives the text "null", which
            // is then used both as the map key and in the table name.
            val taskSid = childAttributeData.values?.get("task_sid").toString()
            // parseValueRegex holds JSON mapping each task sid to a map with "responseLabel" and
            // "defaultValue" entries, e.g.
            // {"42":{"responseLabel":"Result","defaultValue":"Done"}}.
            val taskSidResponseLabelMap = JsonUtils.getSharedObjectMapper().
                    readValue(child.parseValueRegex, HashMap::class.java) as HashMap<String,HashMap<String,String>>

            // A non-empty newValue becomes the sid's stored default. It is written into the map
            // only if that sid already has an entry, serialized back into parseValueRegex and
            // saved through AttributeDefinition.TABLE to the row whose id matches child.id.
            if (newValue.isNotEmpty()) {
                taskSidResponseLabelMap[taskSid]?.set("defaultValue",newValue)
                child.parseValueRegex = JsonUtils.getSharedObjectMapper().writeValueAsString(taskSidResponseLabelMap)
                AttributeDefinition.TABLE.updateSingleItem(false,
                        "id = ?", arrayOf(child.id.toString()), AttributeDefinition.TABLE.setItem(child));
            }

            // With no entry for the sid, labelName is null, and toString() below then sets the
            // label to the text "null".
            val labelName = taskSidResponseLabelMap[taskSid]?.get("responseLabel")
            val defaultValue = taskSidResponseLabelMap[taskSid]?.get("defaultValue")

            // For example, sid 42 gives cw_wot_task_response_42, which is also the key into
            // ConfigData.domainValues below.
            val referenceDataTable = "cw_wot_task_response_" + taskSid
            child.aliasName = labelName.toString()
            child.description = labelName.toString()
            child.referenceDataTable = referenceDataTable
            // A newValue passed in wins over the stored default; with the empty default argument,
            // the stored default applies.
            child.defaultValue = if (newValue.isEmpty()) defaultValue else newValue

            val codedDomainValues = ConfigData.domainValues["cw_wot_task_response_" + taskSid].values
            val domainValueDescriptionList = arrayListOf<String>()
            // LinkedHashMap keeps the choices in the order of the domain values, each keyed by its
            // id.
            val customFieldValueInfos = LinkedHashMap<Serializable, CustomFieldValueInfo>()
            for (codedDomainValue: DomainValue in codedDomainValues) {
                customFieldValueInfos[codedDomainValue.id] = CustomFieldValueInfo(codedDomainValue)
                domainValueDescriptionList.add(codedDomainValue.domainName)
            }
            child.customFieldValueInfos = customFieldValueInfos
            // The type is switched to a coded value only after the choices have been filled in.
            child.type = FieldType.CODED_VALUE.toString()
        }
    }

    /**
     * Indexes task rows by the text of their wo_task_id. A null customFieldData or a null value
     * yields an empty map, and a value of any other type fails the cast.
     */
    fun getTaskAttributeDataMap(customFieldData: CustomFieldData?): LinkedHashMap<String, ChildAttributeData> {
        val attributeDataMap = LinkedHashMap<String, ChildAttributeData>()
        if (customFieldData != null) {
            (customFieldData.value as ChildAttributeDataList?)?.let { attributeDataList ->
                attributeDataList.forEach {
                    val woTaskId = it.values["wo_task_id"].toString()
                    // A row with the same wo_task_id as an earlier row replaces it but keeps the
                    // earlier row's position in iteration order. A row without wo_task_id is keyed
                    // "null".
                    attributeDataMap[woTaskId] = it
                }
            }
        }
        return attributeDataMap
    }

}
