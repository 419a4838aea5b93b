/*
 * Label-free singleton ReceiverPowerState that both power mappers return for Unknown input.
 */
package com.welvavex.unity.receiver.states.power

object Unknown : ReceiverPowerState()
