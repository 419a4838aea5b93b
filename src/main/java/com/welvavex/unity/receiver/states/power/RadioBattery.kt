/*
 * Radio battery snapshot holding its power state, charging state and level;
 * ReceiverPowerSource.toString formats it for logs.
 */
package com.welvavex.unity.receiver.states.power

class RadioBattery(description: String, val receiverPowerState: ReceiverPowerState, val receiverChargingState: ReceiverChargingState, val level: Int) : ReceiverPowerSource(description)
{
    override fun toString(): String = super.toString()
}
