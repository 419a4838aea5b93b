package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.security.WorkOrderSecurity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response wrapper holding the list of [WorkOrderSecurity] entries.
 */
@Serializable
internal data class WorkOrderSecurityResponse(
    @SerialName("Value") val value: List<WorkOrderSecurity>? = null
) : CityworksResponse()
