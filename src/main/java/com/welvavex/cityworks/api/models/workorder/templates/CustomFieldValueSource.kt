/*
 * Serializes each constant as a string code, "0" or "1", rather than its Kotlin name.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CustomFieldValueSource {
    @SerialName("0")
    Default,
    @SerialName("1")
    ParentWo
}
