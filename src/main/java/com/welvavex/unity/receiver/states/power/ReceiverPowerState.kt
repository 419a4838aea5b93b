/*
 * Sealed power-state base whose toString returns each subclass's description; for Unknown it
 * returns the fixed text "Unknown".
 */
package com.welvavex.unity.receiver.states.power

sealed class ReceiverPowerState {
    override fun toString(): String =
        when (this) {
            is Ok -> description
            is Low -> description
            is Critical -> description
            is Unknown -> "Unknown"
        }
}
