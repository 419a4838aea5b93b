/*
 * Holds one entity field configuration record that kotlinx.serialization reads from and writes to
 * JSON, mapping PascalCase keys onto Kotlin properties. Every property is nullable and defaults to
 * null, so any key missing from the input decodes to null rather than failing. Tag is kept as a
 * raw JsonElement, so whatever JSON shape arrives there passes through without a fixed type.
 */
package com.welvavex.cityworks.api.models.entity

import kotlinx.serialization.json.JsonElement

/**
 * Each SerialName must match its JSON key exactly, case included. Renaming a Kotlin property
 * leaves the wire format unchanged, but editing a SerialName changes it. The Boolean and Int
 * fields are nullable so that an absent value stays distinct from false or 0. Because this is a
 * data class, equality and copy cover all 23 properties.
 */
@kotlinx.serialization.Serializable
data class EntityConfiguration(
    @kotlinx.serialization.SerialName("CondScoreDateField")
    var condScoreDateField: String? = null,
    @kotlinx.serialization.SerialName("CondScoreField")
    var condScoreField: String? = null,
    @kotlinx.serialization.SerialName("EntityType")
    var entityType: String? = null,
    @kotlinx.serialization.SerialName("EntityUidField")
    var entityUidField: String? = null,
    @kotlinx.serialization.SerialName("FacilityIdField")
    var facilityIdField: String? = null,
    @kotlinx.serialization.SerialName("FieldAlias")
    var fieldAlias: String? = null,
    @kotlinx.serialization.SerialName("FieldBackColor")
    var fieldBackColor: String? = null,
    @kotlinx.serialization.SerialName("FieldFontBold")
    var fieldFontBold: Boolean? = null,
    @kotlinx.serialization.SerialName("FieldForeColor")
    var fieldForeColor: String? = null,
    @kotlinx.serialization.SerialName("FieldName")
    var fieldName: String? = null,
    @kotlinx.serialization.SerialName("IdField")
    var idField: String? = null,
    @kotlinx.serialization.SerialName("ImageNameField")
    var imageNameField: String? = null,
    @kotlinx.serialization.SerialName("ImagePath")
    var imagePath: String? = null,
    @kotlinx.serialization.SerialName("IsFeatClass")
    var isFeatClass: Boolean? = null,
    @kotlinx.serialization.SerialName("IsFilePath")
    var isFilePath: Boolean? = null,
    @kotlinx.serialization.SerialName("IsPrintable")
    var isPrintable: Boolean? = null,
    @kotlinx.serialization.SerialName("IsRequired")
    var isRequired: Boolean? = null,
    @kotlinx.serialization.SerialName("IsVisible")
    var isVisible: Boolean? = null,
    @kotlinx.serialization.SerialName("LevelIdField")
    var levelIdField: String? = null,
    @kotlinx.serialization.SerialName("ReservedCWFieldName")
    var reservedCWFieldName: String? = null,
    @kotlinx.serialization.SerialName("SequenceId")
    var sequenceId: Int? = null,
    @kotlinx.serialization.SerialName("TableName")
    var tableName: String? = null,
    @kotlinx.serialization.SerialName("Tag")
    var tag: JsonElement? = null
)
