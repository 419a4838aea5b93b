/*
 * Holds one inspection-template question decoded from JSON by kotlinx.serialization, mapping each
 * PascalCase key to a camelCase property.
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only AllAnswersVisible has a default, so only that key may be absent; a missing key for any
 * other property makes decoding fail.
 */
@Serializable
class InspTempQuestion(
    @SerialName("AllAnswersVisible") val allAnswersVisible: Boolean? = null,
    @SerialName("CalculateConditionScore") val calculateConditionScore: Boolean,
    @SerialName("InspTemplateId") val inspTemplateId: Int,
    @SerialName("PanelId") val panelId: Int,
    @SerialName("Question") val question: String,
    @SerialName("Description") val description: String,
    @SerialName("QuestionId") val questionId: Int,
    @SerialName("QuestionSequence") val questionSequence: Int,
    @SerialName("QuestionType") val questionType: InspQuestionType,
    @SerialName("Required") val required: Boolean,
    @SerialName("Weight") val weight: Int,
)
