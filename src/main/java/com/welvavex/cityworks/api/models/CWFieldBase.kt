/*
 * Holds one field's metadata (table, name, alias, ids, domain, default value, code settings) as a
 * mutable record that kotlinx.serialization reads from and writes to JSON.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName maps a PascalCase JSON key to its property, and the null defaults let decoding
 * succeed when a key is absent.
 */
@Serializable
data class CWFieldBase(
    @SerialName("CodeType") var codeType: String? = null,
    @SerialName("DefaultValue") var defaultValue: String? = null,
    @SerialName("DomainId") var domainId: Int? = null,
    @SerialName("FieldAlias") var fieldAlias: String? = null,
    @SerialName("FieldId") var fieldId: Int? = null,
    @SerialName("FieldName") var fieldName: String? = null,
    @SerialName("SequenceId") var sequenceId: Int? = null,
    @SerialName("TableName") var tableName: String? = null,
    @SerialName("UseCodeDesc") var useCodeDesc: CodeDescUsage? = null,
)
