/*
 * Groups the direction and mode enums that the locator log parsers select by position.
 */
package com.welvavex.unity.locator.model

object LocMessage {
    /**
     * Parsers look up values() by declaration order rather than by value, so the order must keep
     * matching value.
     */
    enum class SignalDirection(val value: Int) {
        Forwards(0),
        Backwards(1),
        Unknown(2)
    }

    enum class Mode(val value: Int) {
        Omnidirectional_Peak(0),
        Delta_Null(1),
        Sonde(2),
        Omnidirectional_Broad_Peak(3),
        Peak_With_Arrows(4)
    }
}
