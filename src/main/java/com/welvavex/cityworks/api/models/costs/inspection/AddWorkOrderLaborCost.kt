/*
 * Serializable model joining a work order's id, sid and entity list to the labor cost fields it
 * inherits from LaborCostBase.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a missing key decodes to null instead of failing.
 */
@Serializable
class AddWorkOrderLaborCost(

    @SerialName("WorkOrderId")
    var workOrderId: String? = null,

    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null,

    @SerialName("Entities")
    var entities: List<WorkOrderEntity>? = null

) : LaborCostBase()
