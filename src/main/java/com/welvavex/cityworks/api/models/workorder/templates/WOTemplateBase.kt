package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A work order template as WorkOrderTemplate/ByIds returns it. Every field defaults to null, so
 * JSON that omits a key still decodes.
 */
@Serializable
data class WOTemplateBase(
    @SerialName("ApplyToEntity") var applyToEntity: String? = null,
    @SerialName("Comments") var comments: String? = null,
    @SerialName("Description") var description: String? = null,
    @SerialName("Instructions") var instructions: String? = null,
    @SerialName("Priority") var priority: String? = null,
    @SerialName("SubmitToEmployeeSid") var submitToEmployeeSid: Int? = null,
    @SerialName("SupervisorEmployeeSid") var supervisorEmployeeSid: Int? = null,
    @SerialName("WOCustFieldCatId") var woCustFieldCatId: Int? = null,
    @SerialName("WOTemplateId") var woTemplateId: String? = null
)
