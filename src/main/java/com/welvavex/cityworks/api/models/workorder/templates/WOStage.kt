/*
 * Serializes the stage as string code "0" or "1" rather than its name.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class WOStage {
    @SerialName("0") Proposed,
    @SerialName("1") Actual
}
