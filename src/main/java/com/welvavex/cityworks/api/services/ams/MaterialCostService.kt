/*
 * Adds and deletes work order material costs through two POST endpoints that share one service.
 * Each call builds a JSON body and attaches the token that CityworksTokenManager gives for
 * service.baseUrl. It then decodes the reply with its own serializer and maps it to an Answer. On
 * failure that Answer carries the server's error code and message, and it carries code 1 with
 * "Null Value Error" when the reply holds no value.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.cityworks.api.support.DeleteWorkOrderCostsResponse
import com.welvavex.cityworks.api.support.WorkOrderMaterialCostResponse

object MaterialCostService : IMaterialCost {
    /**
     * Both methods use this, so it must be set before either is called, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    override suspend fun addWorkOrderCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): Answer<List<WorkOrderMaterialCost>> {
        val builder = service.jsonWithoutNull
        // The whole request object is encoded by its kotlinx serializer, not a hand-built
        // template, so the JSON keys come from AddWorkOrderMaterialCost.
        val data =  builder.encodeToJsonElement(AddWorkOrderMaterialCost.serializer(), addWorkOrderMaterialCost).toString()

        val request = service.makePostRequest("services/Ams/MaterialCost/AddWorkOrderCosts", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WorkOrderMaterialCostResponse.serializer())
        return when (response.isFailure) {
            true -> Answer(response.errorCode, response.message)
            false -> response.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    override suspend fun deleteWorkOrderCosts(materialCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        // Estimated is always sent as the string "false", whatever ids are passed.
        val data = """
            {
                "MaterialCostIds": ${
            materialCostIds.json()
        }, 
                "Estimated": "false"
            }
        """.trimIndent()
        val request = service.makePostRequest("services/Ams/MaterialCost/DeleteWorkOrderCosts", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, DeleteWorkOrderCostsResponse.serializer())
        return when (response.isFailure) {
            true -> Answer(response.errorCode, response.message)
            false -> response.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }
}
