/*
 * Wraps the equipment-cost endpoints of a remote AMS service, plus one material-cost lookup, as
 * suspend functions returning Answer. Each method builds a JSON body, either by serializing a
 * request model or by filling a string template with ids. It then posts the body to a fixed path
 * with a token obtained for service.baseUrl and decodes the reply with that endpoint's response
 * serializer. All methods share the single service field, which must be assigned before the first
 * call.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.cityworks.api.support.DeleteInspectionCostsResponse
import com.welvavex.cityworks.api.support.DeleteWorkOrderCostsResponse
import com.welvavex.cityworks.api.support.InspectionEquipmentCostResponse
import com.welvavex.cityworks.api.support.WorkOrderEquipmentCostResponse
import com.welvavex.cityworks.api.support.WorkOrderMaterialCostResponse

/**
 * Service for managing equipment costs associated with inspections and work orders.
 * Implements IEquipmentCost interface directly as an object singleton.
 */
object EquipmentCostService : IEquipmentCost {

    /**
     * Must be set before any method runs; reading it while unassigned throws
     * UninitializedPropertyAccessException, so every call below depends on setup elsewhere.
     */
    lateinit var service: CityworksAPIService

    // region Inspection Equipment Costs

    override suspend fun addInspectionCosts(
        addInspectionEquipmentCost: AddInspectionEquipmentCost
    ): Answer<List<InspectionEquipmentCost>> {
        // Encodes with jsonWithoutNull so null fields of the request model are left out of the
        // posted body instead of being sent as explicit nulls.
        val data: String = service.jsonWithoutNull.encodeToJsonElement(
            AddInspectionEquipmentCost.serializer(), addInspectionEquipmentCost
        ).toString()
        val apiPath = "services/Ams/EquipmentCost/AddInspectionCosts"
        // A token is requested from CityworksTokenManager on every call, keyed by the configured
        // baseUrl, so calls against different base URLs use their own tokens.
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, InspectionEquipmentCostResponse.serializer())
        // On failure the error code and message from fetchResponse are passed through unchanged
        // and no payload is read.
        if (response.isFailure) return Answer(response.errorCode, response.message)
        // The reply wrapper and its inner value can both be null; only when both are present is
        // the list returned as a successful Answer.
        response.value?.value?.let { return Answer(it) }
        // Reached when the request succeeded but carried no value, for example when the decoded
        // reply has a null value field; this is reported as error code 1.
        return Answer(1, "Null Value Error")
    }

    /**
     * Follows the same post-and-unwrap steps as addInspectionCosts but builds the body by hand
     * from a string template instead of a serializer.
     */
    override suspend fun inspectionCostsByInspection(inspectionIds: List<Int>): Answer<List<InspectionEquipmentCost>> {
        // The text from json() is placed into the template unescaped, and Estimated is sent as the
        // string "false", not a JSON boolean.
        val data = """
            {
                "InspectionIds": ${inspectionIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()
        val apiPath = "services/Ams/EquipmentCost/InspectionCostsByInspection"
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, InspectionEquipmentCostResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    /**
     * The result maps each equipment cost id to a Boolean from the service, decoded through
     * DeleteInspectionCostsResponse.
     */
    override suspend fun deleteInspectionCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        val data = """
            {
                "EquipmentCostIds": ${equipmentCostIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()
        val apiPath = "services/Ams/EquipmentCost/DeleteInspectionCosts"
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, DeleteInspectionCostsResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    // endregion

    // region Work Order Equipment Costs

    override suspend fun addWorkOrderCosts(
        addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost
    ): Answer<List<WorkOrderEquipmentCost>> {
        // Like the inspection add, this encodes with jsonWithoutNull so absent optional fields are
        // omitted from the request.
        val data: String = service.jsonWithoutNull.encodeToJsonElement(
            AddWorkOrderEquipmentCost.serializer(), addWorkOrderEquipmentCost
        ).toString()
        val apiPath = "services/Ams/EquipmentCost/AddWorkOrderCosts"
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, WorkOrderEquipmentCostResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    /**
     * Uses the same body shape as deleteInspectionCosts but posts to the work-order delete path
     * and decodes with DeleteWorkOrderCostsResponse.
     */
    override suspend fun deleteWorkOrderCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        val data = """
            {
                "EquipmentCostIds": ${equipmentCostIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()
        val apiPath = "services/Ams/EquipmentCost/DeleteWorkOrderCosts"
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, DeleteWorkOrderCostsResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    /**
     * Work order ids are passed as strings here, unlike the Int ids used by the inspection and
     * delete methods.
     */
    override suspend fun equipmentWorkOrderCostsByWorkOrder(workOrderIds: List<String>): Answer<List<WorkOrderEquipmentCost>> {
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()
        val apiPath = "services/Ams/EquipmentCost/WorkOrderCostsByWorkOrder"
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, WorkOrderEquipmentCostResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    /**
     * Sends the same body as equipmentWorkOrderCostsByWorkOrder, but targets the MaterialCost
     * endpoint and decodes material cost records.
     */
    override suspend fun materialWorkOrderCostsByWorkOrder(workOrderIds: List<String>): Answer<List<WorkOrderMaterialCost>> {
        val data = """
            {
                "WorkOrderIds": ${workOrderIds.json()}, 
                "Estimated": "false"
            }
        """.trimIndent()
        // This path lies under MaterialCost rather than EquipmentCost, so this is the only method
        // here that reads a different cost family.
        val apiPath = "services/Ams/MaterialCost/WorkOrderCostsByWorkOrder"
        val postRequest = service.makePostRequest(apiPath, data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(postRequest, WorkOrderMaterialCostResponse.serializer())
        if (response.isFailure) return Answer(response.errorCode, response.message)
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    // endregion
}
