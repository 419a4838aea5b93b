/*
 * Normal receiver power state, and data-class equality compares only its description.
 */
package com.welvavex.unity.receiver.states.power

data class Ok(val description: String) : ReceiverPowerState()
