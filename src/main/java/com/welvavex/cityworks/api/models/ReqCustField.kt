/*
 * Extends CategoryCustField with a nullable request id, serialized as "RequestId" and defaulting
 * to null when absent.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReqCustField(@SerialName("RequestId") var requestId: Int? = null) : CategoryCustField()
