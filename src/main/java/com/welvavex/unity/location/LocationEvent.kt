/*
 * Carries one location reading; coordinates and error values default to 0.0 and can be set only
 * inside the class.
 */
package com.welvavex.unity.location

class LocationEvent
{
    val reportType = GUID()
    val timestamp = Timestamp()
    val sensorID = GUID()
    var latitude: Double = 0.0
       private set
    var longitude: Double = 0.0
        private set
    var altitude: Double = 0.0
        private set
    var errorRadius: Double = 0.0
        private set
    var altitudeError: Double = 0.0
        private set
}
