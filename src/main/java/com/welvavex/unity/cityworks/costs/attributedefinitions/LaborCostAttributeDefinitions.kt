/*
 * Creates eleven new labor cost field definitions, fills in each field's own settings, and gathers
 * them in a list whose order sets their display order. A final loop gives every field the same
 * form id, parent tab, version and edit flags. Only the asset field depends on typeSource. Nothing
 * is cached, so each call draws eleven fresh values from the shared sequence.
 */
package com.welvavex.unity.cityworks.costs.attributedefinitions

import com.welvavex.unity.R
import com.welvavex.unity.cityworks.costs.CostOperationStatus
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText

/**
 * Builds the fixed set of labor cost fields for a Cityworks cost form tab. Each call creates new
 * AttributeDefinition objects, and each one takes its id from Sequence.getNextVal().
 */
object LaborCostAttributeDefinitions {
    /**
     * Function to return all the attribute required for labor cost in Cityworks
     * @param formDefinitionId - form definition id
     * @param parentAttribute - parent tab attribute
     * @param typeSource - source of the domain item; the asset attribute is only visible for work orders
     */
    fun getAttributeDefinitions(
        formDefinitionId: Long,
        parentAttribute: AttributeDefinition,
        typeSource: BaseDomainItem.CityworksDomainItemSource
    ): List<AttributeDefinition> {
        //ID
        val laborCostId = AttributeDefinition()
        // Ids are drawn in the order the blocks run, not in list order. So laborCostId gets the
        // lowest id of the eleven but ends up with sortOrder 9.
        laborCostId.id = Sequence.getNextVal()
        laborCostId.description = getText(R.string.labor_cost_id)
        laborCostId.aliasName = getText(R.string.labor_cost_id)
        laborCostId.columnName = "labor_cost_id"
        laborCostId.type = FieldType.FieldTypeInteger.name
        laborCostId.length = 10
        // This hidden integer field starts at the text "0". It is listed near the end, so it sorts
        // after every visible field.
        laborCostId.defaultValue = "0"
        laborCostId.isMandatory = false
        laborCostId.isVisibility = false

        val laborCrew = AttributeDefinition()
        laborCrew.id = Sequence.getNextVal()
        laborCrew.description = getText(R.string.labor_crew)
        laborCrew.aliasName = getText(R.string.labor_crew)
        laborCrew.columnName = "labor_crew"
        laborCrew.type = FieldType.FieldTypeInteger.name
        // Points the field at the cw_labor_crew reference table instead of leaving it as free
        // input. Only one crew can be chosen, unlike employees below.
        laborCrew.referenceDataTable = "cw_labor_crew"
        laborCrew.length = 10
        laborCrew.isMandatory = true
        laborCrew.isVisibility = true
        laborCrew.isAllowMultiSelect = false
        // The Config is held in a var because it is replaced at laborRates. Each field that gets a
        // Config object receives its own instance.
        var config = AttributeDefinition.Config()
        // Keeps the crew value out of list display while the field stays visible on the form.
        config.setDisplayableInList(false)
        laborCrew.setConfig(config)
        
        val laborEmployee = AttributeDefinition()
        laborEmployee.id = Sequence.getNextVal()
        laborEmployee.description = getText(R.string.labor_employee)
        laborEmployee.aliasName = getText(R.string.labor_employee)
        laborEmployee.columnName = "labor_employee"
        laborEmployee.type = FieldType.FieldTypeInteger.name
        laborEmployee.referenceDataTable = "cw_employee"
        laborEmployee.length = 10
        laborEmployee.isMandatory = true
        laborEmployee.isVisibility = true
        // Multi-select lets one labor cost row name several employees from cw_employee.
        laborEmployee.isAllowMultiSelect = true

        val laborHours = AttributeDefinition()
        laborHours.id = Sequence.getNextVal()
        laborHours.description =  getText(R.string.labor_hours)
        laborHours.aliasName = getText(R.string.labor_hours)
        laborHours.columnName = "labor_hours"
        laborHours.type = FieldType.FieldTypeDouble.name
        laborHours.length = 10
        laborHours.isMandatory = true
        laborHours.isVisibility = true
        // The default is stored as text, like every defaultValue here. A new row starts at one
        // hour.
        laborHours.defaultValue = "1.0"

        val laborRates = AttributeDefinition()
        laborRates.id = Sequence.getNextVal()
        laborRates.description =  getText(R.string.labor_rates)
        laborRates.aliasName = getText(R.string.labor_rates)
        laborRates.columnName = "labor_rates"
        laborRates.type = FieldType.FieldTypeString.name
        laborRates.referenceDataTable = "cw_labor_rates"
        laborRates.length = 10
        laborRates.isMandatory = false
        laborRates.isVisibility = true
        laborRates.isAllowMultiSelect = true
        // The default is a JSON array holding the single entry "Regular", which matches this field
        // being multi-select.
        laborRates.defaultValue = "[\"Regular\"]"
        // A new Config is built rather than changing the one already handed to laborCrew.
        config = AttributeDefinition.Config()
        // This flag is set only on laborRates. It is the only field here with two Config options.
        config.setSingleChildAttributeValue(true)
        config.setDisplayableInList(false)
        laborRates.setConfig(config)

        val laborAccount = AttributeDefinition()
        laborAccount.id = Sequence.getNextVal()
        laborAccount.description =  getText(R.string.labor_account)
        laborAccount.aliasName = getText(R.string.labor_account)
        laborAccount.columnName = "labor_account"
        laborAccount.type = FieldType.FieldTypeString.name
        laborAccount.referenceDataTable = "cw_account"
        laborAccount.length = 10
        laborAccount.isMandatory = false
        laborAccount.isVisibility = true
        laborAccount.isAllowMultiSelect = false

        //Start_Date
        val laborStartDate = AttributeDefinition()
        laborStartDate.id = Sequence.getNextVal()
        laborStartDate.description =  getText(R.string.labor_start_date)
        laborStartDate.aliasName = getText(R.string.labor_start_date)
        laborStartDate.columnName = "labor_start_date"
        laborStartDate.type = FieldType.FieldTypeDate.name
        laborStartDate.length = 255
        laborStartDate.isMandatory = true
        laborStartDate.isVisibility = true
        // Both date fields default to "now", so a new row starts with equal start and finish
        // values.
        laborStartDate.defaultValue = "now"

        //Finish_Date
        val laborFinishDate = AttributeDefinition()
        laborFinishDate.id = Sequence.getNextVal()
        laborFinishDate.description =  getText(R.string.labor_finish_date)
        laborFinishDate.aliasName = getText(R.string.labor_finish_date)
        laborFinishDate.columnName = "labor_finish_date"
        laborFinishDate.type = FieldType.FieldTypeDate.name
        laborFinishDate.length = 30
        laborFinishDate.isMandatory = true
        laborFinishDate.isVisibility = true
        laborFinishDate.defaultValue = "now"
        // This field takes its config as a JSON string rather than a Config object. The column it
        // names must stay equal to laborStartDate's columnName, or the link points at no field.
        laborFinishDate.setConfig("{\"startDateColumnName\": \"labor_start_date\"}") //link the finish date to the start date column

        //Description
        val laborDescription = AttributeDefinition()
        laborDescription.id = Sequence.getNextVal()
        laborDescription.description =  getText(R.string.labor_description)
        laborDescription.aliasName = getText(R.string.labor_description)
        laborDescription.columnName = "labor_description"
        laborDescription.type = FieldType.FieldTypeString.name
        laborDescription.length = 255
        laborDescription.isMandatory = false
        laborDescription.isVisibility = true

        val costStatus = AttributeDefinition()
        costStatus.id = Sequence.getNextVal()
        costStatus.description = getText(R.string.labor_description)
        costStatus.aliasName = getText(R.string.labor_description)
        costStatus.columnName = "cost_status"
        costStatus.type = FieldType.FieldTypeString.name
        costStatus.length = 255
        costStatus.isMandatory = false
        costStatus.isVisibility = false
        // The status is hidden and starts as the text form of CostOperationStatus.ADDED.
        costStatus.defaultValue = CostOperationStatus.ADDED.toString()

        val assets = AttributeDefinition()
        assets.id = Sequence.getNextVal()
        assets.description = getText(R.string.entity)
        assets.aliasName = getText(R.string.entity)
        assets.columnName = "labor_cost_asset"
        assets.type = FieldType.CODED_VALUE.name
        assets.referenceDataTable = "domain_item_child_assets"
        assets.length = 255
        assets.isMandatory = false
        // For any other source the asset field is still built and returned, just hidden. It keeps
        // sortOrder 8.
        assets.isVisibility = typeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
        assets.isAllowMultiSelect = true

        //Add the attributes to the list
        val attributeList =
            listOf(laborCrew, laborEmployee, laborHours, laborRates, laborAccount, laborStartDate, laborFinishDate, laborDescription, assets, laborCostId, costStatus)

        //set the versions, formDefinitionId and other properties
        for(i in 0 until attributeList.count()) {
            // The list index becomes the sortOrder. laborCrew gets 0, assets 8, laborCostId 9 and
            // costStatus 10, so reordering the listOf call changes the display order.
            attributeList[i].sortOrder = i
            attributeList[i].formDefinitionId = formDefinitionId
            attributeList[i].parent = parentAttribute
            attributeList[i].version = 1
            attributeList[i].isActive = true
            attributeList[i].isEditable = true
            attributeList[i].isEditableInEditMode = true
            // Every field gets the same weighting, so weighting does not tell one labor field from
            // another.
            attributeList[i].weighting = 100.0
        }
        // listOf gives a read-only List, so callers cannot add to or remove from it. Its elements
        // are still the mutable definitions built above.
        return attributeList
    }
}
