/*
 * Serializable question description whose id may be omitted when decoding.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.Serializable

@Serializable
data class InspectionQuestionDescription(
    val id: String = ""
)
