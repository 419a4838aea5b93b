/*
 * Sealed charging-state base whose toString returns each subclass's description, which gives
 * readable log text.
 */
package com.welvavex.unity.receiver.states.power

sealed class ReceiverChargingState {
    override fun toString(): String =
        when (this) {
            is Charging -> description
            is NotCharging -> description
            is NotSupported -> description
        }
}
