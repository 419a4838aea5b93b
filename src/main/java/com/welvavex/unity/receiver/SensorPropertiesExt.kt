/*
 * Getters over ISsiSensorProperties that never return null. Each one looks up one property object
 * by its interface class with getProperty and casts the property's value. If the property or its
 * value is missing, it substitutes a fallback, so SensorProperties can always be filled. The
 * JvmName annotation gives Java callers the facade class SensorPropertiesKt.
 */
@file:JvmName("SensorPropertiesKt")

package com.welvavex.unity.receiver

import welvavex.jssi.interfaces.sensorproperties.IFirmwareUpdateRecommendedProperty
import welvavex.jssi.interfaces.sensorproperties.IInstalledMemoryProperty
import welvavex.jssi.interfaces.sensorproperties.ISensorFirmwareExpireDateProperty
import welvavex.jssi.interfaces.sensorproperties.ISensorFirmwareProperty
import welvavex.jssi.interfaces.sensorproperties.ISensorFirmwareWarrantyDateProperty
import welvavex.jssi.interfaces.sensorproperties.ISensorModelProperty
import welvavex.jssi.interfaces.sensorproperties.ISensorNameProperty
import welvavex.jssi.interfaces.sensorproperties.ISensorSerialNumberProperty
import welvavex.jssi.interfaces.sensorproperties.ISsiSensorProperties
import java.util.Date

/**
 * Returns "NA" when the property is absent or its value is null. A non-null value of another type
 * throws ClassCastException; the same holds for every getter below.
 */
fun ISsiSensorProperties.name(): String {
    val sensorNameProperty = getProperty(ISensorNameProperty::class.java) as ISensorNameProperty?
    return sensorNameProperty?.value as String? ?: "NA"
}

fun ISsiSensorProperties.model(): String {
    val sensorModelProperty = getProperty(ISensorModelProperty::class.java) as ISensorModelProperty?
    return sensorModelProperty?.value as String? ?: "NA"
}

fun ISsiSensorProperties.serialNumber(): String {
    val property = getProperty(ISensorSerialNumberProperty::class.java) as ISensorSerialNumberProperty?
    return property?.value as String? ?: "NA"
}

/**
 * An absent property reads as 0, so it cannot be told apart from a reported value of 0.
 */
fun ISsiSensorProperties.installedMemory(): Long {
    val property = getProperty(IInstalledMemoryProperty::class.java) as IInstalledMemoryProperty?
    return property?.value as Long? ?: 0
}

fun ISsiSensorProperties.firmware(): String {
    val property = getProperty(ISensorFirmwareProperty::class.java) as ISensorFirmwareProperty?
    return property?.value as String? ?: "NA"
}

/**
 * The fallback Date() is the current time at the call, so a missing warranty date looks like the
 * present moment.
 */
fun ISsiSensorProperties.firmwareWarrantyDate(): Date {
    val property = getProperty(ISensorFirmwareWarrantyDateProperty::class.java) as ISensorFirmwareWarrantyDateProperty?
    return property?.value as Date? ?: Date()
}

/**
 * Same fallback as the warranty date: the current time whenever the property or its value is
 * missing.
 */
fun ISsiSensorProperties.firmwareExpireDate(): Date {
    val property = getProperty(ISensorFirmwareExpireDateProperty::class.java) as ISensorFirmwareExpireDateProperty?
    return property?.value as Date? ?: Date()
}

/**
 * An absent property reads as false, the same as a sensor that explicitly recommends no update.
 */
fun ISsiSensorProperties.firmwareUpdateRecommended(): Boolean {
    val property =
        getProperty(IFirmwareUpdateRecommendedProperty::class.java) as IFirmwareUpdateRecommendedProperty?
    return property?.value as Boolean? ?: false
}
