/*
 * Encodes expense kinds as string codes "0" and "1", not constant names.
 */
package com.welvavex.cityworks.api.models.workorder.templates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class WOExpenseType {
    @SerialName("0") MAINT,
    @SerialName("1") CIP
}
