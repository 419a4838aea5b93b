/*
 * Holds one serializable message record whose serialized keys use capitalized names such as
 * MessageType, with two required integers and five optional text fields.
 */
package com.welvavex.cityworks.api.support

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when MessageType or Code is absent, because they have no default, while any
 * absent text field becomes null.
 */
@Serializable
data class CityworksMessage(
    @SerialName("MessageType")
    val messageType: Int,
    @SerialName("Code")
    val code: Int,
    @SerialName("Service")
    val service: String? = null,
    @SerialName("Name")
    val name: String? = null,
    @SerialName("DebugDetails")
    val debugDetails: String? = null,
    @SerialName("DisplayText")
    val displayText: String? = null,
    @SerialName("InnerMessage")
    val innerMessage: String? = null
)
