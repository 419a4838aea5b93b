/*
 * Serializable record that maps the capitalized JSON keys to a code, its type, its description and
 * an active flag; every field defaults to null, so absent keys decode without error.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeDesc(
    @SerialName("Code")
    val code: String? = null,
    @SerialName("CodeType")
    val codeType: String? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("IsActive")
    val isActive: Boolean? = null,
)
