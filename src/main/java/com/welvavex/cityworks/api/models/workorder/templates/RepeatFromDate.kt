package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded as the strings "0" to "2", so renaming constants keeps the wire format.
 */
@Serializable
enum class RepeatFromDate {
    /**
     * A Date
     */
    @SerialName("0")
    ADate,
    /**
     * Proj Start Date
     */
    @SerialName("1")
    ProjStartDate,
    /**
     * Actual Finish Date
     */
    @SerialName("2")
    ActualFinishDate
}
