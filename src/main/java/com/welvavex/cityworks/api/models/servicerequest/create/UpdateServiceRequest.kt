package com.welvavex.cityworks.api.models.servicerequest.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of ServiceRequest/Update for an existing request. customFieldValues maps custom field ids
 * to their values.
 */
@Serializable
data class UpdateServiceRequest(
    @SerialName("RequestId") var requestId: Int? = null,
    @SerialName("ResolutionCode") var resolutionCode: String? = null,
    @SerialName("ProjectedFinishDate") var projectedFinishDate: String? = null,
    @SerialName("CustomFieldValues") var customFieldValues: Map<Int, String>? = null
) : PostServiceRequestBase()
