/*
 * Holds one inspection request item as a kotlinx.serialization data class that carries JSON to and
 * from Kotlin. Each JSON key is fixed by its SerialName, so Kotlin names can differ: the requester
 * properties still read and write the "Requestor" keys. Dates stay as raw strings.
 */
package com.welvavex.cityworks.api.models.pll

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so any key that is missing decodes as null.
 */
@Serializable
data class CaInspectionRequestItemBase(
    @SerialName("CaObjectId")
    var caObjectId: Long? = null,



    @SerialName("ConfirmationId")
    var confirmationId: Long? = null,
    @SerialName("CreatedBy")
    var createdBy: Long? = null,
    @SerialName("DateCreated")
    var dateCreated: String? = null,
    @SerialName("DateModified")
    var dateModified: String? = null,
    @SerialName("LocationSpecific")
    var locationSpecific: String? = null,
    @SerialName("ModifiedBy")
    var modifiedBy: Long? = null,
    @SerialName("RequestId")
    var requestId: Long? = null,
    @SerialName("RequestorComment")
    var requesterComment: String? = null,
    @SerialName("RequestorName")
    var requesterName: String? = null,
    @SerialName("RequestorPhone")
    var requesterPhone: String? = null,
    @SerialName("RequestorPhoneExt")
    var requesterPhoneExt: String? = null,
    @SerialName("RequestSource")
    var requestSource: String? = null
)
