/*
 * Holds one locator log record as immutable values, with unsigned numeric fields; as a data class
 * it gets value-based equals, hashCode, copy and componentN functions.
 */
package com.welvavex.unity.locator.model

data class Loc1Message(
    val logNumber: UInt,
    val locatorSerialNumber: String,
    val locateFrequency: UInt,
    val measuredDepthOfUtility: UInt,
    val measuredLocateCurrent: UInt,
    val measuredLocateSignalDirection: LocMessage.SignalDirection,
    val locateMode: LocMessage.Mode,
    val gain: UInt,
    val distanceFromLastLog: UInt,
)
