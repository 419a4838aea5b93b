/*
 * Turns a LOC1 log already split on ", " into a Loc1Message by reading positions 2 to 10, since
 * positions 0 and 1 hold the LOG, LOC1 prefix.
 */
package com.welvavex.unity.locator.parser

import com.welvavex.unity.locator.model.Loc1Message
import com.welvavex.unity.locator.model.LocMessage

object Loc1MessageParser {
    fun parse(fields: List<String>): Loc1Message {
        // toUInt throws NumberFormatException on negative, non-numeric or over-range text.
        val logNumber = fields[2].toUInt()
        val locatorSerialNumber = fields[3]
        val locateFrequency = fields[4].toUInt()
        val measuredDepthOfUtility = fields[5].toUInt()
        val measuredLocateCurrent = fields[6].toUInt()
        // Lookup by index, so "1" gives Backwards; a number outside the enum throws
        // ArrayIndexOutOfBoundsException.
        val measuredLocateSignalDirection = LocMessage.SignalDirection.values()[fields[7].toInt()]
        val locateMode = LocMessage.Mode.values()[fields[8].toInt()]
        val gain = fields[9].toUInt()
        val distanceFromLastLog = fields[10].toUInt()

        return Loc1Message(
            logNumber, locatorSerialNumber, locateFrequency, measuredDepthOfUtility, measuredLocateCurrent,
            measuredLocateSignalDirection, locateMode, gain, distanceFromLastLog
        )
    }
}
