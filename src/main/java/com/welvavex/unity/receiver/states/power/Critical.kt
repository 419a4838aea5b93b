/*
 * Critical power state whose description is what ReceiverPowerState.toString returns.
 */
package com.welvavex.unity.receiver.states.power

data class Critical(val description: String) : ReceiverPowerState()
