/*
 * Flattens a parsed LOC1 message into a plain data class of Int, String and Double values, and
 * adds unit-converted copies of depth and distance. The companion factory reads each field from
 * the source message and builds the result in a single constructor call, so no state is kept
 * between calls.
 */
package com.welvavex.unity.locator

import com.welvavex.unity.locator.model.Loc1Message

/**
 * Represents a simplified message from a LOC1 message
 */
internal data class LocatorMessage(
    val logNumber: Int,
    val locatorSerialNumber: String,
    val locateFrequency: Int,
    val measuredDepthOfUtilityMillimeters: Int,
    val measuredDepthOfUtilityInches: Double,
    val measuredLocateCurrent: Double,
    val measuredLocateSignalDirection: Int,
    val locateMode: Int,
    val gain: Int,
    val distanceFromLastLogMeters: Int,
    val distanceFromLastLogFeet: Double
) {
    companion object {
        /**
         * Convenience method to create a LocatorMessage from a LOC1 message
         */
        @ExperimentalUnsignedTypes
        @JvmStatic
        fun fromLoc1Message(loc1Message: Loc1Message): LocatorMessage {
            // Depth is treated as millimeters, and dividing by 25.4 gives inches, so 254 becomes
            // 10.0.
            val depth = loc1Message.measuredDepthOfUtility
            // Signal direction and locate mode are shifted up by one, so a value of 0 is stored as
            // 1; distance is multiplied by 3.281 for feet, so 10 meters becomes 32.81.
            return LocatorMessage(
                logNumber = loc1Message.logNumber.toInt(),
                locatorSerialNumber = loc1Message.locatorSerialNumber,
                locateFrequency = loc1Message.locateFrequency.toInt(),
                measuredDepthOfUtilityMillimeters = loc1Message.measuredDepthOfUtility.toInt(),
                measuredDepthOfUtilityInches = depth.toDouble() / 25.4,
                measuredLocateCurrent = loc1Message.measuredLocateCurrent.toDouble(),
                measuredLocateSignalDirection = loc1Message.measuredLocateSignalDirection.value + 1,
                locateMode = loc1Message.locateMode.value + 1,
                gain = loc1Message.gain.toInt(),
                distanceFromLastLogMeters = loc1Message.distanceFromLastLog.toInt(),
                distanceFromLastLogFeet = loc1Message.distanceFromLastLog.toDouble() * 3.281 // meters to feet
            )
        }
    }
}
