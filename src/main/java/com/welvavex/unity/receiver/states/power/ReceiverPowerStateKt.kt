/*
 * Maps the library's battery and external power enums to ReceiverPowerState, giving Ok, Low and
 * Critical their label text and reusing the Unknown singleton.
 */
package com.welvavex.unity.receiver.states.power

import welvavex.jssi.interfaces.power.BatteryState
import welvavex.jssi.interfaces.power.ExternalPowerState

fun BatteryState.toReceiverPowerState(): ReceiverPowerState {
    return when(this) {
        BatteryState.Ok -> Ok("Ok")
        BatteryState.Low -> Low("Low")
        BatteryState.Critical -> Critical("Critical")
        BatteryState.Unknown -> Unknown
    }
}

/**
 * ExternalPowerState has no Low branch here, so this mapping never yields Low.
 */
fun ExternalPowerState.toReceiverPowerState(): ReceiverPowerState {
    return when(this) {
        ExternalPowerState.Ok -> Ok("Ok")
        ExternalPowerState.Critical -> Critical("Critical")
        ExternalPowerState.Unknown -> Unknown
    }
}
