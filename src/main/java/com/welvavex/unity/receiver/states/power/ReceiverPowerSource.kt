/*
 * Sealed base for power-source snapshots that toReceiverPowerSource builds from device interfaces.
 * Its toString prints batteries and external power as blocks between **** lines, and
 * UnknownPowerSource as "Unknown".
 */
package com.welvavex.unity.receiver.states.power

/**
 * Represents the power source of a Welvavex receiver.
 *
 * @property description a brief description of the power source.
 */
sealed class ReceiverPowerSource(val description: String = "") {

    /**
     * This when expression must cover every sealed subclass, so a new subclass needs its own
     * branch here. Subclasses override toString only to call this method.
     */
    override fun toString(): String =
        when (this) {
            is InternalBattery ->
                """
            ****
            name = $description
            receiverPowerState = $receiverPowerState
            receiverChargingState = $receiverChargingState
            level = $level
            ****
            """.trimIndent()
            is RadioBattery ->
                """
            ****
            name = $description
            receiverPowerState = $receiverPowerState
            receiverChargingState = $receiverChargingState
            level = $level
            ****
            """.trimIndent()
            is ExternalPower ->
                """
            ****
            name = $description
            receiverPowerState = $receiverPowerState
            ****
            """.trimIndent()
            is UnknownPowerSource -> "Unknown"
        }
}
