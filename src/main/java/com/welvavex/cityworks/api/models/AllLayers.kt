/*
 * Serializable pair of a security id and a service name, with each field left null when absent.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class AllLayers(
    @SerialName("SecurityId")
    val securityId: Int? = null,
    @SerialName("Service")
    val service: String? = null,
)
