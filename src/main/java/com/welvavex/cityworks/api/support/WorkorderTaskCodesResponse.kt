/*
 * Decodes a list of work order task codes from the JSON key Value, on top of the CityworksResponse
 * base.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.WorkOrderTaskCodes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without a Value key the list stays null rather than empty.
 */
@Serializable
data class WorkorderTaskCodesResponse(
    @SerialName("Value")
    val value: List<WorkOrderTaskCodes>? = null
) : CityworksResponse()
