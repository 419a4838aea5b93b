/*
 * An inspection-template question panel, decoded from JSON with PascalCase keys such as "PanelId".
 */
package com.welvavex.cityworks.api.models.form.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is required, because no property has a default.
 */
@Serializable
data class InspQuestionPanelBase(
    @SerialName("InspTemplateId")
    val inspTemplateId: Int,
    @SerialName("PanelId")
    val panelId: Int,
    @SerialName("Sequence")
    val sequence: Int,
    @SerialName("Title")
    val title: String,
)
