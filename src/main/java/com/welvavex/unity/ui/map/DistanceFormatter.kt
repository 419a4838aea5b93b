/*
 * Turns a signed distance in metres into a display string with two decimals and a unit suffix.
 * Metric output picks km, m or cm, and imperial output picks mi, ft or in. The choice compares
 * rounded magnitudes with fixed thresholds after the sign is removed, and the sign is added back
 * at the end.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.UnitSystem

class DistanceFormatter {
    companion object{


        const val FEET_TO_INCHES = 12.0
        const val YARDS_TO_FEET = 3.0
        const val MILES_TO_YARDS = 1760.0
        const val MILES_TO_FEET = MILES_TO_YARDS * YARDS_TO_FEET
        const val NAUTICAL_MILES_TO_FEET = 6080.0
        const val METRES_TO_DECIMETRES = 10.0
        const val METRES_TO_CENTIMETRES = 100.0
        const val METRES_TO_MILLIMETRES = 1000.0
        const val KILOMETRES_TO_METRES = 1000.0

        const val METRES_TO_FEET = 3.2808333333333333
        const val METRES_TO_INCHES = 39.37
        const val METRES_TO_MILES = 0.0006213699494949494

        /**
         * Uses String.format with the default locale, so the decimal separator follows that
         * locale. For example, format(1.234, 2) gives "1.23" where the separator is a dot.
         */
        fun format(value: Double, digits: Int): String {
            return String.format("%." + digits + "f", value)
        }

        @JvmStatic
        fun getDistanceText(distanceInMetres: Double, unitSystem: UnitSystem): String {
            var distanceString: String
            var distanceUnits: String
            val isNegative = distanceInMetres < 0
            var distanceInMeters = if (isNegative) -distanceInMetres else distanceInMetres
            if (unitSystem == UnitSystem.METRIC) {
                val distanceInCentimeters = distanceInMeters * METRES_TO_CENTIMETRES
                if (distanceInMeters == 0.0) {
                    distanceUnits = "m"
                    distanceString = format(distanceInMeters, 2)

                } else if (Math.round(distanceInMeters) >= KILOMETRES_TO_METRES) {
                    distanceUnits = "km"
                    distanceInMeters /= KILOMETRES_TO_METRES
                    distanceString = format(distanceInMeters, 2)
                } else if (Math.round(distanceInCentimeters) >= METRES_TO_CENTIMETRES) {
                    distanceUnits = "m"
                    distanceString = format(distanceInMeters, 2)

                } else {
                    distanceUnits = "cm"
                    distanceString = format(distanceInCentimeters, 2)
                }
            } else {
                // In imperial, miles start once the feet round to 5280. Feet start once the inches
                // round to 36, which is three feet. For example, 2 m is about 6.56 ft, or 78.7 in,
                // so the result is "6.56 ft".
                val distanceInFeet = distanceInMeters * METRES_TO_FEET
                val distanceInInches = distanceInFeet * FEET_TO_INCHES
                if (distanceInFeet == 0.0) {
                    distanceUnits = "ft"
                    distanceString = format(distanceInFeet, 2)
                } else if (Math.round(distanceInFeet) >= MILES_TO_FEET) {
                    distanceUnits = "mi"
                    distanceString = format(distanceInMeters * METRES_TO_MILES, 2)
                } else if (Math.round(distanceInInches) >= 36.0) {
                    distanceUnits = "ft"
                    distanceString = format(distanceInFeet, 2)
                } else {
                    distanceUnits = "in"
                    distanceString = format(distanceInInches, 2)
                }
            }
            if (isNegative) {
                distanceString = "-$distanceString"
            }
            return "$distanceString $distanceUnits"
        }
    }
}
