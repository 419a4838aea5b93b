/*
 * Data class pairing a record id with battery type, replacement date and comments.
 */
package com.welvavex.unity.ws.telog

data class BatteryReplacementModel(var recId: String, var batteryType: Int = 0, var replacementDate: String, var comments: String = "")
