/*
 * Holds one crew record exchanged as JSON through kotlinx.serialization, with its people and
 * equipment attached as nested lists.
 */
package com.welvavex.cityworks.api.models.crew

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so absent keys still decode; employees and equipments lack
 * SerialName, so their JSON keys stay lowercase property names, and being var they can be filled
 * after decoding.
 */
@Serializable
data class CrewBase(
    @SerialName("Category")
    val category: String? = null,
    @SerialName("CrewId")
    val crewId: Int? = null,
    @SerialName("CrewName")
    val crewName: String? = null,
    @SerialName("DefaultStoreroom")
    val defaultStoreroom: String? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("DomainId")
    val domainId: Int? = null,
    @SerialName("SharedWithin")
    val sharedWithin: ApplyLevel? = null,
    var employees: List<EmployeeBase>? = null,
    var equipments: List<EquipmentBase>? = null
)
