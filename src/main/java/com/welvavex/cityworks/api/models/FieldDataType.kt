/*
 * Serializes each field data type as a string code: "0" for VARCHAR, "1" NUMERIC, "2" DATE.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FieldDataType {
    @SerialName("0")
    VARCHAR,
    @SerialName("1")
    NUMERIC,
    @SerialName("2")
    DATE
}
