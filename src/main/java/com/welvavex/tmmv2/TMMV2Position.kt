package com.welvavex.tmmv2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Data class representing a position.
 *
 * @property latitude The *latitude* element as a number, or null if it is not numeric or NaN.
 * @property longitude The *longitude* element as a number, or null if it is not numeric or NaN.
 * @property altitude The *altitude* element as a number, or null if it is not numeric or NaN.
 * @property hrms The *hrms* element as a number, or null if it is not numeric or NaN.
 * @property vrms The *vrms* element as a number, or null if it is not numeric or NaN.
 * @property satelliteView A list of *satellites*.
 * @property sourceReferenceFrameEpoch The *sourceReferenceFrameEpoch* element as a number, or null if it is not numeric or NaN.
 * @property targetReferenceFrameEpoch The *targetReferenceFrameEpoch* element as a number, or null if it is not numeric or NaN.
 * @property isTIP Indicates true if TIP is enabled.
 */
@Serializable
data class TMMV2Position(
    @SerialName("latitude")
    private val latitudeJsonElement: JsonElement?,
    @SerialName("longitude")
    private val longitudeJsonElement: JsonElement?,
    @SerialName("altitude")
    private val altitudeJsonElement: JsonElement?,
    val speed: Double?,
    val bearing: Double?,
    val geoidModel: String?,
    @SerialName("hrms")
    private val hrmsJsonElement: JsonElement?,
    @SerialName("vrms")
    private val vrmsJsonElement: JsonElement?,
    val satellites: Int,
    val totalSatInUse: Int,
    val totalSatInView: Int,
    val pdop: Double?,
    val hdop: Double?,
    val vdop: Double?,
    val diffAge: Double?,
    val diffStatus: Int?,
    val diffID: String?,
    val receiverModel: String?,
    val mockProvider: String?,
    val appVersion: String?,
    val battery: Int?,
    val mslHeight: Float?,
    val undulation: Float?,
    val utcTimeStamp: String?,
    val gpsTimeStamp: String?,
    val satelliteView: List<Satellite>?,
    val subscriptionType: Int,
    val sourceReferenceFrameName: String?,
    @SerialName("sourceReferenceFrameEpoch")
    private val sourceReferenceFrameEpochJsonElement: JsonElement?,
    @SerialName("targetReferenceFrameEpoch")
    private val targetReferenceFrameEpochJsonElement: JsonElement?,
    val targetReferenceFrameName: String?,
    val imuAlignmentStatus: Int,
    val isTIP: Boolean,
    val pitch: Double?,
    val roll: Double?,
    val yaw: Double?,
    val pitchPrecision: Double?,
    val rollPrecision: Double?,
    val yawPrecision: Double?,
    val igsAntenna: String?,
    val antennaHeight: Double?,
    val solutionType: String?
) {
    // The raw JsonElement is kept so a quoted value such as "12.5" or "NaN" is accepted as well as
    // a bare number. doubleOrNull parses the primitive's content, so "12.5" gives 12.5. "NaN"
    // parses to NaN, which is mapped to null here, and a non-numeric string also gives null.
    val latitude: Double?
        get() = latitudeJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
    // Every getter here reparses its element on each read rather than caching the result. A hot
    // path should read it once into a local.
    val longitude: Double?
        get() = longitudeJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
    val altitude: Double?
        get() = altitudeJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
    val hrms: Double?
        get() = hrmsJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
    val vrms: Double?
        get() = vrmsJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
    // Epochs follow the same rule as the coordinates: a missing, non-numeric or NaN value reads as
    // null, never as zero.
    val sourceReferenceFrameEpoch: Double?
        get() = sourceReferenceFrameEpochJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
    val targetReferenceFrameEpoch: Double?
        get() = targetReferenceFrameEpochJsonElement?.jsonPrimitive?.doubleOrNull?.takeUnless { it.isNaN() }
}
