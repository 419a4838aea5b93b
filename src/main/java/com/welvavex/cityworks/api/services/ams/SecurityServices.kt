/*
 * Fetches security records for inspections, work orders and service requests from the AMS security
 * endpoints. Each method puts its id list into a JSON body, posts it through the shared service
 * with a token that CityworksTokenManager looks up by the service's base URL, and decodes the
 * reply with the matching response serializer. Failed calls pass their error code and message
 * through unchanged. A successful call with no payload becomes error code 1.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.security.InspectionSecurity
import com.welvavex.cityworks.api.models.security.ServiceRequestSecurity
import com.welvavex.cityworks.api.models.security.WorkOrderSecurity
import com.welvavex.cityworks.api.support.InspectionSecurityResponse
import com.welvavex.cityworks.api.support.ServiceRequestSecurityResponse
import com.welvavex.cityworks.api.support.WorkOrderSecurityResponse

object SecurityServices: ISecurityServices {
    /**
     * Must be assigned before any method here runs, because reading an unset lateinit property
     * throws UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    override suspend fun inspectionSecurities(inspectionIds: List<Int>): Answer<List<InspectionSecurity>> {
        // The ids are inserted into the JSON text by the json() extension, so its output must be a
        // valid JSON array.
        val body = """
            {
                "InspectionIds": ${inspectionIds.json()}
            }
        """.trimIndent()
        val request = service.makePostRequest(
            endpoint="services/Ams/Security/Inspections",
            data=body,
            token=CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, InspectionSecurityResponse.serializer())
        // Checked before the payload, so a failed call returns its own code and message, not the
        // null-payload error.
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // The outer value is the decoded response and the inner value is the list. If either is
        // null, the result is Answer(1, "Null Value Error").
        return response.value?.value
                ?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    /**
     * Work order ids are strings, while the other two endpoints take integer ids.
     */
    override suspend fun workOrderSecurities(workOrderIds: List<String>): Answer<List<WorkOrderSecurity>> {
        val body = """
            {
                "WorkOrderIds": ${workOrderIds.json()}
            }
        """.trimIndent()
        val request = service.makePostRequest(
            endpoint="services/Ams/Security/WorkOrders",
            data=body,
            token=CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WorkOrderSecurityResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // This uses the same two-level null check as inspectionSecurities.
        return response.value?.value
            ?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }

    override suspend fun serviceRequestSecurities(requestIds: List<Int>): Answer<List<ServiceRequestSecurity>> {
        val body = """
            {
                "RequestIds": ${requestIds.json()}
            }
        """.trimIndent()
        val request = service.makePostRequest(
            endpoint="services/Ams/Security/ServiceRequests",
            data=body,
            token=CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, ServiceRequestSecurityResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // If the decoded response has a null list, this returns error code 1 and does not return
        // an empty list.
        return response.value?.value
            ?.let { Answer(it) } ?: Answer(1, "Null Value Error")
    }
}
