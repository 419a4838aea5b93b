/*
 * Deserializes a reply whose "Value" JSON field holds a list of EmployeeBase records; if the field
 * is missing, value is null.
 */
package com.welvavex.cityworks.api.support

import com.welvavex.cityworks.api.models.crew.EmployeeBase
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("MaxLineLength")
@Serializable
internal data class EmployeeBaseResponse(@SerialName("Value") val value: List<EmployeeBase>? = null) :
    CityworksResponse()
