/*
 * Serializable view point pairing a rotation with a target envelope geometry.
 */
package com.welvavex.unity.ui.map

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyViewPoint(
    val rotation: Long,
    @SerialName("targetGeometry") val geometry: MyEnvelope2
)
