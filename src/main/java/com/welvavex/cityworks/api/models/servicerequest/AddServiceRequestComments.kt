/*
 * Serializable body that pairs comment text with an integer request id; either field may be null.
 */
package com.welvavex.cityworks.api.models.servicerequest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddServiceRequestComments(
    @SerialName("Comments")
    var comments: String?,
    @SerialName("RequestId")
    var requestId: Int?
)
