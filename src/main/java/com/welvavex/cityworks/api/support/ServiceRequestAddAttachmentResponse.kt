/*
 * Deserialized reply to adding a service request attachment, built on CityworksResponse.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.attachment.ServiceRequestAttachment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * value reads the JSON "Value" key and stays null when that key is absent.
 */
@Serializable
data class ServiceRequestAddAttachmentResponse(
    @SerialName("Value")
    val value: ServiceRequestAttachment? = null
) : CityworksResponse()
