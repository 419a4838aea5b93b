/*
 * Stateless singleton subtype of ReceiverPowerSource, so every reference is the same instance.
 */
package com.welvavex.unity.receiver.states.power

object UnknownPowerSource : ReceiverPowerSource()
