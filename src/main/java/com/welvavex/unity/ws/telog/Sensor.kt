/*
 * Holds one sensor's index and enabled flag, read by Jackson while skipping unknown JSON fields.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Sensor {

    var sensorIndex : Long? = null

    var enabled : Boolean = false
}
