/*
 * Immutable snapshot of a sensor's descriptive properties. It is built either field by field or
 * from an ISsiSensorProperties through the secondary constructor.
 */
package com.welvavex.unity.receiver

import welvavex.jssi.interfaces.sensorproperties.ISsiSensorProperties
import java.util.Date

/**
 * Copy from [ISsiSensorProperties]
 */
data class SensorProperties(
    val name: String,
    val model: String,
    val serialNumber: String,
    val installedMemory: Long,
    val firmware: String,
    val firmwareWarrantyDate: Date,
    val firmwareExpireDate: Date,
    val firmwareUpdateRecommended: Boolean,
) {
    /**
     * Reads every value once through the extension getters in SensorPropertiesExt. Missing
     * properties arrive as their fallbacks ("NA", 0, the current Date or false) instead of null.
     */
    constructor(properties: ISsiSensorProperties) : this(
        name = properties.name(),
        model = properties.model(),
        serialNumber = properties.serialNumber(),
        installedMemory = properties.installedMemory(),
        firmware = properties.firmware(),
        firmwareWarrantyDate = properties.firmwareWarrantyDate(),
        firmwareExpireDate = properties.firmwareExpireDate(),
        firmwareUpdateRecommended = properties.firmwareUpdateRecommended(),
    )

    /**
     * Replaces the data-class default with one name = value pair per line. trimIndent removes the
     * common indentation and the blank first and last lines.
     */
    override fun toString(): String {
        return """
        name = $name,
        model = $model,
        serialNumber = $serialNumber,
        installedMemory = $installedMemory,
        firmware = $firmware,
        firmwareWarrantyDate = $firmwareWarrantyDate,
        firmwareExpireDate = $firmwareExpireDate,
        firmwareUpdateRecommended = $firmwareUpdateRecommended
        """.trimIndent()
    }
}
