/*
 * Serializable data class whose properties map to PascalCase JSON keys through @SerialName; every
 * field is nullable and defaults to null except Units, which defaults to 0.0.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults, so a payload without Units yields 0.0, while an explicit
 * null Units still decodes to null.
 */
@Serializable
data class AddWorkOrderMaterialCost(
    @SerialName("AcctNum")
    var acctNum: String? = null,
    @SerialName("MaterialSids")
    val materialSids: List<Int>? = null,
    @SerialName("TransDate")
    val transDate: String? = null,
    @SerialName("Units")
    var units: Double? = 0.0,
    @SerialName("WorkOrderId")
    var workOrderId: String? = null,
    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null,
    @SerialName("Entities")
    var entities: List<WorkOrderEntity>? = null
)
