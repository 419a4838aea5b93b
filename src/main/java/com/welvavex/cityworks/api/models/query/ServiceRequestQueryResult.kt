/*
 * Holds a service request's id and status, each null when its key is absent.
 */
package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceRequestQueryResult(
    @SerialName("RequestId") val requestId: Long? = null,
    @SerialName("Status") val status: String? = null
) {
    companion object {
        /**
         * Marks as true exactly the two serial names this class decodes.
         */
        val responseFields = """{
    "RequestId":true,
    "Status":true
}"""
    }
}
