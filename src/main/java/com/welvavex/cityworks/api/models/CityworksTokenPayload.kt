/*
 * Holds a token payload for kotlinx.serialization, mapping PascalCase keys to properties; each
 * field is nullable with a default, so absent keys still decode.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing numeric key decodes to 0, but an explicit JSON null gives null.
 */
@Serializable
data class CityworksTokenPayload(
    @SerialName("EmployeeSid")  val employeeSid: Long? = 0L,
    @SerialName("Expires")      val expires    : Long? = 0L,
    @SerialName("IssuedTime")   val issuedTime : Long? = 0L,
    @SerialName("LoginName")    val loginName  : String? = null,
    @SerialName("Signature")    val signature  : String? = null,
    @SerialName("Token")        val token      : String? = null
)
