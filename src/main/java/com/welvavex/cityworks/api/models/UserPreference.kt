/*
 * Extends Preference with an optional EmployeeSid value, which stays null when the payload omits
 * it.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPreference(
    @SerialName(value = "EmployeeSid")
    var employeeSid: Int? = null
) : Preference()
