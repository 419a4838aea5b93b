/*
 * Holds one sensor's configuration as a mutable Serializable bean that Jackson fills from JSON,
 * with every field nullable so absent keys stay null. Gson deep-copies an instance, and
 * sensorParametersValid checks the free-form parameter map against the companion's range
 * constants. Each parameter is read through toString, so numbers and numeric strings are treated
 * alike.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.Gson
import java.io.Serializable

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
class TelogSensor : Serializable {
    var recId: String? = null

    var sensorIndex: Long? = null

    var enabled: Boolean? = null
        @JsonProperty("enabled")
        set

    var sensorType: Long? = null

    var description: String? = null

    var sampleRate: Long? = null

    var sampleRateTimeBase: Long? = null

    var intervalLength: Long? = null

    var excitationType: Long? = null

    var preExcitationDelay: Long? = null

    var postExcitationDelay: Long? = null

    var sensorPort: Long? = null

    var sensorPortName: String? = null

    var uartInterface: Long? = null

    var protocolType: Long? = null

    var slaveAddress: Long? = null

    var baudrate: Long? = null

    var dataBits: Long? = null

    var parity: Long? = null

    var stopBits: Long? = null

    var lookupEnabled: Boolean? = null
        @JsonProperty("lookupEnabled")
        set

    var lookupIndex: Long? = null

    var retryCount: Long? = null

    var responseTimeout: Long? = null

    /**
     * Values are read only through toString in sensorParametersValid, so a number 12, a Double
     * 12.0 or the string "12" all parse to the same Float.
     */
    var sensorParameters: Map<String, Any>? = null

    override fun toString(): String {
        // Null fields print as the text null, so a fresh instance shows "null: null - null".
        return "$sensorIndex: $description - $sensorPortName"
    }

    fun clone(): TelogSensor {
        val gson = Gson()
        // The copy is a full JSON round trip, so numbers inside sensorParameters come back from
        // Gson as Double, such as 5 becoming 5.0, which still passes validation.
        val json = gson.toJson(this, TelogSensor::class.java)
        return gson.fromJson(json, TelogSensor::class.java)
    }

    companion object {
        const val SENSOR_TYPE_MASSA = 5L

        const val SENSOR_PARAM_SENSOR_OFFSET = "SensorOffset"
        const val SENSOR_PARAM_MIN_DISTANCE = "MinDistance"
        const val SENSOR_PARAM_MAX_DISTANCE_DEVIATION = "MaxDistanceDeviation"
        const val SENSOR_PARAM_MIN_SIGNAL_STRENGTH = "MinSignalStrength"

        /**
         * Bounds are inclusive: 5000 passes, 5000.5 fails.
         */
        const val SENSOR_OFFSET_MIN_VALUE = 0
        const val SENSOR_OFFSET_MAX_VALUE = 5000

        const val MIN_DISTANCE_MIN_VALUE = 1
        const val MIN_DISTANCE_MAX_VALUE = 100

        const val MAX_DISTANCE_DEVIATION_MIN_VALUE = 0
        const val MAX_DISTANCE_DEVIATION_MAX_VALUE = 50
    }

    /**
     * Validates the sensor parameters
     * 
     * Validation rules:
     * - SensorOffset must be present and between 0-5000
     * - MinDistance must be present and between 1-100
     * - MaxDistanceDeviation must be present and between 0-50
     * - SensorOffset must be greater than MinDistance
     * 
     * @return true if there are no parameters or all parameters are valid, false otherwise
     */
    fun sensorParametersValid(): Boolean {
        // A null or empty map counts as valid, so a sensor with no parameters is accepted.
        val params = sensorParameters ?: return true
        

        if (params.isEmpty()) {
            return true
        }
        
        // A missing key or null value yields an empty string, which fails, as does text like "abc"
        // that toFloatOrNull rejects.
        val sensorOffsetStr = params[SENSOR_PARAM_SENSOR_OFFSET]?.toString() ?: ""
        val sensorOffset = sensorOffsetStr.toFloatOrNull()
        if (sensorOffsetStr.isEmpty() || sensorOffset == null || sensorOffset < SENSOR_OFFSET_MIN_VALUE || sensorOffset > SENSOR_OFFSET_MAX_VALUE) {
            return false
        }
        
        // Validate MinDistance (required, range 1-100)
        val minDistanceStr = params[SENSOR_PARAM_MIN_DISTANCE]?.toString() ?: ""
        val minDistance = minDistanceStr.toFloatOrNull()
        
        if (minDistanceStr.isEmpty() || minDistance == null || minDistance < MIN_DISTANCE_MIN_VALUE || minDistance > MIN_DISTANCE_MAX_VALUE) {
            return false
        }
        
        // Offset 50 with MinDistance 80 passes both range checks but fails here, while 150 with 80
        // continues; equal values also fail.
        if (sensorOffset <= minDistance) {
            return false
        }
        
        val maxDistanceDeviationStr = params[SENSOR_PARAM_MAX_DISTANCE_DEVIATION]?.toString() ?: ""
        val maxDistanceDeviation = maxDistanceDeviationStr.toFloatOrNull()
        if (maxDistanceDeviationStr.isEmpty() || maxDistanceDeviation == null || maxDistanceDeviation < MAX_DISTANCE_DEVIATION_MIN_VALUE || maxDistanceDeviation > MAX_DISTANCE_DEVIATION_MAX_VALUE) {
            return false
        }
        
        return true
    }
}
