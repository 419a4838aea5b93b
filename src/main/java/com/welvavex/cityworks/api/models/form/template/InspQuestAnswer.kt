/*
 * Holds one answer option of an inspection question, decoded from JSON by kotlinx.serialization,
 * with its score, value range and the question to follow.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName maps a PascalCase JSON key to a camelCase property. No property is nullable or
 * has a default, so a payload missing any of these keys fails to decode.
 */
@Serializable
data class InspQuestAnswer(
    @SerialName("Answer")
    val answer: String,
    @SerialName("AnswerFormat")
    val answerFormat: QuestionAnswerFormat,
    @SerialName("AnswerId")
    val answerId: Int,
    @SerialName("CodeType")
    val codeType: String,
    @SerialName("Config")
    val config: String,
    @SerialName("Explanation")
    val explanation: String,
    @SerialName("Instruction")
    val instruction: String,
    @SerialName("MaxValue")
    val maxValue: Double,
    @SerialName("MinValue")
    val minValue: Double,
    @SerialName("NextQuestionId")
    val nextQuestionId: Int,
    @SerialName("QuestionId")
    val questionId: Int,
    @SerialName("Score")
    val score: Int,
    @SerialName("SequenceId")
    val sequenceId: Int
)
