/*
 * Not-supported charging state whose description is what ReceiverChargingState.toString returns.
 */
package com.welvavex.unity.receiver.states.power

data class NotSupported(val description: String) : ReceiverChargingState()
