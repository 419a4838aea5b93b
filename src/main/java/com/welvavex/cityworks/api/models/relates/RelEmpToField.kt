/*
 * Carries an employee name and id with domain, table, field and object ids and an active flag,
 * serialized under PascalCase keys by kotlinx.serialization.
 */
package com.welvavex.cityworks.api.models.relates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input missing any key still decodes.
 */
@Serializable
data class RelEmpToField(
    @SerialName("DomainId")
    var domainId: Int? = null,
    @SerialName("EmployeeName")
    var employeeName: String? = null,
    @SerialName("EmployeeSid")
    var employeeSid: Int? = null,
    @SerialName("FieldName")
    var fieldName: String? = null,
    @SerialName("IsActive")
    var isActive: Boolean? = null,
    @SerialName("ObjectId")
    var objectId: Int? = null,
    @SerialName("TableName")
    var tableName: String? = null
)
