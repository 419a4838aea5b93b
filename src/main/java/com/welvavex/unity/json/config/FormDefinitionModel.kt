/*
 * Holds a form definition as a mutable kotlinx.serialization class; every property has a default,
 * so keys missing from decoded JSON keep these values.
 */
package com.welvavex.unity.json.config

import kotlinx.serialization.Serializable

@Serializable
class FormDefinitionModel {
    var id: Long = -1
    var active: Int = 0
    var version: Int = 0
    var description = ""
    var attachmentTable: String? = null
    var disableDigitization = false
    var content = ""
    var dataCollection = false
    var exportable = false
    var cloneable = false
    var externalId = ""
    var dataDeletable = false
    var copyable = false
    var name = ""
    var gisMappingEnabled = false
    var scoringEnabled = false
    var reportEnabled = false
    var attachmentsGisEnabled = false
    var refreshIntervalSeconds = 0
    var formType = ""
    var map_layer = 0
    var geometry_type = 0
}
