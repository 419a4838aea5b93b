/*
 * Maps a QA sequence value to one of three enum constants for serialization.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QASequenceModel {
    /**
     * Each constant is written and read as the quoted string "0", "1" or "2", not as its name.
     */
    @SerialName("0")
    Null,
    @SerialName("1")
    Linear,
    @SerialName("2")
    Branch
}
