package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @property answerFormat Format of the answer
 * @property answers `null` or a list of
 * [ConditionalQuestionAnswer][com.welvavex.cityworks.api.models.form.template.ConditionalQuestionAnswer]
 * @property conditionQuestionId ID of the condition question
 */
@Serializable
data class ConditionalQuestion(
    @SerialName("AnswerFormat") val answerFormat: QuestionAnswerFormat,
    @SerialName("Answers") val answers: List<ConditionalQuestionAnswer>? = null,
    @SerialName("ConditionQuestionId") val conditionQuestionId: Int
)
