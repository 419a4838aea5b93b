/*
 * Serializable holder for a GIS-data flag, one work-order ID, an ID list and a numeric SID list.
 */
package com.welvavex.cityworks.api.models.workorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON that omits any of these keys still decodes, falling back to false or null from the
 * defaults.
 */
@Serializable
data class WorkOrderEntities(
	@SerialName("GetGisData") var getGisData: Boolean = false,
	@SerialName("WorkOrderId") var workOrderId: String? = null,
	@SerialName("WorkOrderIds") var workOrderIds: List<String>? = null,
	@SerialName("WorkOrderSids") var workOrderSids: List<Long>? = null,
)
