package com.welvavex.unity.cityworks.ui

import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.sql.config.CWEntity
import com.welvavex.unity.cityworks.sql.config.CWModule
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.getText

/**
 * Drives a chain of picklists: asset group, then asset type, then a work order or inspection
 * template. Subclasses decide how showPickerDialog presents each page.
 */
abstract class CityworksTemplatePicker {
    var selectedCwEntity: CWEntity? = null

    abstract fun <T> showPickerDialog(items: List<PickListItem<T>>, page: AssetTemplatePage)

    /**
     * Shows the Asset Groups > Asset Types > Work Order > Inspection Templates picklist UI flow
     * used for creating cityworks work orders and inspections tied to particular asset types.
     *
     * @param[currentClassification] The currently selected domain classification
     * @param[showCreateDomainItem] Callback method when a particular domain item creation is determined
     */
    fun showCityworksCreateActivityFlow(currentClassification: DomainItemClassification?, showCreateDomainItem: ((Long?) -> Unit)) {
        // With no attribute definition the column name is empty, so the template kind follows the
        // classification alone.
        showCityworksCreateActivityFlow(currentClassification, null, showCreateDomainItem)
    }

    /**
     * Shows the Asset Groups > Asset Types > Work Order > Inspection Templates picklist UI flow
     * used for creating cityworks work orders and inspections tied to particular asset types.
     *
     * @param[currentClassification] The currently selected domain classification
     * @param[attributeDefinition] The attributeDefinition of the "Attach Inspection to Workorder"
     * or "Attach Workorder to Inspection"
     * @param[showCreateDomainItem] Callback method when a particular domain item creation is determined
     */
    fun showCityworksCreateActivityFlow(
        currentClassification: DomainItemClassification?,
        attributeDefinition: AttributeDefinition?,
        showCreateDomainItem: ((Long?) -> Unit)
    ) {
        // The callbacks are built innermost first, because each step's handler is passed into the
        // dialog of the step before it. A null value is the title row, so picking it does nothing.
        val onWorkOrderTypeSelected = { it: PickListItem<WorkOrderTypeData?> ->
            it.value?.let { workOrderTypeData ->
                CommonUtil.selectedEntityType = selectedCwEntity?.code ?: ""
                showCreateDomainItem.invoke(workOrderTypeData.id)
            }
            Unit
        }

        // The entity is stored before the next dialog opens so the work order handler can read it.
        val onAssetTypeSelected = { it: PickListItem<CWEntity?> ->
            it.value?.let { entity ->
                selectedCwEntity = entity
                showActivityTypeDialog(entity, currentClassification, attributeDefinition, onWorkOrderTypeSelected)
            }
            Unit
        }
        val onAssetGroupSelected = { it: PickListItem<CWModule?> ->
            it.value?.let { module ->
                showAssetTypeDialog(module, onAssetTypeSelected)
            }
            Unit
        }
        // Only the first dialog is shown here. Each later dialog opens from the previous
        // selection.
        showAssetGroupDialog(onAssetGroupSelected)
    }

    /**
     * Shows a picklist for choosing Asset group
     *
     * @param[onItemSelected] Callback method when a particular asset group is selected
     */
    private fun showAssetGroupDialog(onItemSelected: ((PickListItem<CWModule?>) -> Unit)) {
        // The first item is a header with a null value and no callback, so selecting it never
        // advances the flow.
        val items: MutableList<PickListItem<CWModule?>> = mutableListOf()
        //Add default "Select Asset Group" item
        items.add(PickListItem(null, getText(R.string.select_asset_group), true))

        val modules = ConfigData.queryCityworksAssetGroups()
        // With no asset groups, the picker shows only the header.
        modules?.let {
            // map is used only for the side effect of adding to items.
            it.map { cwModule: CWModule ->
                return@map items.add(
                    PickListItem(
                        cwModule,
                        (cwModule.cwModuleName ?: ""),
                        showDrillDownArrow = true,
                        itemSelected = onItemSelected
                    )
                )
            }
        }

        showPickerDialog(items, AssetTemplatePage.ASSET_GROUP)
    }

    /**
     * Shows a picklist for choosing Asset type
     *
     * @param[onAssetTypeSelected] Callback method when a particular asset type is selected
     */
    private fun showAssetTypeDialog(cwModule: CWModule, onAssetTypeSelected: ((PickListItem<CWEntity?>) -> Unit)) {
        val items = constructAssetTypePickLisItems(cwModule, onAssetTypeSelected)
        showPickerDialog(items, AssetTemplatePage.ASSET_TYPE)
    }

