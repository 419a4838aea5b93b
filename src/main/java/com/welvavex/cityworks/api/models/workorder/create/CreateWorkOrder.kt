package com.welvavex.cityworks.api.models.workorder.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of WorkOrder/Create: a work order from the template, applied to the entity type, at X/Y.
 */
@Serializable
data class CreateWorkOrder(
    @SerialName("WOTemplateId") var wotemplate: String? = null,
    @SerialName("ApplyToEntity") var applyToEntity: String? = null,
    @SerialName("X") var x: Double? = null,
    @SerialName("Y") var y: Double? = null
) : PostWorkOrderBase()
