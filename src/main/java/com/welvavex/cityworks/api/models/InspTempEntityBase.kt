package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Inspection Template Entity base information.
 */
@Serializable
data class InspTempEntityBase(
    @SerialName("ApplyToEntity") val applyToEntity: String? = null,
    @SerialName("InspTemplateId") val inspTemplateId: Int? = null
)
