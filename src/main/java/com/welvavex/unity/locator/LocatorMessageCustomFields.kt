/*
 * Holds one optional CustomFieldData slot for each LocatorMessage value, with the inch and feet
 * variants separate from their metric fields, plus a counter. Every slot starts null and the
 * counter starts at zero until callers assign them.
 */
package com.welvavex.unity.locator

import com.welvavex.unity.forms.CustomFieldData

/**
 * Represents the custom fields in the Unity Message
 */
internal class LocatorMessageCustomFields {
    /**
     * Nothing in this class updates the count, so it holds only what callers set.
     */
    var fieldCount: Int = 0
    var logNumber: CustomFieldData? = null
    var locatorSerialNumber: CustomFieldData? = null
    var locateFrequency: CustomFieldData? = null
    var measuredDepthOfUtilityMillimeters: CustomFieldData? = null
    var measuredDepthOfUtilityInches: CustomFieldData? = null
    var measuredLocateCurrent: CustomFieldData? = null
    var measuredLocateSignalDirection: CustomFieldData? = null
    var locateMode: CustomFieldData? = null
    var gain: CustomFieldData? = null
    var distanceFromLastLogMeters: CustomFieldData? = null
    var distanceFromLastLogFeet: CustomFieldData? = null
}
