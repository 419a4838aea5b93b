/*
 * Holds one answer record, mapping each PascalCase JSON key to a camelCase property through
 * kotlinx.serialization so the record encodes and decodes as one value.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes without error: an absent Int key becomes
 * 0 and an absent String key null, while an explicit JSON null still gives null.
 */
@Serializable
data class QuestionAnswerBase(
    @SerialName("Answer")
    val answer: String? = null,
    @SerialName("AnswerFormat")
    val answerFormat: String? = null,
    @SerialName("AnswerId")
    val answerId: Int? = 0,
    @SerialName("AnswerSequence")
    val answerSequence: Int? = 0,
    @SerialName("DispatchTo")
    val dispatchTo: Int? = 0,
    @SerialName("DispatchToFieldName")
    val dispatchToFieldName: String? = null,
    @SerialName("NextQuestionId")
    val nextQuestionId: Int? = 0,
    @SerialName("Priority")
    val priority: String? = null,
    @SerialName("QuestionId")
    val questionId: Int? = 0,
    @SerialName("SubmitTo")
    val submitTo: Int? = 0,
    @SerialName("SubmitToFieldName")
    val submitToFieldName: String? = null,
    @SerialName("SubmitToLayerName")
    val submitToLayerName: String? = null,
    @SerialName("TellCaller")
    val tellCaller: String? = null
)
