/*
 * Decodes a list of work order task templates from the JSON key Value, on top of the
 * CityworksResponse base.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.WorkOrderTaskTemplate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If Value is absent, the list defaults to null, not an empty list.
 */
@Serializable
data class WorkorderTaskTemplateResponse(
    @SerialName("Value")
    val value: List<WorkOrderTaskTemplate>? = null
) : CityworksResponse()
