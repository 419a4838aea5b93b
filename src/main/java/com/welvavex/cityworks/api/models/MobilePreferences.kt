package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A class that holds the preference sections
 * for each type of request (work order, service request, etc..).
 */
@Serializable
data class MobilePreferences
    (
    @SerialName("PLL")
    var pll: MobilePreferenceSection? = null,
    @SerialName("Inspection")
    var inspection: MobilePreferenceSection? = null,
    @SerialName("ServiceRequest")
    var serviceRequest: MobilePreferenceSection? = null,
    @SerialName("WorkOrder")
    var workOrder: MobilePreferenceSection? = null,
)
