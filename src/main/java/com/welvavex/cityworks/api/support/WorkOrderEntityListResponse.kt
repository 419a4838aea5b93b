/*
 * Decodes a response whose "Value" field holds a list of work order entities, on top of the
 * CityworksResponse base.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing or JSON-null "Value" decodes to null, not an empty list.
 */
@Serializable
data class WorkOrderEntityListResponse(
    @SerialName("Value")
    val value: List<WorkOrderEntity>? = null
) : CityworksResponse()
