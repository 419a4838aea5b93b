/*
 * Converts one receiver position into a new metadata object from the factory, copying coordinates,
 * accuracy, tilt and correction fields, choosing heights by one of three rules and parsing the
 * receiver's UTC timestamp. Status and subscription codes are mapped to fixed labels or localized
 * strings. A null position yields null; otherwise a filled object is returned, with the current
 * time standing in for a missing or unparsable timestamp.
 */
package com.welvavex.tmmv2

import com.welvavex.common.Platform
import com.welvavex.common.location.PositionMetaDataFactory
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.model.location.PositioningConfig
import com.welvavex.unity.R
import com.welvavex.unity.util.getText
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.abs

internal object MakeUnityPositionMetaData {

    @JvmStatic
    fun makePositionMetaData(
        positionData: TMMV2Position?,
        positioningConfig: PositioningConfig?,
        sourcePrefix: String) : BasePositionMetaData? {

        if (positionData == null) {
            return null
        }

        val result: BasePositionMetaData = PositionMetaDataFactory.getInstance().createPositionMetaData()

        // A missing longitude or latitude becomes 0.0 rather than null.
        result.x = positionData.longitude ?: 0.0
        result.y = positionData.latitude ?: 0.0

        result.rawX = result.x
        result.rawY = result.y

        result.rawHamsl = positionData.mslHeight?.toDouble()

        result.antennaHeight = 0.0

        result.rawTilt = BasePositionMetaData.calculateTilt(positionData.pitch, positionData.roll)
        result.tilt = result.rawTilt

        result.tiltX = positionData.pitch
        result.tiltY = positionData.roll

        val antennaHeightFromTmm = positionData.antennaHeight

        // Tilt-compensated positions take their ground coordinates, heights and antenna height
        // straight from the receiver.
        if (positionData.isTIP) {
            result.isTiltCompensatedPosition = true
            result.groundX = positionData.longitude
            result.groundY = positionData.latitude
            result.antennaHeight = positionData.antennaHeight
            result.hae = positionData.altitude
            result.hamsl = positionData.mslHeight?.toDouble()

        } else if ((antennaHeightFromTmm != null) && (abs(antennaHeightFromTmm) > 0.0001)) {
            result.hae = positionData.altitude
            result.hamsl = positionData.mslHeight?.toDouble()
            result.antennaHeight = antennaHeightFromTmm

        } else {
            // No antenna height from the receiver: subtract the configured one from the heights
            val antennaHeight = positioningConfig?.overriddenAntennaHeight ?: 0.0

            // Example: an altitude of 100.0 with an override of 2.0 gives hae 98.0; without a
            // config the override is 0.0 and the heights pass through.
            result.antennaHeight = antennaHeight
            result.hae = positionData.altitude?.minus(antennaHeight)
            result.hamsl = positionData.mslHeight?.minus(antennaHeight)
        }

        result.horizontalAccuracy = positionData.hrms

        result.verticalAccuracy = positionData.vrms

        result.bearing = positionData.bearing

        result.speed = positionData.speed

        result.pdop = positionData.pdop

        result.hdop = positionData.hdop

        result.geoidModel = positionData.geoidModel

        result.battery = positionData.battery

        result.satellites = positionData.satellites

        // A new formatter is made on each call so that no SimpleDateFormat, which is not
        // thread-safe, is shared. The zone is set because the pattern carries none, so the time is
        // read as UTC.
        val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        utcFormat.timeZone = TimeZone.getTimeZone("UTC")

        var utcDateTime =  Date()
        if (positionData.utcTimeStamp != null) {
            utcDateTime = try {
                // The parse ignores any text after the milliseconds, and a failure falls back to
                // the current time.
                utcFormat.parse(toMillisFraction(positionData.utcTimeStamp)) ?: Date()
            } catch (e: ParseException) {
                Date()
            }
        }
        result.dateTime = utcDateTime

        result.source = sourcePrefix + BasePositionMetaData.getModel(positionData.receiverModel)

        // WGS84
        result.spatialReference = 4326

        result.tiltPitch = positionData.pitch

        result.tiltRoll = positionData.roll

        result.tiltYaw = positionData.yaw

        result.tiltPitchPrecision = positionData.pitchPrecision

        result.tiltRollPrecision = positionData.rollPrecision

        result.tiltYawPrecision = positionData.yawPrecision

        result.unityVersion = Platform.getInstance().displayVersion

        result.correctionSrs = positionData.diffID

        result.correctionAge = positionData.diffAge?.toLong()

        // Any status value not listed here, including null, gets the "Android_Unknown_" label.
        result.fixType = when (positionData.diffStatus) {
            1 -> "TMM_Autonomous"
            2 -> "TMM_DGPS"
            5 -> "TMM_Float"
            4 -> "TMM_Fixed"
            else -> "Android_Unknown_"
        }

        // Any subscription type not listed here, including null, leaves the status empty.
        result.rtkStatus = when (positionData.subscriptionType) {
            0 -> getText(R.string.tmm_subscription_type_free)
            1 -> getText(R.string.tmm_subscription_type_meter)
            3 -> getText(R.string.tmm_subscription_type_decimeter)
            2 -> getText(R.string.tmm_subscription_type_submeter)
            4 -> getText(R.string.tmm_subscription_type_precision)
            5 -> getText(R.string.tmm_subscription_type_precision_on_demand)
            100 -> getText(R.string.tmm_subscription_type_gnss_receiver)
            else -> ""
        }

        return result
    }

    // Scales the fractional second to exactly three digits so it is read as milliseconds.
    private fun toMillisFraction(timeStamp: String?): String? {
        // SimpleDateFormat reads "SSS" as a count of milliseconds, so ".5" would mean 5 ms. This
        // step turns "10:20:30.5Z" into "10:20:30.500Z" and "30.123456" into "30.123".
        if (timeStamp == null) return null
        val dot = timeStamp.lastIndexOf('.')
        // Text without a dot is returned unchanged; it cannot match the literal dot in the
        // pattern, so parsing it falls back to the current time.
        if (dot < 0) return timeStamp
        var end = dot + 1
        // The scan stops at the first non-digit, so a zone suffix after the fraction is kept.
        while (end < timeStamp.length && timeStamp[end].isDigit()) end++
        val fraction = timeStamp.substring(dot + 1, end).take(3).padEnd(3, '0')
        return timeStamp.substring(0, dot + 1) + fraction + timeStamp.substring(end)
    }
}
