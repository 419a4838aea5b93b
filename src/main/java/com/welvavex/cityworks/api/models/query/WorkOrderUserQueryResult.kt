/*
 * Maps one query result row to a work order id, which stays null when the JSON has no WorkOrderSid
 * key.
 */
package com.welvavex.cityworks.api.models.query

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkOrderUserQueryResult (
    @SerialName("WorkOrderSid")
    val workOrderSid : Long? = null
){
    companion object{
        /**
         * A JSON object that marks WorkOrderSid, the only field this class reads, as true.
         */
        val responseFields : String =
                "{\n" +
                "    \"WorkOrderSid\":true\n" +
                "}"
    }
}
