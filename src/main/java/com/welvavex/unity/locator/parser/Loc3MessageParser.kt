/*
 * Maps a LOC3 log split on ", " onto a Loc3Message, using positions 2 to 10 because positions 0
 * and 1 carry the LOG, LOC3 prefix.
 */
package com.welvavex.unity.locator.parser

import com.welvavex.unity.locator.model.Loc3Message
import com.welvavex.unity.locator.model.LocMessage

object Loc3MessageParser {
    fun parse(fields: List<String>): Loc3Message {
        // toUInt fails with NumberFormatException on a minus sign, non-digits or a value above
        // UInt range.
        val logNumber = fields[2].toUInt()
        val locatorSerialNumber = fields[3]
        val locateFrequency = fields[4].toUInt()
        val measuredDepthOfUtility = fields[5].toUInt()
        val measuredLocateCurrent = fields[6].toUInt()
        // Used as an index, so "0" gives Forwards, and a number above 2 throws
        // ArrayIndexOutOfBoundsException.
        val measuredLocateSignalDirection = LocMessage.SignalDirection.values()[fields[7].toInt()]
        val locateMode = LocMessage.Mode.values()[fields[8].toInt()]
        val gain = fields[9].toUInt()
        val distanceFromLastLog = fields[10].toUInt()

        return Loc3Message(
            logNumber, locatorSerialNumber, locateFrequency, measuredDepthOfUtility, measuredLocateCurrent,
            measuredLocateSignalDirection, locateMode, gain, distanceFromLastLog
        )
    }
}
