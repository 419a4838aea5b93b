/*
 * Extends LaborCostBase with a nullable request id, serialized under the JSON key "RequestId".
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If "RequestId" is absent when decoding, requestId defaults to null.
 */
@Serializable
data class AddRequestLaborCost(
    @SerialName("RequestId")
    var requestId: Int? = null
) : LaborCostBase()
