/*
 * Holds one work order task as a mutable record that kotlinx.serialization converts to and from
 * objects keyed by the PascalCase names in each SerialName, such as "WOTaskId" for woTaskId. Every
 * property is nullable and defaults to null, so decoding still succeeds when any key is absent.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer matches keys by the SerialName strings rather than the property names,
 * so renaming a property leaves the wire format unchanged, but editing a SerialName changes the
 * key. Dates are kept as raw strings. workOrderSid is a Long, while taskSid and permitSid are Int.
 */
@Serializable
data class WOTask(
    @SerialName("ActFinishDate")
    var actFinishDate: String? = null,
    @SerialName("ActStartDate")
    var actStartDate: String? = null,
    @SerialName("AssignedTo")
    var assignedTo: Int? = null,
    @SerialName("AssignedToName")
    var assignedToName: String? = null,
    @SerialName("Comments")
    var comments: String? = null,
    @SerialName("Description")
    var description: String? = null,
    @SerialName("DomainId")
    var domainId: Int? = null,
    @SerialName("Duration")
    var duration: Int? = null,
    @SerialName("Effort")
    var effort: Double? = null,
    @SerialName("EntityType")
    var entityType: String? = null,
    @SerialName("EntityUid")
    var entityUid: String? = null,
    @SerialName("IsRework")
    var isRework: Boolean? = null,
    @SerialName("PermitNum")
    var permitNum: String? = null,
    @SerialName("PermitSid")
    var permitSid: Int? = null,
    @SerialName("ProceedOk")
    var proceedOk: Boolean? = null,
    @SerialName("ProjFinishDate")
    var projFinishDate: String? = null,
    @SerialName("ProjStartDate")
    var projStartDate: String? = null,
    @SerialName("Shop")
    var shop: String? = null,
    @SerialName("Status")
    var status: String? = null,
    @SerialName("TaskCode")
    var taskCode: String? = null,
    @SerialName("TaskName")
    var taskName: String? = null,
    @SerialName("TaskSeqId")
    var taskSeqId: Int? = null,
    @SerialName("TaskSid")
    var taskSid: Int? = null,
    @SerialName("WorkOrderId")
    var workOrderId: String? = null,
    @SerialName("WorkOrderSid")
    var workOrderSid: Long? = null,
    @SerialName("WOTaskId")
    var woTaskId: Int? = null
)
