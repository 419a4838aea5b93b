/*
 * Builds a Unity-side position record from one positioning observation event. Each extension
 * function below looks up one observation type in the event's observation container and returns
 * null when there is no container or no observation of that type. toPositionMetaData asks the
 * factory for a fresh record, then copies in the values of each observation it finds. Absent
 * observations leave those fields as the factory created them. Order matters twice: extended DOP
 * overwrites plain DOP, and the RTK status starts as "Normal" and is replaced only when an error
 * status is reported.
 */
package com.welvavex.unity.receiver

import com.welvavex.common.location.PositionMetaDataFactory
import com.welvavex.common.location.PositioningConfigUtils
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.model.location.PositioningConfig
import welvavex.jssi.interfaces.gnss.Coordinates
import welvavex.jssi.interfaces.gnss.positioning.GNSSObservationType
import welvavex.jssi.interfaces.gnss.positioning.ICoordinateObservation
import welvavex.jssi.interfaces.gnss.positioning.ICorrectionAgeObservation
import welvavex.jssi.interfaces.gnss.positioning.IDilutionOfPrecisionObservation
import welvavex.jssi.interfaces.gnss.positioning.IExtendedDilutionOfPrecisionObservation
import welvavex.jssi.interfaces.gnss.positioning.IGPSTimeObservation
import welvavex.jssi.interfaces.gnss.positioning.IPrecisionObservation
import welvavex.jssi.interfaces.gnss.positioning.IRTKStatusObservation
import welvavex.jssi.interfaces.gnss.positioning.IReferenceSystemObservation
import welvavex.jssi.interfaces.gnss.positioning.ISatellitesObservation
import welvavex.jssi.interfaces.gnss.positioning.ISolutionTypeObservation
import welvavex.jssi.interfaces.gnss.positioning.IVelocityObservation
import welvavex.jssi.interfaces.gnss.positioning.PositioningObservationEvent
import welvavex.jssi.interfaces.gnss.positioning.RTKErrorStatus
import welvavex.jssi.interfaces.gnss.positioning.SolutionType

/**
 * Converts the current observations in this [PositioningObservationEvent] to a [BasePositionMetaData] for use on Unity.
 */
