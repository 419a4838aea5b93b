/*
 * Request body for adding an equipment cost to a work order, with nullable work order id, sid and
 * entity list on top of EquipmentCostBase.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding succeeds when any of these JSON keys is missing.
 */
@Serializable
 data class AddWorkOrderEquipmentCost (
     @SerialName("WorkOrderId")
     var workOrderId: String? = null,
     @SerialName("WorkOrderSid")
     var workOrderSid: Long? = null,
     @SerialName("Entities")
     var entities :
         List<WorkOrderEntity>? = null): EquipmentCostBase()
