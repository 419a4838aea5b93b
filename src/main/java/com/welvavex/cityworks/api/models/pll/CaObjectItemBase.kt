package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A case object as CaseObject/ByIds returns it. Missing JSON keys decode as null.
 */
@Serializable
open class CaObjectItemBase(
    @SerialName("CaObjectId")
    var caObjectId: Long? = null
)
