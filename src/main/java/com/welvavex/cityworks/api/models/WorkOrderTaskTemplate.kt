/*
 * Maps one task template record to and from JSON through kotlinx.serialization, pairing each
 * camelCase property with a PascalCase key via @SerialName.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding succeeds when any key is absent. A
 * missing key and an explicit null decode alike, and under the default Json settings, properties
 * still null are left out when encoding.
 */
@Serializable
data class WorkOrderTaskTemplate(
    @SerialName("AssignedTo")
    var assignedTo: Int? = null,

    @SerialName("AssignedToName")
    var assignedToName: String? = null,

    @SerialName("Cancel")
    var cancel: Boolean? = null,

    @SerialName("Comments")
    var comments: String? = null,

    @SerialName("Description")
    var description: String? = null,

    @SerialName("DomainId")
    var domainId: Int? = null,

    @SerialName("Duration")
    var duration: Int? = null,

    @SerialName("NotifyMM")
    var notifyMM: Boolean? = null,

    @SerialName("ResponseLabel")
    var responseLabel: String? = null,

    @SerialName("Shop")
    var shop: String? = null,

    @SerialName("TaskName")
    var taskName: String? = null,

    @SerialName("TaskSid")
    var taskSid: Int? = null
)
