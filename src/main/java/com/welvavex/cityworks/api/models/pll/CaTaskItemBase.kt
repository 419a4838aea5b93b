package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A case task as CaseTask/ByIds returns it. Missing JSON keys decode as null.
 */
@Serializable
open class CaTaskItemBase(
    @SerialName("CaObjectId")
    var caObjectId: Long? = null,
    @SerialName("CaTaskId")
    var caTaskId: Long? = null
)
