package com.welvavex.unity.receiver.states.power

import welvavex.jssi.interfaces.power.BatteryChargingState
import welvavex.jssi.interfaces.power.BatteryState
import welvavex.jssi.interfaces.power.ExternalPowerState
import welvavex.jssi.interfaces.power.IBattery
import welvavex.jssi.interfaces.power.IExternalPower
import welvavex.jssi.interfaces.power.IInternalBattery
import welvavex.jssi.interfaces.power.IPowerSource
import welvavex.jssi.interfaces.power.IRadioBattery

/**
 * Queries a [IBattery] device for its power state.
 *
 * @receiver the [IBattery] to query.
 */
fun IBattery.getReceiverPowerState(): ReceiverPowerState
{
    val batteryState: BatteryState = batteryState
    return batteryState.toReceiverPowerState()
}

/**
 * Queries a [IExternalPower] device for its power state.
 *
 * @receiver the [IExternalPower] to query.
 */
fun IExternalPower.getReceiverPowerState(): ReceiverPowerState
{
    val externalPowerState: ExternalPowerState = externalPowerState
    return externalPowerState.toReceiverPowerState()
}

/**
 * Queries a [IBattery] device for its charging state.
 *
 * @receiver the [IBattery] to query.
 */
fun IBattery.getReceiverChargingState(): ReceiverChargingState
{
    val batteryChargingState: BatteryChargingState = batteryChargingState
    return batteryChargingState.toReceiverBatteryChargingState()
}

/**
 * Converts a [IPowerSource] to a [ReceiverPowerSource].
 */
fun IPowerSource.toReceiverPowerSource(): ReceiverPowerSource
{
    // Checks run in order, so a source matching both battery interfaces becomes InternalBattery.
    // Anything unmatched becomes UnknownPowerSource.
    return when (this) {
        is IInternalBattery -> {
            // The text of powerSourceType becomes the description, printed as name.
            InternalBattery(powerSourceType.toString(), getReceiverPowerState(), getReceiverChargingState(), level)
        }
        is IRadioBattery -> {
            RadioBattery(powerSourceType.toString(), getReceiverPowerState(), getReceiverChargingState(), level)
        }
        is IExternalPower -> {
            // External power carries no charging state or level.
            ExternalPower(powerSourceType.toString(), getReceiverPowerState())
        }
        else -> UnknownPowerSource
    }
}
