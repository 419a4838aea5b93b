/*
 * Pairs one reading's text with an error flag, defaulting to empty, non-error.
 */
package com.welvavex.unity.telog

data class ModemStatusItem(
    val text: String = "",
    val isError: Boolean = false
)
