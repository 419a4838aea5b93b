/*
 * Builds the field definitions of an equipment cost form as ten AttributeDefinition objects, each
 * given a fresh id from Sequence.getNextVal(). Each definition is first filled with its own column
 * name, type, labels, reference table and defaults. A shared loop then stamps the same form id,
 * parent, version and edit flags onto all of them, and sets sortOrder from each one's position in
 * the returned list. Whether the asset field is shown depends on the caller's domain item source.
 */
package com.welvavex.unity.cityworks.costs.attributedefinitions

import com.welvavex.unity.R
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

object EquipmentCostAttributeDefinitions {

    /**
     * Each call creates new objects and draws ten values from Sequence.getNextVal(). The values
     * are drawn in declaration order, so the ids do not follow the list order used for sortOrder.
     */
    fun getAttributeDefinitions(
            formDefinitionId: Long,
            parentAttribute: AttributeDefinition,
            typeSource: BaseDomainItem.CityworksDomainItemSource
    ): List<AttributeDefinition> {

        // A hidden, optional integer column that defaults to "0", so the form can store it without
        // the user seeing it.
        val equipmentCostId = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_cost_id)
            aliasName = getText(R.string.equipment_cost_id)
            columnName = "equipment_cost_id"
            type = FieldType.FieldTypeInteger.name
            length = 10
            defaultValue = "0"
            isMandatory = false
            isVisibility = false
        }

        // Single-select lookup into cw_equipment_crew; its Config keeps it out of list displays
        // while it stays visible and mandatory on the form.
        val equipmentCrew = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_crew)
            aliasName = getText(R.string.equipment_crew)
            columnName = "equipment_crew"
            type = FieldType.FieldTypeInteger.name
            referenceDataTable = "cw_equipment_crew"
            length = 10
            isMandatory = true
            isVisibility = true
            setAllowMultiSelect(false)
            setConfig(AttributeDefinition.Config().apply {
                isDisplayableInList = false
            })
        }

        // Multi-select lookup into cw_equipment, so one cost row can name several pieces of
        // equipment.
        val equipmentEquipment = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_equipment)
            aliasName = getText(R.string.equipment_equipment)
            columnName = "equipment_equipment"
            setAllowMultiSelect(true)
            type = FieldType.FieldTypeInteger.name
            referenceDataTable = "cw_equipment"
            length = 10
            isMandatory = true
            isVisibility = true
            setAllowMultiSelect(true)
        }

        // Hours and units are mandatory doubles that both start at "1.0" rather than empty.
        val equipmentHours = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_hours)
            aliasName = getText(R.string.equipment_hours)
            columnName = "equipment_hours"
            type = FieldType.FieldTypeDouble.name
            length = 10
            isMandatory = true
            isVisibility = true
            defaultValue = "1.0"
        }

        val equipmentUnits = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_units)
            aliasName = getText(R.string.equipment_units)
            columnName = "equipment_units"
            type = FieldType.FieldTypeDouble.name
            length = 10
            isMandatory = true
            isVisibility = true
            defaultValue = "1.0"
        }

        // Optional single-select string lookup into cw_account, unlike the mandatory crew and
        // equipment lookups.
        val equipmentAccount = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_account)
            aliasName = getText(R.string.equipment_account)
            columnName = "equipment_account"
            type = FieldType.FieldTypeString.name
            referenceDataTable = "cw_account"
            length = 10
            isMandatory = false
            isVisibility = true
            setAllowMultiSelect(false)
        }

        // Both date fields default to "now" and are mandatory.
        val equipmentStartDate = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_start_date)
            aliasName = getText(R.string.equipment_start_date)
            columnName = "equipment_start_date"
            type = FieldType.FieldTypeDate.name
            length = 30
            isMandatory = true
            isVisibility = true
            defaultValue = "now"
        }

        val equipmentFinishDate = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.equipment_finish_date)
            aliasName = getText(R.string.equipment_finish_date)
            columnName = "equipment_finish_date"
            type = FieldType.FieldTypeDate.name
            length = 30
            isMandatory = true
            isVisibility = true
            defaultValue = "now"
            // This config names the start date's column, so the string must match the columnName
            // set for equipmentStartDate; renaming one without the other breaks the link.
            setConfig("{\"startDateColumnName\": \"equipment_start_date\"}")
        }

        // A hidden, mandatory status column that starts as CostOperationStatus.ADDED for every new
        // cost row.
        val costStatus = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = "equipment_cost_status"
            aliasName = getText(R.string.equipment_finish_date)
            columnName = "cost_status"
            type = FieldType.FieldTypeString.name
            length = 30
            isMandatory = true
            isVisibility = false
            defaultValue = CostOperationStatus.ADDED.toString()

        }
        val assets = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.entity)
            aliasName = getText(R.string.entity)
            columnName = "equipment_cost_asset"
            type = FieldType.CODED_VALUE.name
            referenceDataTable = "domain_item_child_assets"
            length = 255
            isMandatory = false
            // Visibility is fixed when the definition is built: true only for CITYWORKS_WORKORDER.
            // For any other source, the column still exists but stays hidden.
            isVisibility = typeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
            setAllowMultiSelect(true)
        }

        // The order here, not the declaration order, decides sortOrder. For example, equipmentCrew
        // gets 0, equipmentFinishDate 6, equipmentCostId 7, costStatus 8 and assets 9.
        val attributeList = listOf(equipmentCrew, equipmentEquipment,
                equipmentHours, equipmentUnits, equipmentAccount, equipmentStartDate,
                equipmentFinishDate, equipmentCostId, costStatus, assets)


        // The loop writes the fields that every definition shares, and it overwrites any of them
        // set above. All definitions receive the same parentAttribute instance.
        attributeList.forEachIndexed { index, attributeDefinition ->

            attributeDefinition.apply {
                sortOrder = index
                // The this. qualifier selects the property. The bare name on the right is the
                // method parameter, which shadows the property inside apply.
                this.formDefinitionId = formDefinitionId
                parent = parentAttribute
                version = 1
                isActive = true
                isEditable = true
                isEditableInEditMode = true
                weighting = 100.0
            }
        }

        return attributeList

    }
}
