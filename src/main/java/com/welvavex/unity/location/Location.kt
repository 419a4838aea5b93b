package com.welvavex.unity.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A WGS 84 position in degrees.
 */
data class Location(val latitude: Double, val longitude: Double) {

    /**
     * Great-circle (haversine) distance to the other location, in metres.
     */
    fun distanceFromLocation(other: Location): Double {
        val lat1 = Math.toRadians(latitude)
        val lat2 = Math.toRadians(other.latitude)
        val a = sin((lat2 - lat1) / 2).pow(2) +
                cos(lat1) * cos(lat2) * sin(Math.toRadians(other.longitude - longitude) / 2).pow(2)
        return 2 * 6371008.8 * asin(sqrt(a))
    }
}
