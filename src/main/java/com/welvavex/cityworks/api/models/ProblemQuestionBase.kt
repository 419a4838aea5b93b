/*
 * Serializable model of a question tied to a problem, mapping PascalCase JSON keys to nullable
 * Kotlin properties.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When keys are absent, decoding gives a null problemSid and question, and a zero questionId and
 * questionSequence.
 */
@Serializable
data class ProblemQuestionBase(
    // Identifiers
    @SerialName("ProblemSid") val problemSid: Int? = null,
    
    // Question details
    @SerialName("Question") val question: String? = null,
    @SerialName("QuestionId") val questionId: Int? = 0,
    @SerialName("QuestionSequence") val questionSequence: Int? = 0
)
