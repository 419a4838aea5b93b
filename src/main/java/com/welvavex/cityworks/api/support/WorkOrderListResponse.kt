/*
 * Holds a reply whose "Value" array lists work orders as a CityworksResponse subtype; if "Value"
 * is absent, the list is null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.WorkOrderBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderListResponse(
    @SerialName("Value") val value: List<WorkOrderBase>? = null
) : CityworksResponse()