    fun constructAssetTypePickLisItems(
        cwModule: CWModule,
        onAssetTypeSelected: ((PickListItem<CWEntity?>) -> Unit)
    ): MutableList<PickListItem<CWEntity?>> {
        val items: MutableList<PickListItem<CWEntity?>> = mutableListOf()
        //Add default "Select Asset Type" item
        items.add(PickListItem(null, getText(R.string.select_asset_type), true))
        // If the module has no code, the list holds only the header row.
        cwModule.cwModule?.let {
            val entities = ConfigData.findAssetGroupEntityTypes(
                it
            )
            entities.map { entity ->
                return@map items.add(
                    PickListItem(
                        entity,
                        (entity.description ?: ""),
                        showDrillDownArrow = true,
                        itemSelected = onAssetTypeSelected
                    )
                )
            }
        }

        return items
    }
    /**
     * Shows a picklist for choosing Activity type
     *
     * @param[currentClassification] The currently selected domain classification
     * @param[attributeDefinition] The attributeDefinition of the "Attach Inspection to Workorder"
     * or "Attach Workorder to Inspection"
     * @param[onWorkOrderTypeSelected] Callback method when a particular template is selected
     */
    private fun showActivityTypeDialog(
        cwEntity: CWEntity,
        currentClassification: DomainItemClassification?,
        attributeDefinition: AttributeDefinition?,
        onWorkOrderTypeSelected: ((PickListItem<WorkOrderTypeData?>) -> Unit)
    ) {
        val items = constructWorkOrderTypePickListItems(cwEntity, currentClassification, attributeDefinition, onWorkOrderTypeSelected)
        // The list is empty only when no templates were found or no classification was given.
        // Otherwise the header row is always present.
        if (items.isNotEmpty()) {
            showPickerDialog(items, AssetTemplatePage.TEMPLATE)
        } else {
            //If there is no template associated with the selected EntityType, show an Alert
            BaseUiUtils.getInstance().show(
                DialogArgs<Any>(
                    R.string.app_does_not_allow_new_domain_items_title,
                    //Use current domain classification to pick the message
                    if (currentClassification?.isCityworksInspectionClassification() == true) {
                        R.string.no_inspection_templates_available
                    } else {
                        R.string.no_workorder_templates_available
                    }
                )
            )
        }
    }

    /**
     * Creates a list of picklist items for Workorder type selection
     *
     * @param[currentClassification] The currently selected domain classification
     * @param[attributeDefinition] The attributeDefinition of the "Attach Inspection to Workorder"
     * or "Attach Workorder to Inspection"
     * @param[onWorkOrderTypeSelected] Callback method when a particular template is selected
     */
    fun constructWorkOrderTypePickListItems(
        cwEntity: CWEntity,
        currentClassification: DomainItemClassification?,
        attributeDefinition: AttributeDefinition?,
        onWorkOrderTypeSelected: ((PickListItem<WorkOrderTypeData?>) -> Unit)
    ): MutableList<PickListItem<WorkOrderTypeData?>> {
        // An absent definition gives an empty column name, which always selects the default branch
        // below.
        val columnName = attributeDefinition?.columnName ?: ""
        var title = ""
        if (currentClassification != null) {
            // If no classification branch matches, this stays empty and the method returns an
            // empty list.
            var activityTemplates: MutableList<WorkOrderTypeData> = mutableListOf()
            //Show workOrderTypeTemplates
            when {
                //Use current domain classification to find out if the user is selecting a workorder template or inspection template
                currentClassification.isCityworksInspectionClassification() -> {
                    // For an inspection, templates default to inspections. Only the
                    // "cw_workorders" column switches to work order templates.
                    if (columnName ==
                        "cw_workorders"
                    ) {
                        title = getText(R.string.select_workorder_template)
                        activityTemplates = ConfigData.findEntityTypeWorkOrderTemplates(cwEntity.code)
                    } else {
                        title = getText(R.string.select_inspection_template)
                        activityTemplates = ConfigData.findEntityTypeInspectionTemplates(cwEntity.code)
                    }
                }

                // Work orders and service requests default to work order templates. Only
                // "cw_inspections" switches to inspection templates.
                currentClassification.isCityworksWorkOrderClassification() -> {
                    if (columnName ==
                        "cw_inspections"
                    ) {
                        title = getText(R.string.select_inspection_template)
                        activityTemplates = ConfigData.findEntityTypeInspectionTemplates(cwEntity.code)
                    } else {
                        title = getText(R.string.select_workorder_template)
                        activityTemplates = ConfigData.findEntityTypeWorkOrderTemplates(cwEntity.code)
                    }
                }

                currentClassification.isCityworksServiceRequestClassification() -> {
                    if (columnName ==
                        "cw_inspections"
                    ) {
                        title = getText(R.string.select_inspection_template)
                        activityTemplates = ConfigData.findEntityTypeInspectionTemplates(cwEntity.code)
                    } else {
                        title = getText(R.string.select_workorder_template)
                        activityTemplates = ConfigData.findEntityTypeWorkOrderTemplates(cwEntity.code)
                    }
                }
            }

            val items: MutableList<PickListItem<WorkOrderTypeData?>> = mutableListOf()
            //Add default title item
            items.add(PickListItem(null, title, true))

            // This is checked after the header is built, so a header-only picker is never returned
            // and the caller shows an alert instead.
            if (activityTemplates.isEmpty()) {
                //No templates available, return an empty list
                return mutableListOf()
            }
            activityTemplates.map { template ->
                return@map items.add(
                    PickListItem(
                        template,
                        (template.description ?: ""),
                        itemSelected = onWorkOrderTypeSelected
                    )
                )
            }

            return items
        }

        // A null classification yields an empty list. The caller then alerts with the work order
        // message, because its inspection check is not true.
        return mutableListOf()
    }
}
