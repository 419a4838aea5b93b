/*
 * Builds list-row models for a site's measurements. The secondary constructor derives the title,
 * subtitle, id and classId from a measurement, the unit map, the measurement types and the site.
 * loadMeasurements reads the configured URL parameter, finds the site item, then loads
 * measurements, units and types. It maps each measurement through a Creator, so callers can
 * produce subclasses, and the default creator builds the base type.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem

open class SiteMeasurementViewModel (
    var checked: Boolean = false,
    var visible: Boolean = false,
    var title: String,
    var subtitle: String,
    var id: Int,
    var colour: Int,
    var classId: Int
) {

    /**
     * Lets callers construct subclasses from the same four inputs that loadMeasurements gathers.
     */
    interface Creator<T: SiteMeasurementViewModel> {
        fun create(
            units: Map<Int?, MeasurementUnit>,
            site: DomainItem,
            measurement: SiteMeasurement,
            measurementTypes: List<MeasurementType>
        ): T
    }

    constructor(
        units: Map<Int?, MeasurementUnit>,
        site: DomainItem,
        measurement: SiteMeasurement,
        measurementTypes: List<MeasurementType>,
    ) : this(false, false, "", "", -1, -3355444, -1) {
        // With name "Flow" and a unit whose shortName is "l/s", the title is "Flow (l/s)". If no
        // unit matches, the title is the bare name, and a null name throws.
        var name = units[measurement.unitId?.toInt()]?.let { unit ->
            "${measurement.name} (${unit.shortName})"
        } ?: measurement.name!!
        title = name

        val measurementRawOrCalculatedText = if (measurement.isRaw == true)
            Platform.getInstance().getString(R.string.telog_measurement_raw)
        else
            Platform.getInstance().getString(R.string.telog_measurement_calculated)
        subtitle = Platform.getInstance().getString(R.string.bullet_template, site.externalId, measurementRawOrCalculatedText)

        // Throws if the measurement has no id, for example when it has not been read back from the
        // table.
        id = measurement.id!!

        // Uses the classId of the first type whose id equals the measurement's typeId. It falls
        // back to -1 when nothing matches or the typeId is null.
        classId = measurementTypes.filter { it.id == measurement.typeId?.toInt() }.let { measurementType ->
            measurementType.firstOrNull()?.classId
        } ?: -1
    }

    companion object {
        // Default creator builds plain view models.
        private val defaultCreator =  object: Creator<SiteMeasurementViewModel> {
            override fun create(
                units: Map<Int?, MeasurementUnit>,
                site: DomainItem,
                measurement: SiteMeasurement,
                measurementTypes: List<MeasurementType>,
            ) = SiteMeasurementViewModel(units, site, measurement, measurementTypes)
        }

        // Load measurements for a site.
        suspend fun loadMeasurements(siteId: Long): List<SiteMeasurementViewModel> {
            return loadMeasurements(siteId, defaultCreator)
        }

        suspend fun <T: SiteMeasurementViewModel> loadMeasurements(
            siteId: Long,
            creator: Creator<T>,
        ): List<T> {
            // Look up the site for its external id.
            val telogUrlParam = ConfigData.getGlobalParameter(null, "TELOG_DHS_TWA_URL")
            // The site is matched by its related id under this base URL, for example
            // "<param>/api/sites/" with the site id passed as text.
            val baseUrl = "${telogUrlParam.`val`}/api/sites/"
            val site = DomainItem.findByRelatedIdAndBaseUrl(siteId.toString(), baseUrl)

            val measurements = SiteMeasurement.findBySiteId(siteId)
            val units = MeasurementUnit.findAll()
            val measurementTypes = MeasurementType.findAll()
            return measurements.toList().map {
                // The unit map is cast without a check to the nullable-key map type that Creator
                // expects.
                creator.create(units as Map<Int?, MeasurementUnit>, site, it, measurementTypes)
            }
        }

    }
}
