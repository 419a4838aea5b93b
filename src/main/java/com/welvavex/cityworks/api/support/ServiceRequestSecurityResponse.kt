package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.security.ServiceRequestSecurity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wrapper class for [ServiceRequestSecurity] output
 */
@Serializable
data class ServiceRequestSecurityResponse(

    @SerialName("Value")
    val value: List<ServiceRequestSecurity>? = null
) : CityworksResponse()
