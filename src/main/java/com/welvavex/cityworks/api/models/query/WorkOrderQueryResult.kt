package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Used to specify the result of the query - what data from the entity to return.
 *
 * Can query for virtually any imaginable property of the result, here, anything that we need.
 *
 * For full documentation, check Cityworks API documentation - Available Entities.
 */
@Serializable
data class WorkOrderQueryResult(
  @SerialName("WorkOrderSid")
  val workOrderSid: Long? = null,
  @SerialName("Status")
  val status: String? = null
) {
  companion object {
    val responseFields: String = "{   \n    \"WorkOrderSid\":true,\n    \"Status\":true\n}"
  }

}
