/*
 * Pairs an answer ID with a condition string, serialized under the PascalCase keys AnswerId and
 * Condition.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConditionalQuestionAnswer(
    @SerialName("AnswerId") val answerId: Int,
    @SerialName("Condition") val condition: String,
)
