/*
 * Maps days of the week to the serialized string codes "0" for Sunday through "6" for Saturday.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DayOfWeek {
    @SerialName("0")
    Sunday,
    @SerialName("1")
    Monday,
    @SerialName("2")
    Tuesday,
    @SerialName("3")
    Wednesday,
    @SerialName("4")
    Thursday,
    @SerialName("5")
    Friday,
    @SerialName("6")
    Saturday
}
