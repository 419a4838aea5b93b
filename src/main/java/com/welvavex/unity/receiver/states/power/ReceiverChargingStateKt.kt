package com.welvavex.unity.receiver.states.power

import welvavex.jssi.interfaces.power.BatteryChargingState

/**
 * Translates a [BatteryChargingState] into maintainable [ReceiverChargingState] while facilitating loggable contents.
 *
 * @receiver the [BatteryChargingState] to query.
 * @return [ReceiverChargingState] with maintainable content.
 */
fun BatteryChargingState.toReceiverBatteryChargingState(): ReceiverChargingState =
    when (this) {
        // Each description equals the enum constant name. With no else branch, every constant must
        // be covered.
        BatteryChargingState.Charging -> Charging("Charging")
        BatteryChargingState.NotCharging -> NotCharging("NotCharging")
        BatteryChargingState.NotSupported -> NotSupported("NotSupported")
    }