internal fun PositioningObservationEvent.toPositionMetaData(positioningConfig: PositioningConfig?, sensorProperties: SensorProperties): BasePositionMetaData? {
    // A null from the factory skips the whole block, and the function falls through to return
    // null; otherwise the non-local return inside let hands back the filled record.
    PositionMetaDataFactory.getInstance().createPositionMetaData()?.let { metadata ->

        metadata.source = "FX_External_${BasePositionMetaData.getModel(sensorProperties.name)}"

        // Coordinates
        coordinate()?.let { coord ->

            val latitude = Math.toDegrees(coord.latitude)
            // Math.toDegrees means the receiver reports latitude and longitude in radians, for
            // example 0.5 rad becomes about 28.65 degrees.
            val longitude = Math.toDegrees(coord.longitude)

            // x is the east coordinate (longitude) and y the north coordinate (latitude), so they
            // are deliberately crossed relative to the order in which they were computed.
            metadata.x = longitude
            metadata.y = latitude

            // The raw fields get the same degree values as x and y at this point.
            metadata.rawX = longitude
            metadata.rawY = latitude

            // An overridden antenna height is subtracted from the ellipsoidal height.
            if (positioningConfig != null && !positioningConfig.getOverriddenAntennaHeight()!!.isNaN()) {
                // For example, a receiver height of 105.0 with an overridden antenna height of 2.0
                // gives hae 103.0 and records antennaHeight 2.0; a NaN override leaves hae at the
                // reported height and antennaHeight untouched.
                metadata.hae = coord.height - positioningConfig.getOverriddenAntennaHeight()!!
                metadata.antennaHeight = positioningConfig.getOverriddenAntennaHeight()
            } else {
                metadata.hae = coord.height
            }

            // The geoid lookup takes longitude before latitude, and it runs after hae is set so
            // the separation is applied to the final ellipsoidal height.
            val geoidSeparation = PositioningConfigUtils.getInstance().getGeoidSeparation(longitude, latitude)
            val geoidName = PositioningConfigUtils.getInstance().getConfiguredGeoidName()
            metadata.applyGeoidSeparation(geoidSeparation, geoidName)
        }

        // Precision
        precision()?.let { precision ->
            metadata.horizontalAccuracy = precision.horizontalPrecision
            metadata.verticalAccuracy = precision.verticalPrecision
        }

        // Solution Type
        solutionType()?.let { solution ->
            solution.solutionType?.let {
                // Several receiver solution types collapse into one Unity fix type: HDRTK becomes
                // RTK, and RTX, XFillRTX and RTXCode all become RTX. Any value not listed maps to
                // UNKNOWN.
                val fixType = when (solution.solutionType) {
                    SolutionType.Autonomous -> BasePositionMetaData.FixType.GPS
                    SolutionType.RTKFloat -> BasePositionMetaData.FixType.RTK_Float
                    SolutionType.RTKFixed -> BasePositionMetaData.FixType.RTK_Fixed
                    SolutionType.HDRTK -> BasePositionMetaData.FixType.RTK
                    SolutionType.Differential -> BasePositionMetaData.FixType.DGPS
                    SolutionType.RTX -> BasePositionMetaData.FixType.RTX
                    SolutionType.XFill -> BasePositionMetaData.FixType.XFill
                    SolutionType.SBAS -> BasePositionMetaData.FixType.SBAS
                    SolutionType.XFillRTX -> BasePositionMetaData.FixType.RTX
                    SolutionType.RTXCode -> BasePositionMetaData.FixType.RTX
                    else -> BasePositionMetaData.FixType.UNKNOWN
                }
                // The fix type is passed as its string form together with the possibly null
                // config.
                metadata.setFixType(positioningConfig, fixType.toString())
            }
        }

        // Satellites
        satellites()?.let { satellites ->
            metadata.satellites = satellites.numberOfSatellites
        }

        // DOP
        dilutionOfPrecision()?.let { dop ->
            metadata.hdop = dop.hdop
            metadata.pdop = dop.pdop
            metadata.vdop = dop.vdop
        }

        // Extended DOP is applied second, so when both DOP observations exist, its hdop, pdop and
        // vdop win.
        extendedDilutionOfPrecision()?.let { dop ->
            metadata.hdop = dop.hdop
            metadata.pdop = dop.pdop
            metadata.vdop = dop.vdop
        }

        // GNSS Time
        gpsTime()?.let { gpsTime ->
            metadata.dateTime = gpsTime.gpsTime
        }

        // Velocity
        velocity()?.let { velocity ->
            metadata.bearing = Math.toDegrees(velocity.heading)

            // Speed is the magnitude of the horizontal and vertical components, for example
            // horizontal 3 and vertical 4 give 9 + 16 = 25, then sqrt gives 5.
            var computedSpeed = Math.pow(Math.abs(velocity.horizontal), 2.0) + Math.pow(Math.abs(velocity.vertical), 2.0)
            // A NaN sum fails the > 0 test, so bad components yield 0.0 instead of NaN.
            computedSpeed = if (computedSpeed > 0) Math.sqrt(computedSpeed) else 0.0
            metadata.speed = computedSpeed
        }

        // Correction Age
        correctionAge()?.let { correction ->
            metadata.correctionAge = correction.age.totalMilliseconds.toLong()
        }

        // Reference Systems
        referenceSystem()?.let { refSystem ->
            metadata.epoch = refSystem.epoch
            // Plate and frame are stored as their text form.
            metadata.tectonicPlate = refSystem.tectonicPlate.toString()
            metadata.referenceSystem = refSystem.referenceFrame.toString()
        }

        // RTK Status
        metadata.rtkStatus = "Normal"
        // "Normal" stays when there is no RTK status observation or its error status is null.
        rtkStatus()?.let { status ->
            status.rtkErrorStatus?.let {
                 // Every listed error status is stored as its own name; any other value is stored
                 // as the literal "Unknown rtkErrorStatus".
                 val errorStatus = when (it) {
                    RTKErrorStatus.RadioLinkDown -> it.name
                    RTKErrorStatus.DataNotSynced -> it.name
                    RTKErrorStatus.NoBaseStation -> it.name
                    RTKErrorStatus.NewBaseStationDetectedWait -> it.name
                    RTKErrorStatus.LowRefStationSVSignalStrength -> it.name
                    RTKErrorStatus.LowRoverSVSignalStrength -> it.name
                    RTKErrorStatus.WaitingForL2BaseData -> it.name
                    RTKErrorStatus.WaitingForL2SVsAtRover -> it.name
                    RTKErrorStatus.RMSExceedsLimit -> it.name
                    RTKErrorStatus.PDOPExceedsMask -> it.name
                    RTKErrorStatus.RTKUnableToInitialize -> it.name
                    RTKErrorStatus.LessThan5SVs -> it.name
                    RTKErrorStatus.InsufficientAveraging -> it.name
                    RTKErrorStatus.InsufficientL2Measurement -> it.name
                    RTKErrorStatus.NoRTXOffshore -> it.name
                    else -> "Unknown rtkErrorStatus"
                }
                metadata.rtkStatus = errorStatus
            }
        }

        return metadata
    }
    // Reached only when the factory produced no record.
    return null
}

