/*
 * Maps a problem's question and answer data to and from JSON, using the PascalCase key names given
 * in @SerialName.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode: problemSid becomes 0 and the others
 * become null.
 */
@Serializable
data class ProblemQA (
    @SerialName("Answers") val answers: List<QuestionAnswerBase>? = null,
    @SerialName("BranchingModel") val branchingModel: Boolean? = null,
    @SerialName("ProblemSid") val problemSid: Int? = 0,
    @SerialName("Questions") val questions: List<ProblemQuestionBase>? = null
)
