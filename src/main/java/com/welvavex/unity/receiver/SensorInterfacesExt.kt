/*
 * Extension functions on ISensor that fetch typed views of one sensor and build its Bluetooth
 * connection parameter. Other code chains them, as getSubscriptions does with
 * withSubscriptionInterface.
 */
package com.welvavex.unity.receiver

import welvavex.jssi.connection.ConnectionParameterType
import welvavex.jssi.connection.IConnectionParameterBluetoothSettings
import welvavex.jssi.interfaces.ISensor
import welvavex.jssi.interfaces.SsiInterfaceType
import welvavex.jssi.interfaces.gnss.optioncode.ISsiOptionCode
import welvavex.jssi.interfaces.gnss.positioning.ISsiPositioning
import welvavex.jssi.interfaces.gnss.rtk.ISsiRTKSurvey
import welvavex.jssi.interfaces.gnss.satellites.ISsiSatellites
import welvavex.jssi.interfaces.power.ISsiPower
import welvavex.jssi.interfaces.sensorproperties.ISsiSensorProperties
import welvavex.jssi.interfaces.subscriptions.ISsiSubscriptions

/**
 * Asks the sensor for a BluetoothSettings parameter, casts it and sets the address inside apply,
 * so the configured parameter object itself is returned.
 */
fun ISensor.makeBluetoothSettingsParameter(address: String): IConnectionParameterBluetoothSettings {
    return (createConnectionParameter(ConnectionParameterType.BluetoothSettings) as IConnectionParameterBluetoothSettings).apply {
        this.address = address
    }
}

/**
 * Each with* function has the same pattern: getInterface with one SsiInterfaceType, then a cast to
 * the matching non-null interface type. A result of another type or null therefore throws instead
 * of returning null.
 */
fun ISensor.withSensorPropertiesInterface(): ISsiSensorProperties {
    return this.getInterface(SsiInterfaceType.SsiSensorProperties) as ISsiSensorProperties
}

fun ISensor.withPowerInterface(): ISsiPower {
    return this.getInterface(SsiInterfaceType.SsiPower) as ISsiPower
}

fun ISensor.withPositioningInterface(): ISsiPositioning {
    return this.getInterface(SsiInterfaceType.SsiPositioning) as ISsiPositioning
}

fun ISensor.withSurveyInterface(): ISsiRTKSurvey {
    return this.getInterface(SsiInterfaceType.SsiRTKSurvey) as ISsiRTKSurvey
}

fun ISensor.withSubscriptionInterface(): ISsiSubscriptions {
    return this.getInterface(SsiInterfaceType.SsiSubscriptions) as ISsiSubscriptions
}

fun ISensor.withOptionCodeInterface(): ISsiOptionCode {
    return this.getInterface(SsiInterfaceType.SsiOptionCode) as ISsiOptionCode
}

fun ISensor.withSatellitesInterface(): ISsiSatellites {
    return this.getInterface(SsiInterfaceType.SsiSatellites) as ISsiSatellites
}
