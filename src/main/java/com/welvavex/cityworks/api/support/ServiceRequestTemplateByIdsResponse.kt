package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.ProblemLeafBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property value A [List] of [ProblemLeafBase] object(s) or null
 */
@Serializable
data class ServiceRequestTemplateByIdsResponse(
       @SerialName("Value") val value: List<ProblemLeafBase>? = null
) : CityworksResponse()
