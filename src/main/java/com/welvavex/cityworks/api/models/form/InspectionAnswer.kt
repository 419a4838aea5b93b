/*
 * Carries one answer to one inspection question, mapped to JSON keys such as AnswerId by
 * kotlinx.serialization.
 */
package com.welvavex.cityworks.api.models.form

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires all four keys.
 */
@Serializable
data class InspectionAnswer(
    @SerialName("AnswerId")
    val answerId: Int,
    @SerialName("AnswerValue")
    val answerValue: String,
    @SerialName("InspectionId")
    val inspectionId: Int,
    @SerialName("QuestionId")
    val questionId: Int
)
