/*
 * Maps JSON keys "Code" and "Description" to a nullable code and description, each null when
 * absent.
 */
package com.welvavex.cityworks.api.models.costs.inspection

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JobCode(

    @SerialName("Code")
    val code: String? = null,

    @SerialName("Description")
    val description: String? = null,

    )
