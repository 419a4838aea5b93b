/*
 * Charging state whose description is what ReceiverChargingState.toString returns.
 */
package com.welvavex.unity.receiver.states.power

data class Charging(val description: String) : ReceiverChargingState()
