/*
 * Holds one task result record as a kotlinx-serializable model, with each property bound to a
 * fixed PascalCase JSON key; every field is nullable and defaults to null, so partial payloads
 * still decode.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names, not property names, set the wire keys, so renaming rsultSetID keeps "ResultSetID".
 * The flag fields stay strings, with no boolean conversion.
 */
@Serializable
open class CaTaskResultsItemBase(
    @SerialName("CaObjectId")
    var caObjectId: Long? = null,
    @SerialName("CaseStatusId")
    var caseStatusId: Long? = null,
    @SerialName("CaTaskId")
    var caTaskId: Long? = null,
    @SerialName("CaTaskResultsId")
    var caTaskResultsId: Long? = null,
    @SerialName("CloseTaskFlag")
    var closeTaskFlag: String? = null,
    @SerialName("ExtendExpirationDateFlag")
    var extendExpirationDateFlag: String? = null,
    @SerialName("InsertFlag")
    var insertFlag: String? = null,
    @SerialName("NextTaskFlag")
    var nextTaskFlag: String? = null,
    @SerialName("ReInsertFlag")
    var reInsertFlag: String? = null,
    @SerialName("ResultCode")
    var resultCode: String? = null,
    @SerialName("ResultDesc")
    var resultDesc: String? = null,
    @SerialName("ResultDisplay")
    var resultDisplay: String? = null,
    @SerialName("ResultID")
    var resultID: Long? = null,
    @SerialName("ResultSetID")
    var rsultSetID: Long? = null,
    @SerialName("SkipTaskFlag")
    var skipTaskFlag: String? = null
)
