/*
 * Carries nullable paging counts, serializable by kotlinx.serialization under matching names and
 * by Java serialization.
 */
package com.welvavex.unity.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UnityPaging : java.io.Serializable {
    @SerialName("totalCount")
    var totalCount: Int? = null
    @SerialName("pageCount")
    var pageCount: Int? = null
    @SerialName("pageSize")
    var pageSize: Int? = null
}
