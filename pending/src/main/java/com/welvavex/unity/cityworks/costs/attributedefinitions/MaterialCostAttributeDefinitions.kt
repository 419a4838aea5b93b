package com.welvavex.unity.cityworks.costs.attributedefinitions

import com.welvavex.unity.R
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Builds the fixed set of attribute definitions for a material cost child form, tied to the given
 * form definition and parent attribute.
 */
object MaterialCostAttributeDefinitions {
    fun getAttributeDefinitions(
        formDefinition: Long,
        parentAttribute: AttributeDefinition,
        typeSource: BaseDomainItem.CityworksDomainItemSource
    ): List<AttributeDefinition> {

        // Hidden id column defaulting to "0".
        val materialCostId = AttributeDefinition().apply {
            // Each definition takes a fresh id from the shared sequence, so one call consumes
            // eight values.
            id = Sequence.getNextVal()
            description = getText(R.string.material_cost_id)
            aliasName = getText(R.string.material_cost_id)
            columnName = "material_cost_id"
            type = FieldType.FieldTypeInteger.name
            length = 10
            defaultValue = "0"
            mandatory = false
            visibility = false
        }

        val materialCrew = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_crew)
            aliasName = getText(R.string.material_crew)
            columnName = "material_crew"
            type = FieldType.FieldTypeInteger.name
            referenceDataTable = "cw_material_crew"
            length = 10
            mandatory = true
            visibility = true
            allowMultiSelect = false
            // The crew is shown on the form but kept out of list displays.
            config = AttributeDefinition.Config().apply {
                displayableInList = false
            }
        }

        val materialAccount = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_account)
            aliasName = getText(R.string.material_account)
            columnName = "material_account"
            type = FieldType.FieldTypeString.name
            referenceDataTable = "cw_account"
            length = 10
            mandatory = false
            visibility = true
            allowMultiSelect = false
        }

        val materialMaterial = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_material)
            aliasName = getText(R.string.material_material)
            columnName = "material_material"
            allowMultiSelect = true
            type = FieldType.FieldTypeInteger.name
            referenceDataTable = "cw_material"
            length = 10
            mandatory = true
            visibility = true
            allowMultiSelect = true
        }

        val costDate = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_date)
            aliasName = getText(R.string.material_date)
            columnName = "material_date"
            type = FieldType.FieldTypeDate.name
            length = 30
            mandatory = true
            visibility = true
            defaultValue = "now"
        }

        val costUnits = AttributeDefinition().apply {
            id = -Sequence.getNextVal()
            description = getText(R.string.material_units)
            aliasName = getText(R.string.material_units)
            columnName = "material_units"
            type = FieldType.FieldTypeDouble.name
            length = 10
            mandatory = true
            visibility = true
            // Units default to 1.0 and must be filled in.
            defaultValue = "1.0"
        }

        // Hidden status field; every new cost row starts as ADDED.
        val costStatus = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_date)
            aliasName = getText(R.string.material_date)
            columnName = "cost_status"
            type = FieldType.FieldTypeString.name
            length = 30
            mandatory = true
            visibility = false
            defaultValue = CostOperationStatus.ADDED.toString()
        }

        val asset = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.entity)
            aliasName = getText(R.string.entity)
            columnName = "material_cost_asset"
            type = FieldType.CODED_VALUE.name
            referenceDataTable = "domain_item_child_assets"
            length = 255
            mandatory = false
            // The asset picker is shown only when the source is a Cityworks work order; for other
            // sources the field is still created but hidden.
            visibility = BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER == typeSource
            allowMultiSelect = false
        }

        // This list order, not declaration order, sets the display order: units comes before
        // account and date, so reordering entries changes the form layout.
        val attributeList = listOf<AttributeDefinition>(
            materialCostId,
            materialCrew,
            materialMaterial,
            costUnits,
            materialAccount,
            costDate,
            costStatus,
            asset
        )

        // sortOrder is the list index, 0 through 7 (e.g. materialMaterial gets 2, asset gets 7).
        // All entries share the same form, parent and version 1, and are active and editable.
        attributeList.forEachIndexed { index, attribute ->
            attribute.sortOrder = index
            attribute.formDefinitionId = formDefinition
            attribute.parent = parentAttribute
            attribute.version = 1L
            attribute.active = true
            attribute.editable = true
            attribute.editableInEditMode = true
            attribute.weighting = 100.0
        }
        return attributeList
    }
}
