/*
 * Holds one project record as exchanged in JSON, mapping each PascalCase key to a Kotlin property.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a payload that lacks any key still decodes,
 * leaving that field null.
 */
@Serializable
data class ProjectNameDescription(
    @SerialName("Description")
    var description: String? = null,
    @SerialName("DomainId")
    var domainId: Int? = null,
    @SerialName("ParentProjectSid")
    var parentProjectSid: Int? = null,
    @SerialName("ProjectName")
    var projectName: String? = null,
    @SerialName("ProjectSid")
    var projectSid: Int? = null,
    @SerialName("QuickView")
    var quickView: Boolean? = null,
    @SerialName("Status")
    var status: String? = null
)
