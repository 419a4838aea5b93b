/*
 * Holds a flat record of problem settings for JSON exchange, with kotlinx.serialization mapping
 * each PascalCase key to a Kotlin property and decoding two fields into nested models.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON decodes as null
 * instead of failing. Each SerialName fixes the wire key: renaming a Kotlin property leaves the
 * JSON unchanged, but editing the string changes it. Under kotlinx Json defaults, properties still
 * at null are omitted when encoding. WorkDurationUnit and QASequenceModel must themselves be
 * serializable for this class to compile.
 */
@Serializable
data class ProblemLeafBase(
    @SerialName("AutoClose")
    val autoClose: Boolean? = null,
    @SerialName("Cancel")
    val cancel: Boolean? = null,
    @SerialName("Comments")
    val comments: String? = null,
    @SerialName("DateModified")
    val dateModified: String? = null,
    @SerialName("DefaultProject")
    val defaultProject: String? = null,
    @SerialName("DefaultProjectSid")
    val defaultProjectSid: Int? = null,
    @SerialName("Description")
    val description: String? = null,
    @SerialName("DispatchTo")
    val dispatchTo: Int? = null,
    @SerialName("DomainId")
    val domainId: Int? = null,
    @SerialName("Duration")
    val duration: Double? = null,
    @SerialName("DurationUnit")
    val durationUnit: WorkDurationUnit? = null,
    @SerialName("Effort")
    val effort: Double? = null,
    @SerialName("ForPublicSite")
    val forPublicSite: Boolean? = null,
    @SerialName("OtherSysCode")
    val otherSysCode: String? = null,
    @SerialName("OtherSysCodeCWId")
    val otherSysCodeCWId: Int? = null,
    @SerialName("OtherSysDesc1")
    val otherSysDesc1: String? = null,
    @SerialName("OtherSysDesc2")
    val otherSysDesc2: String? = null,
    @SerialName("Printer")
    val printer: String? = null,
    @SerialName("Priority")
    val priority: String? = null,
    @SerialName("ProbCategory")
    val probCategory: String? = null,
    @SerialName("ProblemCode")
    val problemCode: String? = null,
    @SerialName("ProblemSid")
    val problemSid: Int? = null,
    @SerialName("QAModel")
    val qaModel: QASequenceModel? = null,
    @SerialName("ReqCustFieldCatId")
    val reqCustFieldCatId: Int? = null,
    @SerialName("SRPrintTmpt")
    val srPrintTmpt: String? = null,
    @SerialName("SubmitTo")
    val submitTo: Int? = null
)
