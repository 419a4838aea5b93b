/*
 * Holds accuracy limits as horizontal, vertical and general values in one unit, and turns that
 * unit into localized text.
 */
package com.welvavex.unity.json.config.formdefinition

import com.welvavex.unity.R
import com.welvavex.unity.util.getText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class AccuracyTolerance(val horizontal: Double?, val value: Double?, val vertical: Double?, val unit: String, val allowForceCollection: Boolean = false): java.io.Serializable {
    companion object {
        const val METER = "meter"
        const val FOOT = "foot"
        @JvmStatic
        fun fromString(accuracyTolerance: String): AccuracyTolerance {
            // Uses default Json settings, so unknown keys throw, and every field without a default
            // (even the nullable ones) must be present.
            return Json.decodeFromString(AccuracyTolerance.serializer(), accuracyTolerance)
        }
        @JvmStatic
        fun getUnitDisplayName(unit: String): String {
            // Matching is exact and case-sensitive: "Meter" or "yard" comes back unchanged.
            return if (unit == METER) {
                getText(R.string.accuracy_unit_meter)
            } else if (unit == FOOT) {
                getText(R.string.accuracy_unit_foot)
            } else {
                unit
            }
        }
    }
}
