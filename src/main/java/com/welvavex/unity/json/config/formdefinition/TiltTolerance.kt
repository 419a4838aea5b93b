/*
 * Holds a tilt limit in one unit, with optional forced collection, and turns that unit into
 * localized text.
 */
package com.welvavex.unity.json.config.formdefinition

import com.welvavex.unity.R
import com.welvavex.unity.util.getText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class TiltTolerance(val value: Double, val unit: String, val allowForceCollection: Boolean = false): java.io.Serializable {
    companion object {
        const val DEGREE = "degree"
        @JvmStatic
        fun fromString(tiltTolerance: String): TiltTolerance {
            // Default Json settings apply, so value and unit are required and unknown keys throw.
            return Json.decodeFromString(TiltTolerance.serializer(), tiltTolerance)
        }

        @JvmStatic
        fun getUnitDisplayName(unit: String): String {
            // Only the exact string "degree" is localized; any other unit is returned unchanged.
            return if (DEGREE == unit) {
                getText(R.string.tilt_unit_degree)
            } else {
                unit
            }
        }
    }
}
