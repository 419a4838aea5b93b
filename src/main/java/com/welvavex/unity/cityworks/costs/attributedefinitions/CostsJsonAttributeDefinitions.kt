/*
 * Builds the form attribute definitions for cost entries: material, labor and, optionally,
 * equipment. Each is a JSON-typed, editable, optional field flagged as a costs parent attribute.
 * Its config shows add and delete buttons but no edit button or detail screen, and it lists the
 * keys shown in each entry's summary. Labels come from string resources, and every definition is
 * tied to the form definition and display group the caller passes.
 */
package com.welvavex.unity.cityworks.costs.attributedefinitions

import com.welvavex.unity.R
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

object CostsJsonAttributeDefinitions {

    /**
     * Returns a one-element list holding the material definition; unlike the labor and equipment
     * definitions, its sort order comes from the caller.
     */
    fun getMaterialAttributeDefinition(
        formDefinitionId: Long,
        displayGroupId: Long,
        sortOrder: Int
    ): List<AttributeDefinition> {
        val material = AttributeDefinition().apply {
            // A new id is requested and a new object built on every call, so calling this twice
            // yields two separate definitions.
            id = Sequence.getNextVal()
            description = getText(R.string.material)
            aliasName = getText(R.string.material)
            columnName = "cw_material_json"
            type = FieldType.FieldTypeJson.name
            length = 10
            isActive = true
            isVisibility = true
            this.sortOrder = sortOrder
            version = 1
            isMandatory = false
            isEditable = true
            isEditableInEditMode = true
            weighting = 100.0
            this.formDefinitionId = formDefinitionId
            attributeDisplayGroup = displayGroupId
            // Only add and delete are enabled here; with the edit button and detail screen off,
            // existing entries are seen through the summary fields listed below.
            setConfig(AttributeDefinition.Config().apply {
                setCityworksCostsParentAttribute(true)
                isAddButtonVisible = true
                isDeleteButtonVisible = true
                isEditButtonVisible = false
                isCanViewDetailScreen = false
                // Each summary key carries the material_ prefix, matching this attribute's child
                // fields.
                summaryDisplayFields = listOf(
                    "material_material", "material_date", "material_units", "material_account", "material_cost_asset"
                )

            })
        }

        return listOf(material)
    }

    /**
     * The labor definition is always built; the equipment one is built only when
     * addEquipmentAttributes is true, which is the default.
     */
    fun getELAttributeDefinitions(
        formDefinitionId: Long, displayGroupId: Long,
        addEquipmentAttributes: Boolean = true
    ): List<AttributeDefinition> {
        val attributeDefinitions = mutableListOf<AttributeDefinition>()
        val labor = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.labor)
            aliasName = getText(R.string.labor)
            columnName = "cw_labor_json"
            type = FieldType.FieldTypeJson.name
            length = 10
            isActive = true
            isVisibility = true
            // Sort order is fixed at 0 here and 1 for equipment, so labor sorts ahead of equipment
            // whatever the caller does.
            sortOrder = 0
            version = 1
            isMandatory = false
            isEditable = true
            isEditableInEditMode = true
            weighting = 100.0
            this.formDefinitionId = formDefinitionId
            attributeDisplayGroup = displayGroupId
            setConfig(AttributeDefinition.Config().apply {
                setCityworksCostsParentAttribute(true)
                isAddButtonVisible = true
                isDeleteButtonVisible = true
                isEditButtonVisible = false
                isCanViewDetailScreen = false
                summaryDisplayFields = listOf(
                    "labor_employee",
                    "labor_start_date",
                    "labor_finish_date",
                    "labor_hours",
                    "labor_account",
                    "labor_description",
                    "labor_cost_asset"
                )
            })
            // The definition is added to the list inside apply, after its config is set, so list
            // order follows build order: labor first, then equipment.
            attributeDefinitions.add(this)
        }

        // When false, the result holds only the labor definition, e.g. a list of size 1 instead of
        // 2.
        if (addEquipmentAttributes) {
            val equipment = AttributeDefinition().apply {
                id = Sequence.getNextVal()
                description = getText(R.string.equipment)
                aliasName = getText(R.string.equipment)
                columnName = "cw_equipment_json"
                type = FieldType.FieldTypeJson.name
                length = 10
                isActive = true
                isVisibility = true
                sortOrder = 1
                version = 1
                isMandatory = false
                isEditable = true
                isEditableInEditMode = true
                weighting = 100.0
                this.formDefinitionId = formDefinitionId
                attributeDisplayGroup = displayGroupId
                setConfig(AttributeDefinition.Config().apply {
                    setCityworksCostsParentAttribute(true)
                    isAddButtonVisible = true
                    isDeleteButtonVisible = true
                    isEditButtonVisible = false
                    isCanViewDetailScreen = false
                    // These keys use the equipment_ prefix and, unlike labor, include a units
                    // field.
                    summaryDisplayFields = listOf(
                        "equipment_equipment",
                        "equipment_start_date",
                        "equipment_finish_date",
                        "equipment_hours",
                        "equipment_units",
                        "equipment_account",
                        "equipment_cost_asset"
                    )
                })
                attributeDefinitions.add(this)
            }
        }

        // The mutable list is returned as a read-only List type.
        return attributeDefinitions
    }
}