/**
 * The return inside run exits the whole function with the cast observation's coordinates; the
 * trailing null is the run result when the type is absent, and a null container makes the ?. chain
 * yield null directly.
 */
fun PositioningObservationEvent.coordinate(): Coordinates? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.Coordinate)) {
            return (getObservation(GNSSObservationType.Coordinate) as ICoordinateObservation?)?.coordinates
        }
        null
    }
}

/**
 * Same lookup pattern as coordinate(), but it returns the observation itself, not a field of it.
 */
fun PositioningObservationEvent.precision(): IPrecisionObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.Precision)) {
            return (getObservation(GNSSObservationType.Precision) as IPrecisionObservation?)
        }
        null
    }
}

fun PositioningObservationEvent.solutionType(): ISolutionTypeObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.SolutionType)) {
            return (getObservation(GNSSObservationType.SolutionType) as ISolutionTypeObservation?)
        }
        null
    }
}

fun PositioningObservationEvent.satellites(): ISatellitesObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.Satellites)) {
            return (getObservation(GNSSObservationType.Satellites) as ISatellitesObservation?)
        }
        null
    }
}

/**
 * Its values survive in the record only when no extended DOP observation is present.
 */
fun PositioningObservationEvent.dilutionOfPrecision(): IDilutionOfPrecisionObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.DilutionOfPrecision)) {
            return (getObservation(GNSSObservationType.DilutionOfPrecision) as IDilutionOfPrecisionObservation?)
        }
        null
    }
}

/**
 * Read after dilutionOfPrecision by the converter, so it takes precedence.
 */
fun PositioningObservationEvent.extendedDilutionOfPrecision(): IExtendedDilutionOfPrecisionObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.ExtendedDilutionOfPrecision)) {
            return (getObservation(GNSSObservationType.ExtendedDilutionOfPrecision) as IExtendedDilutionOfPrecisionObservation?)
        }
        null
    }
}

fun PositioningObservationEvent.gpsTime(): IGPSTimeObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.GPSTime)) {
            return (getObservation(GNSSObservationType.GPSTime) as IGPSTimeObservation?)
        }
        null
    }
}

/**
 * The heading is in radians, since the converter passes it through Math.toDegrees for the bearing.
 */
fun PositioningObservationEvent.velocity(): IVelocityObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.Velocity)) {
            return (getObservation(GNSSObservationType.Velocity) as IVelocityObservation?)
        }
        null
    }
}

/**
 * The converter truncates the age's total milliseconds to a Long, so 1500.7 ms is stored as 1500.
 */
fun PositioningObservationEvent.correctionAge(): ICorrectionAgeObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.CorrectionAge)) {
            return (getObservation(GNSSObservationType.CorrectionAge) as ICorrectionAgeObservation?)
        }
        null
    }
}

fun PositioningObservationEvent.referenceSystem(): IReferenceSystemObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.ReferenceSystem)) {
            return (getObservation(GNSSObservationType.ReferenceSystem) as IReferenceSystemObservation?)
        }
        null
    }
}

/**
 * Without this observation, the record keeps its default RTK status.
 */
fun PositioningObservationEvent.rtkStatus(): IRTKStatusObservation? {
    return observationContainer?.run {
        if (hasObservation(GNSSObservationType.RTKStatus)) {
            return (getObservation(GNSSObservationType.RTKStatus) as IRTKStatusObservation?)
        }
        null
    }
}
