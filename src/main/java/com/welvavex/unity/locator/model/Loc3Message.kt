/*
 * Holds one LOC3 log record, filled by Loc3MessageParser from split fields 2 through 10 in
 * declared order.
 */
package com.welvavex.unity.locator.model

data class Loc3Message(
    val logNumber: UInt,
    val locatorSerialNumber: String,
    val locateFrequency: UInt,
    val measuredDepthOfUtility: UInt,
    val measuredLocateCurrent: UInt,
    val measuredLocateSignalDirection: LocMessage.SignalDirection,
    val locateMode: LocMessage.Mode,
    val gain: UInt,
    val distanceFromLastLog: UInt
)
