/*
 * Models a serializable response whose "Value" key lists CWFieldBase items; when that key is
 * absent, value defaults to null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.CWFieldBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CWFieldBaseResponse(
    @SerialName("Value")
    val value: List<CWFieldBase>? = null
) : CityworksResponse()
