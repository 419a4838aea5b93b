/*
 * Holds one inspection question with its text, answer, score and the ids linking it to an
 * inspection, read from JSON through the PascalCase keys given by SerialName.
 */
package com.welvavex.cityworks.api.models.form

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property is nullable or has a default, so decoding fails if any of the twelve keys is missing
 * or null.
 */
@Serializable
/**
 * InspQuestion API Model
 */
data class InspQuestion(
    @SerialName("Answer") val answer: String,
    @SerialName("Description") val description: String,
    @SerialName("Explanation") val explanation: String,
    @SerialName("InspectionId") val inspectionId: Int,
    @SerialName("InspQuestionId") val inspQuestionId: Int,
    @SerialName("Instruction") val instruction: String,
    @SerialName("NumericAnswer") val numericAnswer: Double,
    @SerialName("Question") val question: String,
    @SerialName("QuestionId") val questionId: Int,
    @SerialName("QuestionSequence") val questionSequence: Int,
    @SerialName("Score") val score: Int,
    @SerialName("Weight") val weight: Int)
