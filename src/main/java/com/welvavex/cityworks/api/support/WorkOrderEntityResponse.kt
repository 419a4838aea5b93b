/*
 * Deserializes a response whose "Value" field holds one work order entity; a missing field leaves
 * it null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WorkOrderEntityResponse(
    @SerialName("Value")
    val value: WorkOrderEntity? = null
) : CityworksResponse()
