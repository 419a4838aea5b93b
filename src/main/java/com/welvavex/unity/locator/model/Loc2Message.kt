/*
 * Carries the same fields as Loc1Message but is a separate data class, so a Loc2Message never
 * equals a Loc1Message holding identical values.
 */
package com.welvavex.unity.locator.model

data class Loc2Message(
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
