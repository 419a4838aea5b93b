/*
 * Builds the field definitions for a material cost sub-form as a list of eight AttributeDefinition
 * objects. getAttributeDefinitions first sets up each field on its own, with an id from Sequence,
 * a label, a column name, a type and any default. It then puts the fields in display order and, in
 * one pass, gives every field the same form id, parent, version, flags and weighting. Only the
 * asset field depends on the passed source, and only for its visibility. Nothing is kept between
 * calls, so each call returns new objects with new ids.
 */
package com.welvavex.unity.cityworks.costs.attributedefinitions

import com.welvavex.unity.R
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

object MaterialCostAttributeDefinitions {
    fun getAttributeDefinitions(
        formDefinition: Long,
        parentAttribute: AttributeDefinition,
        typeSource: BaseDomainItem.CityworksDomainItemSource
    ): List<AttributeDefinition> {

        // Hidden, optional integer key with a default of "0", so a new row has a value before any
        // real id exists.
        val materialCostId = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_cost_id)
            aliasName = getText(R.string.material_cost_id)
            columnName = "material_cost_id"
            type = FieldType.FieldTypeInteger.name
            length = 10
            defaultValue = "0"
            isMandatory = false
            isVisibility = false
        }

        // Single choice from the cw_material_crew reference table, required; the Config keeps it
        // out of list displays while it stays visible in the form.
        val materialCrew = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_crew)
            aliasName = getText(R.string.material_crew)
            columnName = "material_crew"
            type = FieldType.FieldTypeInteger.name
            referenceDataTable = "cw_material_crew"
            length = 10
            isMandatory = true
            isVisibility = true
            isAllowMultiSelect = false
            setConfig(AttributeDefinition.Config().apply {
                isDisplayableInList = false
            })
        }

        val materialAccount = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_account)
            aliasName = getText(R.string.material_account)
            columnName = "material_account"
            type = FieldType.FieldTypeString.name
            referenceDataTable = "cw_account"
            length = 10
            isMandatory = false
            isVisibility = true
            isAllowMultiSelect = false
        }

        // Required material picked from cw_material, with multiple selections allowed.
        val materialMaterial = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_material)
            aliasName = getText(R.string.material_material)
            columnName = "material_material"
            isAllowMultiSelect = true
            type = FieldType.FieldTypeInteger.name
            referenceDataTable = "cw_material"
            length = 10
            isMandatory = true
            isVisibility = true
            isAllowMultiSelect = true
        }

        // The default is the literal string "now", not a fixed date, in a date-typed field.
        val costDate = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_date)
            aliasName = getText(R.string.material_date)
            columnName = "material_date"
            type = FieldType.FieldTypeDate.name
            length = 30
            isMandatory = true
            isVisibility = true
            defaultValue = "now"
        }

        // The default is kept as the string "1.0" although the field type is double.
        val costUnits = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_units)
            aliasName = getText(R.string.material_units)
            columnName = "material_units"
            type = FieldType.FieldTypeDouble.name
            length = 10
            isMandatory = true
            isVisibility = true
            defaultValue = "1.0"
        }

        // Hidden and required, with a default of CostOperationStatus.ADDED, so each new cost row
        // starts with the added status.
        val costStatus = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.material_date)
            aliasName = getText(R.string.material_date)
            columnName = "cost_status"
            type = FieldType.FieldTypeString.name
            length = 30
            isMandatory = true
            isVisibility = false
            defaultValue = CostOperationStatus.ADDED.toString()
        }

        // Visible only when typeSource is CITYWORKS_WORKORDER; for any other source the field
        // stays in the list but is hidden.
        val asset = AttributeDefinition().apply {
            id = Sequence.getNextVal()
            description = getText(R.string.entity)
            aliasName = getText(R.string.entity)
            columnName = "material_cost_asset"
            type = FieldType.CODED_VALUE.name
            referenceDataTable = "domain_item_child_assets"
            length = 255
            isMandatory = false
            isVisibility = BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER == typeSource
            isAllowMultiSelect = false
        }

        // This order, not the order of the declarations above, sets sortOrder: materialCostId gets
        // 0, materialMaterial 2, costUnits 3, materialAccount 4 and asset 7.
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

        // Shared values are set after each field is built, so they replace any value a field block
        // set for sortOrder, version, editability or weighting.
        attributeList.forEachIndexed { index, attribute ->
            attribute.sortOrder = index
            attribute.formDefinitionId = formDefinition
            attribute.parent = parentAttribute
            attribute.version = 1L
            attribute.isActive = true
            attribute.isEditable = true
            attribute.isEditableInEditMode = true
            attribute.weighting = 100.0
        }
        return attributeList
    }
}
