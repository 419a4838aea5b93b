/*
 * Holds a service request's permission flags, decoded from JSON whose PascalCase keys SerialName
 * maps to camelCase properties. Every property defaults to null, so a key missing from the payload
 * decodes as null rather than false, and callers must decide how to treat an unknown permission.
 */
package com.welvavex.cityworks.api.models.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data class's equality covers all seventeen properties, so two instances with different
 * requestId values never compare equal. The properties are var, so a decoded instance can be
 * changed in place.
 */
@Serializable
data class ServiceRequestSecurity(
    @SerialName("CanAddCaller") var canAddCaller: Boolean? = null,
    @SerialName("CanAddLabor") var canAddLabor: Boolean? = null,
    @SerialName("CanCancel") var canCancel: Boolean? = null,
    @SerialName("CanClose") var canClose: Boolean? = null,
    @SerialName("CanDelete") var canDelete: Boolean? = null,
    @SerialName("CanDeleteCaller") var canDeleteCaller: Boolean? = null,
    @SerialName("CanDeleteComment") var canDeleteComment: Boolean? = null,
    @SerialName("CanDeleteLabor") var canDeleteLabor: Boolean? = null,
    @SerialName("CanUpdate") var canUpdate: Boolean? = null,
    @SerialName("CanUpdateCaller") var canUpdateCaller: Boolean? = null,
    @SerialName("CanUpdateComment") var canUpdateComment: Boolean? = null,
    @SerialName("CanUpdateLabor") var canUpdateLabor: Boolean? = null,
    @SerialName("CanView") var canView: Boolean? = null,
    @SerialName("CanViewCaller") var canViewCaller: Boolean? = null,
    @SerialName("CanViewLabor") var canViewLabor: Boolean? = null,
    @SerialName("CanViewLaborCost") var canViewLaborCost: Boolean? = null,
    @SerialName("RequestId") var requestId: Int? = null
)
