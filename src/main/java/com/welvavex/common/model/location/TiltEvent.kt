/*
 * Holds one tilt reading as two optional axis values stamped with the time it was created; it
 * counts as valid only while both values are present, neither is NaN, and it is less than 500 ms
 * old.
 */
package com.welvavex.common.model.location

import java.util.Date
import java.util.Locale

class TiltEvent (
    val x: Double?,
    val y: Double?
) {
    object TiltEvent_2 {
        const val STALE_MAX_MILLIS = 500
    }

    val date = Date()

    fun combinedTilt() = BasePositionMetaData.calculateTilt(x, y)


    fun isValid(): Boolean =
        x != null
                && y != null
            && !x.isNaN()
                && !y.isNaN()
                && (Date().time - date.time) < TiltEvent_2.STALE_MAX_MILLIS

    companion object {

        @JvmStatic fun displayText (value : Double?): String? {

            val result = with(value) {
                // Null or NaN gives an empty string; any other value gets four decimals with the
                // default locale's grouping.
                if (this != null && !this.isNaN()) String.format(Locale.getDefault(), "%1$,.4f",this) else ""
            }
            return result
        }
    }
}
