/*
 * Describes one saved search record as exchanged in JSON, where each @SerialName keeps the wire
 * key's exact PascalCase spelling while the Kotlin property uses camelCase. kotlinx.serialization
 * fills the constructor from the decoded keys, and the class carries no logic of its own.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is a nullable var that defaults to null, so a payload missing any key still
 * decodes and that field stays null. Unless the Json instance sets encodeDefaults, fields still
 * null are left out when encoding. The searchFor, sharedWithin and startDayOfWeek values go
 * through the serializers of their own types.
 */
@Serializable
data class SearchDefinitionName(
    @SerialName("AlternateCsvUrl")
    var alternateCsvUrl: String? = null,
    @SerialName("AlternateMapUrl")
    var alternateMapUrl: String? = null,
    @SerialName("AlternateServiceUrl")
    var alternateServiceUrl: String? = null,
    @SerialName("AlternateShapeFileUr")
    var alternateShapeFileUr: String? = null,
    @SerialName("ApplyToEntity")
    var applyToEntity: String? = null,
    @SerialName("ApplyToEventLayer")
    var applyToEventLayer: Boolean? = null,
    @SerialName("ApplyToInbox")
    var applyToInbox: Boolean? = null,
    @SerialName("CalculationId")
    var calculationId: Int? = null,
    @SerialName("CsvUrl")
    var csvUrl: String? = null,
    @SerialName("DateTimeModified")
    var dateTimeModified: String? = null,
    @SerialName("Description")
    var description: String? = null,
    @SerialName("DomainId")
    var domainId: Int? = null,
    @SerialName("EmployeeName")
    var employeeName: String? = null,
    @SerialName("EmployeeSid")
    var employeeSid: Int? = null,
    @SerialName("EnableEurl")
    var enableEUrl: String? = null,
    @SerialName("Keywords")
    var keywords: String? = null,
    @SerialName("MapUrl")
    var mapUrl: String? = null,
    @SerialName("SearchFor")
    var searchFor: SearchType? = null,
    @SerialName("SearchId")
    var searchId: Int? = null,
    @SerialName("SearchName")
    var searchName: String? = null,
    @SerialName("ServiceUrl")
    var serviceUrl: String? = null,
    @SerialName("ShapeFileUrl")
    var shapeFileUrl: String? = null,
    @SerialName("SharedWithin")
    var sharedWithin: ApplyLevel? = null,
    @SerialName("StartDayOfWeek")
    var startDayOfWeek: DayOfWeek? = null,
    @SerialName("TableName")
    var tableName: String? = null
)
