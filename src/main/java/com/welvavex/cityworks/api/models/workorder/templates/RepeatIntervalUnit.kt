package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * the interval
 */
@Serializable
enum class RepeatIntervalUnit {
    /**
     * Day
     */
    @SerialName("0")
    D,
    /**
     * Week
     */
    @SerialName("1")
    W,
    /**
     * Month
     */
    @SerialName("2")
    M,
    /**
     * Year
     */
    @SerialName("3")
    Y
}
