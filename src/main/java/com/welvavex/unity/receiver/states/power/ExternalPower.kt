/*
 * External power source holding its power state; toString uses ReceiverPowerSource's block format.
 */
package com.welvavex.unity.receiver.states.power

class ExternalPower(description: String, val receiverPowerState: ReceiverPowerState) : ReceiverPowerSource(description)
{
    override fun toString(): String = super.toString()
}
