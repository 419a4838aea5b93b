/*
 * Builds a Loc2Message from a LOC2 log split on ", ", reading positions 2 to 10 because positions
 * 0 and 1 are the LOG, LOC2 prefix.
 */
package com.welvavex.unity.locator.parser

import com.welvavex.unity.locator.model.Loc2Message
import com.welvavex.unity.locator.model.LocMessage

object Loc2MessageParser {
    fun parse(fields: List<String>): Loc2Message {
        // Negative, non-numeric or over-range text makes toUInt throw NumberFormatException.
        val logNumber = fields[2].toUInt()
        val locatorSerialNumber = fields[3]
        val locateFrequency = fields[4].toUInt()
        val measuredDepthOfUtility = fields[5].toUInt()
        val measuredLocateCurrent = fields[6].toUInt()
        val measuredLocateSignalDirection = LocMessage.SignalDirection.values()[fields[7].toInt()]
        // The number is taken as an array index, so "2" gives Sonde, and any index past
        // Peak_With_Arrows throws.
        val locateMode = LocMessage.Mode.values()[fields[8].toInt()]
        val gain = fields[9].toUInt()
        val distanceFromLastLog = fields[10].toUInt()

        return Loc2Message(
            logNumber, locatorSerialNumber, locateFrequency, measuredDepthOfUtility, measuredLocateCurrent,
            measuredLocateSignalDirection, locateMode, gain, distanceFromLastLog
        )
    }
}
