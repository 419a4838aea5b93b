/*
 * Carries one inspection template's questions, answers, panels and conditional questions, mapped
 * by kotlinx.serialization from the PascalCase keys.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InspTemplateQA (
    @SerialName("Answers") val answers: List<InspQuestAnswer>? = null,
    @SerialName("BranchingModel") val branchingModel: Boolean,
    @SerialName("ConditionalQuestions") val conditionalQuestions: Map<Int, ConditionalQuestion>? = null,
    @SerialName("InspTemplateId") val inspTemplateId: Int,
    @SerialName("Panels") val panels: List<InspQuestionPanelBase>? = null,
    @SerialName("Questions") val questions: List<InspTempQuestion>? = null
)
