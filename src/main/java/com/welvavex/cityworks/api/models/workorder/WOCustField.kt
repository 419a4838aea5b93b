/*
 * Serializable work-order custom field that adds work order identifiers to the fields inherited
 * from CategoryCustField.
 */
package com.welvavex.cityworks.api.models.workorder

import com.welvavex.cityworks.api.models.CategoryCustField
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both ids default to null, so JSON without WorkOrderId or WorkOrderSid still decodes into this
 * class.
 */
@Serializable
data class WOCustField(
    @SerialName("WorkOrderId")
    var workOrderId: String? = null,
    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null
): CategoryCustField()
