/*
 * Pushes locally recorded labor, equipment and material cost changes for work orders, inspections
 * and service requests to the server through CityworksAPI. Each push method walks the modified
 * domain items, reads a JSON array string from the item's values under a per-kind key, and decodes
 * it with kotlinx.serialization. It then sends one add call per entry whose costStatus is ADDED,
 * and one batched delete call for the ids of entries marked DELETED. Private builders turn each
 * entry into a request object, choosing its class from the item's configured source and attaching
 * an asset entity. Outcomes are only logged; these methods do not change the item's values, so
 * entry statuses stay as they were.
 */
package com.welvavex.unity.cityworks.costs

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.json.CostAssetJson
import com.welvavex.cityworks.api.json.EquipmentCostJson
import com.welvavex.cityworks.api.json.LaborCostJson
import com.welvavex.cityworks.api.json.MaterialCostJson
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.cityworks.api.models.costs.inspection.EquipmentCostBase
import com.welvavex.cityworks.api.models.costs.inspection.LaborCostBase
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.db.work.BaseDomainItem.CityworksDomainItemSource
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.util.getText
import com.welvavex.util.android.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stateless holder for the push methods and their request builders; it keeps no fields, so calls
 * share no state between items or between push methods.
 */
object CostsSync {

    /**
     * For each item, labor is processed first, then equipment, then material, and within each kind
     * all adds are sent before the batched delete. Calls run one after another because each
     * suspend call is awaited inside forEach.
     */
    suspend fun workOrderCostsPush(
        cityworksAPI: CityworksAPI,
        modifiedDomainItem: List<DomainItem>
    ) {
        // Items are handled in list order. A decode exception or an exception thrown by an API
        // call propagates out of forEach, so the remaining items in the list are not pushed.
        modifiedDomainItem.forEach { domainItem ->

            // Sync Labor Costs
            domainItem.values["cw_labor_json"]?.toString()?.let { costJson ->
                if (costJson.isNotEmpty() && costJson != "[]") {
                    // The guard above uses isNotEmpty here, while the equipment and material
                    // guards use isNotBlank, so a whitespace-only labor value still reaches
                    // decodeFromString. The string must be a JSON array of LaborCostJson objects,
                    // or decoding throws.
                    val laborCostJson =
                        Json.decodeFromString(ListSerializer(LaborCostJson.serializer()), costJson)

                    // Add added labor costs
                    laborCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.ADDED.toString(),
                            ignoreCase = false
                        )
                    }.forEach { laborCostItem ->
                        val laborCostRequestParams = getLaborCostBase(laborCostItem, domainItem)
                        // getLaborCostBase picks the request class from the item's configured
                        // source, not from which push method is running. If the item is configured
                        // as an inspection or request, the entry is skipped here with no log line.
                        if (laborCostRequestParams is AddWorkOrderLaborCost) {
                            val response = cityworksAPI.addWorkOrderLaborCosts(laborCostRequestParams)
                            // A call counts as successful only when isSuccess is true and the
                            // returned list is non-empty; an empty result is logged as a failure.
                            // Either way the loop continues to the next entry, and nothing is
                            // retried.
                            if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                LogUtils.i("Wo-${domainItem.externalId} - Successfully synced labor costs with server")
                            } else {
                                LogUtils.i("Wo-${domainItem.externalId} - Failed to update labor costs")
                            }
                        }
                    }

                    // Add delete labor costs
                    var deleteCostIds = laborCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.DELETED.toString(),
                            ignoreCase = false
                        ) and
                                (costJsonItem.costId != null && costJsonItem.costId != 0)
                    }.map { costJsonItem -> costJsonItem.costId!! }
                    // Only DELETED entries with a non-null, non-zero costId are kept. For example,
                    // entries [ADDED id null, DELETED id 12, DELETED id 0, DELETED id null] give
                    // [12], which is sent as one batched call, so a single response covers every
                    // id.
                    if (deleteCostIds.isNotEmpty()) {
                        cityworksAPI.deleteWorkOrderLaborCosts(deleteCostIds)
                            .also { response ->
                                if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                    LogUtils.i("Wo-${domainItem.externalId} - Successfully deleted labor costs with server")
                                } else {
                                    LogUtils.i("Wo-${domainItem.externalId} - Failed to delete labor costs")
                                }
                            }
                    }
                }
            }

            // Sync Equipment Costs
            domainItem.values["cw_equipment_json"]?.toString()?.let { costJson ->
                if (costJson.isNotBlank() && costJson != "[]") {
                    // Equipment entries use the same add-then-delete pattern as labor, decoded
                    // from the item's equipment JSON array.
                    val equipmentCostJson =
                        Json.decodeFromString(
                            ListSerializer(EquipmentCostJson.serializer()),
                            costJson
                        )

                    // Add added equipment costs
                    equipmentCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.ADDED.toString(),
                            ignoreCase = false
                        )
                    }.forEach { equipmentCost ->
                        val equipmentCostRequestParams = getEquipmentCostBase(equipmentCost, domainItem)
                        // getEquipmentCostBase returns AddWorkOrderEquipmentCost for every source
                        // except inspection, so only inspection-configured items skip this call.
                        // Service-request items therefore still send a work-order equipment
                        // request from here.
                        if (equipmentCostRequestParams is AddWorkOrderEquipmentCost) {
                            val response = cityworksAPI.addWorkOrderEquipmentCosts(equipmentCostRequestParams)
                            if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                LogUtils.i("Wo-${domainItem.externalId} - Successfully synced equipment costs with server")
                            } else {
                                LogUtils.i("Wo-${domainItem.externalId} - Failed to update equipment costs")
                            }
                        }
                    }

                    // Add delete equipment costs
                    val deleteEquipmentCostIds = equipmentCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.DELETED.toString(),
                            ignoreCase = false
                        )
                    }.mapNotNull { costJsonItem -> costJsonItem.costId }

                    // Unlike the labor delete, this list drops only null ids, so a DELETED entry
                    // with costId 0 is included. For example, [DELETED 5, DELETED 0, DELETED null]
                    // sends [5, 0].
                    if (deleteEquipmentCostIds.isNotEmpty()) {
                        cityworksAPI.deleteWorkOrderEquipmentCosts(deleteEquipmentCostIds)
                            .also { response ->
                                if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                    LogUtils.i("Wo-${domainItem.externalId} - Successfully deleted equipment costs with server")
                                } else {
                                    LogUtils.i("Wo-${domainItem.externalId} - Failed to delete equipment costs")
                                }
                            }
                    }
                }
            }

            // Sync Material Costs
            domainItem.values["cw_material_json"]?.toString()?.let { costJson ->
                if (costJson.isNotBlank() && costJson != "[]") {
                    // Material costs exist only in the work-order push; the inspection and
                    // service-request pushes never read the material key.
                    val materialCostJson =
                        Json.decodeFromString(
                            ListSerializer(MaterialCostJson.serializer()),
                            costJson
                        )

                    // Add Material Costs
                    materialCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.ADDED.toString(),
                            ignoreCase = false
                        )
                    }.forEach { materialCostJsonItem ->
                        val materialCost = this.getMaterialCostBase(domainItem, materialCostJsonItem)
                        // No type check is needed because getMaterialCostBase always builds a
                        // work-order material request, whatever source the item is configured
                        // with.
                        cityworksAPI.addWorkOrderMaterialCosts(materialCost).also { response ->
                            if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                LogUtils.i("Wo-${domainItem.externalId} - Successfully synced Material costs with server")
                            } else {
                                LogUtils.i("Wo-${domainItem.externalId} - Failed to update Material costs")
                            }
                        }
                    }

                    // delete Material costs
                    val deleteMaterialCostIds = materialCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.DELETED.toString(),
                            ignoreCase = false
                        )
                    }.mapNotNull { costJsonItem -> costJsonItem.costId }

                    // As with equipment, only null ids are dropped, so an id of 0 would be sent in
                    // the batch.
                    if (deleteMaterialCostIds.isNotEmpty()) {
                        cityworksAPI.deleteWorkOrderMaterialCosts(deleteMaterialCostIds)
                            .also { response ->
                                if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                    LogUtils.i("Wo-${domainItem.externalId} - Successfully deleted Material costs with server")
                                } else {
                                    LogUtils.i("Wo-${domainItem.externalId} - Failed to delete Material costs")
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the work-order push for labor and equipment only. Log lines are prefixed with Insp-
     * instead of Wo-, and the inspection-specific add and delete endpoints are called.
     */
    suspend fun inspectionCostsPush(
        cityworksAPI: CityworksAPI,
        modifiedDomainItem: List<DomainItem>
    ) {
        // Items are processed sequentially. A failure to decode any item's JSON stops the rest of
        // the list.
        modifiedDomainItem.forEach { domainItem ->

            // Sync Labor Costs
            domainItem.values["cw_labor_json"]?.toString()?.let { costJson ->
                if (costJson.isNotEmpty() && costJson != "[]") {
                    // Same isNotEmpty guard as the work-order labor branch, so whitespace-only
                    // text is still decoded.
                    val laborCostJson =
                        Json.decodeFromString(ListSerializer(LaborCostJson.serializer()), costJson)

                    // Add added labor costs
                    laborCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.ADDED.toString(),
                            ignoreCase = false
                        )
                    }.forEach { laborCostItem ->
                        val laborCostRequestParams = getLaborCostBase(laborCostItem, domainItem)
                        // Entries are sent only when the item's configured source is inspection.
                        // Items with any other source build a different request class and are
                        // skipped silently.
                        if (laborCostRequestParams is AddInspectionLaborCost) {
                            val response = cityworksAPI.addInspectionLaborCosts(laborCostRequestParams)
                            if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                LogUtils.i("Insp-${domainItem.externalId} - Successfully synced labor costs with server")
                            } else {
                                LogUtils.i("Insp-${domainItem.externalId} - Failed to update labor costs")
                            }
                        }
                    }

                    // Add delete labor costs
                    var deleteCostIds = laborCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.DELETED.toString(),
                            ignoreCase = false
                        ) and
                                (costJsonItem.costId != null && costJsonItem.costId != 0)
                    }.map { costJsonItem -> costJsonItem.costId!! }
                    // Same non-null, non-zero id filter as the work-order labor delete; for
                    // example, [DELETED 7, DELETED 0] sends [7].
                    if (deleteCostIds.isNotEmpty()) {
                        cityworksAPI.deleteInspectionLaborCosts(deleteCostIds)
                            .also { response ->
                                if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                    LogUtils.i("Insp-${domainItem.externalId} - Successfully deleted labor costs with server")
                                } else {
                                    LogUtils.i("Insp-${domainItem.externalId} - Failed to delete labor costs")
                                }
                            }
                    }
                }
            }

            // Sync Equipment Costs
            domainItem.values["cw_equipment_json"]?.toString()?.let { costJson ->
                if (costJson.isBlank() || costJson == "[]") {
                } else {
                    // The empty branch above skips blank or "[]" values, which is the same
                    // condition the work-order equipment branch uses, written inverted.
                    val equipmentCostJson =
                        Json.decodeFromString(
                            ListSerializer(EquipmentCostJson.serializer()),
                            costJson
                        )

                    // Add added equipment costs
                    equipmentCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.ADDED.toString(),
                            ignoreCase = false
                        )
                    }.forEach { equipmentCost ->
                        val equipmentCostRequestParams = getEquipmentCostBase(equipmentCost, domainItem)
                        // Only inspection-configured items produce AddInspectionEquipmentCost. All
                        // others get a work-order request from the builder and are skipped here.
                        if (equipmentCostRequestParams is AddInspectionEquipmentCost) {
                            val response = cityworksAPI.addInspectionEquipmentCosts(equipmentCostRequestParams)
                            if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                LogUtils.i("Insp-${domainItem.externalId} - Successfully synced equipment costs with server")
                            } else {
                                LogUtils.i("Insp-${domainItem.externalId} - Failed to update equipment costs")
                            }
                        }
                    }

                    // Add delete equipment costs
                    val deleteEquipmentCostIds = equipmentCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.DELETED.toString(),
                            ignoreCase = false
                        )
                    }.mapNotNull { costJsonItem -> costJsonItem.costId }

                    // Here only null ids are dropped, so a costId of 0 is sent, unlike the labor
                    // delete above.
                    if (deleteEquipmentCostIds.isNotEmpty()) {
                        cityworksAPI.deleteInspectionEquipmentCosts(deleteEquipmentCostIds)
                            .also { response ->
                                if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                    LogUtils.i("Insp-${domainItem.externalId} - Successfully deleted equipment costs with server")
                                } else {
                                    LogUtils.i("Insp-${domainItem.externalId} - Failed to delete equipment costs")
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Handles labor only; equipment and material values on a service-request item are not read by
     * this method.
     */
    suspend fun serviceRequestCostsPush(
        cityworksAPI: CityworksAPI,
        modifiedDomainItem: List<DomainItem>
    ) {
        modifiedDomainItem.forEach { domainItem ->

            // Sync Labor Costs
            domainItem.values["cw_labor_json"]?.toString()?.let { costJson ->
                if (costJson.isNotEmpty() && costJson != "[]") {
                    // Decoding follows the same rules as the other labor branches; malformed JSON
                    // throws and ends the whole push.
                    val laborCostJson =
                        Json.decodeFromString(ListSerializer(LaborCostJson.serializer()), costJson)

                    // Add added labor costs
                    laborCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.ADDED.toString(),
                            ignoreCase = false
                        )
                    }.forEach { laborCostItem ->
                        val laborCostRequestParams = getLaborCostBase(laborCostItem, domainItem)
                        // AddRequestLaborCost is the builder's fallback for any source other than
                        // inspection or work order. Items that resolve to those two sources are
                        // therefore skipped here.
                        if (laborCostRequestParams is AddRequestLaborCost) {
                            val response =
                                cityworksAPI.addRequestLaborCosts(laborCostRequestParams)
                            if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                LogUtils.i("Service Request - ${domainItem.externalId} - Successfully synced labor costs with server")
                            } else {
                                LogUtils.i("Service Request - ${domainItem.externalId} - Failed to update labor costs")
                            }
                        }
                    }

                    // Add delete labor costs
                    val deleteCostIds = laborCostJson.filter { costJsonItem ->
                        costJsonItem.costStatus.equals(
                            CostOperationStatus.DELETED.toString(),
                            ignoreCase = false
                        ) and
                                (costJsonItem.costId != null && costJsonItem.costId != 0)
                    }.map { costJsonItem -> costJsonItem.costId!! }
                    // Same non-null, non-zero id filter as the other labor deletes, sent as one
                    // batch to the request endpoint.
                    if (deleteCostIds.isNotEmpty()) {
                        cityworksAPI.deleteRequestLaborCosts(deleteCostIds)
                            .also { response ->
                                if (response.isSuccess && response.value != null && response.value?.isNotEmpty() == true) {
                                    LogUtils.i("Service Request - ${domainItem.externalId} - Successfully deleted labor costs with server")
                                } else {
                                    LogUtils.i("Service Request - ${domainItem.externalId} - Failed to delete labor costs")
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Builds the labor request for one entry. The parent id, the copied cost fields, the asset
     * entity and one rate flag are set on the LaborCostBase subtype chosen by the item's source.
     */
    private fun getLaborCostBase(
        laborCost: LaborCostJson,
        domainItem: DomainItem
    ): LaborCostBase {
        // The source is looked up from the item's workOrderTypeId, and the same lookup is repeated
        // below to decide how the asset is attached. Both results must agree for the entities cast
        // to succeed.
        var laborCostBase = when (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId)) {
            CityworksDomainItemSource.CITYWORKS_INSPECTION -> {
                // Inspection and request classes take the parent id as an Int. The work-order
                // class takes it both as text and as a Long.
                AddInspectionLaborCost(domainItem.externalId.toInt())
            }

            CityworksDomainItemSource.CITYWORKS_WORKORDER -> {
                AddWorkOrderLaborCost(
                    domainItem.externalId.toString(),
                    domainItem.externalId.toLong()
                )
            }

            else -> {
                AddRequestLaborCost(domainItem.externalId.toInt())
            }
        }

        // Set employee Id, hours, account number, start datetime, end datetime and description for labor cost
        laborCostBase.employeeSids = listOf(laborCost.employeeId ?: 0)
        // The line above wraps the single employee id in a list, sending 0 when the entry has
        // none. Hours and account are then copied unchanged.
        laborCostBase.hours = laborCost.hours
        laborCostBase.acctNum = laborCost.account
        // Start and finish dates are reformatted by JsonUtils into the date format the Cityworks
        // API expects.
        laborCostBase.startDate =
            JsonUtils.convertToCityworksDateFormat(laborCost.startDate)
        laborCostBase.finishDate =
            JsonUtils.convertToCityworksDateFormat(laborCost.finishDate)

        // The description is copied verbatim, including null.
        laborCostBase.description = laborCost.description

        var costAssetsString = laborCost.laborCostAsset
        // Work-order items take their asset from the entry's own JSON and attach it as a
        // one-element entities list. All other items use the item's own entityUid and entityType
        // fields on the base.
        if (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId) == CityworksDomainItemSource.CITYWORKS_WORKORDER) {
            if (!costAssetsString.isNullOrBlank()) {
                // The asset string holds a single CostAssetJson object, not an array. If it is
                // blank or null, no entity is attached.
                val costAssets =
                    Json.decodeFromString(CostAssetJson.serializer(), costAssetsString)
                (laborCostBase as? AddWorkOrderLaborCost)?.entities =
                    listOf(WorkOrderEntity().apply {
                        entityType =
                            costAssets.entityType
                        entityUid = costAssets.entityUid
                    })
            }
        } else {
            // The item-level asset is attached only when entityUid is present and not "0";
            // otherwise the request carries no entity.
            if (domainItem["entityUid"] != null && domainItem["entityUid"] != "0") {
                laborCostBase.entityUid =
                    domainItem["entityUid"].toString()
                laborCostBase.entityType =
                    domainItem["entityType"].toString()
            }
        }

        // Set labor cost type
        laborCost.rates?.let { laborType ->
            if (laborType.contains(getText(R.string.labor_rate_regular)))
                // Rate flags are tested in a fixed order against localized string resources using
                // contains. Only the first match is set, so text containing both the regular and
                // overtime labels sets only employeeRegular. No flag is set when nothing matches
                // or when rates is null.
                laborCostBase.employeeRegular = true
            else if (laborType.contains(getText(R.string.labor_rate_benefit)))
                laborCostBase.employeeBenefit = true
            else if (laborType.contains(getText(R.string.labor_rate_holiday)))
                laborCostBase.employeeHoliday = true
            else if (laborType.contains(getText(R.string.labor_rate_overhead)))
                laborCostBase.employeeOverhead = true
            else if (laborType.contains(getText(R.string.labor_rate_overtime)))
                laborCostBase.employeeOvertime = true
            else if (laborType.contains(getText(R.string.labor_rate_shift_drift)))
                laborCostBase.employeeShiftDiff = true
            else if (laborType.contains(getText(R.string.labor_rate_standby)))
                laborCostBase.employeeStandby = true
            else if (laborType.contains(getText(R.string.labor_rate_other)))
                laborCostBase.employeeOther = true
        }
        // The returned object is one of three concrete classes, and callers dispatch on it with is
        // checks.
        return laborCostBase
    }

    /**
     * Builds the equipment request. Only two classes are possible, so service-request and
     * work-order items both get the work-order form.
     */
    private fun getEquipmentCostBase(
        equipmentCost: EquipmentCostJson,
        domainItem: DomainItem
    ): EquipmentCostBase {
        val equipCostBase = when (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId)) {
            CityworksDomainItemSource.CITYWORKS_INSPECTION -> {
                // The inspection form takes the parent id as an Int.
                AddInspectionEquipmentCost(domainItem.externalId.toInt())
            }

            else -> {
                // externalId is passed as-is and also as a Long.
                AddWorkOrderEquipmentCost(
                    domainItem.externalId,
                    domainItem.externalId.toLong()
                )
            }
        }

        // Set equipment Id, hours, units, account number, start datetime, and end datetime for equipment cost
        equipCostBase.equipmentSids = listOf(equipmentCost.equipmentId ?: 0)
        // Equipment carries units in addition to hours; both are copied unchanged. The equipment
        // id is wrapped in a list above, with null sent as 0.
        equipCostBase.hours = equipmentCost.hours
        equipCostBase.units = equipmentCost.units
        equipCostBase.acctNum = equipmentCost.account
        // Dates go through the same Cityworks conversion used for labor.
        equipCostBase.startDate = JsonUtils.convertToCityworksDateFormat(equipmentCost.startDate)
        equipCostBase.finishDate =
            JsonUtils.convertToCityworksDateFormat(equipmentCost.finishDate)

        var costAssetsString = equipmentCost.equipmentCostAsset
        // Same asset rule as labor. Work-order items decode the entry's asset JSON into entities,
        // and other items copy entityUid and entityType from the item.
        if (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId) == CityworksDomainItemSource.CITYWORKS_WORKORDER) {
            if (!costAssetsString.isNullOrBlank()) {
                val costAssets =
                    Json.decodeFromString(CostAssetJson.serializer(), costAssetsString)
                (equipCostBase as? AddWorkOrderEquipmentCost)?.entities =
                    listOf(WorkOrderEntity().apply {
                        entityType =
                            costAssets.entityType
                        entityUid = costAssets.entityUid
                    })
            }
        } else {
            // The item's entity is skipped when entityUid is absent or "0".
            if (domainItem["entityUid"] != null && domainItem["entityUid"] != "0") {
                equipCostBase.entityUid = domainItem["entityUid"].toString()
                equipCostBase.entityType = domainItem["entityType"].toString()
            }
        }

        // Callers check the concrete class before sending, so the class chosen above decides which
        // endpoint, if any, receives this request.
        return equipCostBase
    }

    /**
     * Builds a work-order material request for every item, regardless of its configured source.
     * The account, material id (null sent as 0), transaction date, units and the parent id, as
     * text and as a Long, go through the constructor.
     */
    private fun getMaterialCostBase(domainItem: DomainItem, materialCostJson: MaterialCostJson): AddWorkOrderMaterialCost {

        // Set Account Number, Material Id, transaction datetime, Quantity and Work Order Id for Material cost
        val materialCostBase = AddWorkOrderMaterialCost(
            materialCostJson.account,
            listOf(materialCostJson.materialId ?: 0),
            materialCostJson.transDate,
            materialCostJson.units,
            domainItem.externalId,
            domainItem.externalId.toLong()
        )

        // Set cost asset
        val costAssetsString = materialCostJson.materialCostAsset
        // Unlike the labor and equipment builders, the asset comes only from the entry's own JSON;
        // the item's entityUid is not consulted. A blank or null string leaves entities unset.
        if (!costAssetsString.isNullOrBlank()) {
            val costAssets =
                Json.decodeFromString(CostAssetJson.serializer(), costAssetsString)
            // The decoded asset becomes a one-element entities list with its type and uid.
            materialCostBase.entities =
                listOf(WorkOrderEntity().apply {
                    entityType =
                        costAssets.entityType
                    entityUid = costAssets.entityUid
                })
        }
        // The request is returned to workOrderCostsPush, which sends it without further checks.
        return materialCostBase
    }
}
