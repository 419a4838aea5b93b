/*
 * Exposes the Ams crew endpoints as suspend calls that each return an Answer. Every call builds a
 * JSON body as a string, gets a token from CityworksTokenManager for the service's base URL, posts
 * through service and decodes the reply with an endpoint-specific serializer. A failed fetch
 * passes its errorCode and message through unchanged, and a missing payload becomes Answer(1,
 * "Null Value Error"). employees, equipment and material share fetchByCrewIds and differ only in
 * endpoint path. service must be assigned before any call.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.crew.CrewBase
import com.welvavex.cityworks.api.support.CrewBaseResponse
import com.welvavex.cityworks.api.support.CrewIdsByEmployeeResponse
import com.welvavex.cityworks.api.support.CrewIdsResponse

object Crew : ICrew {

    /**
     * Being lateinit, reading this before assignment throws UninitializedPropertyAccessException,
     * so every method here depends on it being set first.
     */
    lateinit var service: CityworksAPIService

    // Get all crew associated to Employee ID.
    override suspend fun byEmployee(employeeSid: Int, domainId: Int): Answer<List<Int>> {
        // employeeSid is inserted as a bare JSON number, e.g. 42 yields {"EmployeeSid": 42}.
        val args = """
            {
                "EmployeeSid": $employeeSid
            }
        """.trimIndent()

        val endpoint = "services/Ams/Crew/ByEmployee"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(endpoint, args, token)
        val response = service.fetchResponse(request, CrewIdsByEmployeeResponse.serializer())

        if (response.isFailure) return Answer(response.errorCode, response.message)

        // Two null checks collapse here: a missing decoded envelope or a missing inner value both
        // yield error code 1.
        val value = response.value?.value ?: return Answer(1, "Null Value Error")

        return Answer(value)
    }

    // Get Crew data by ID.
    override suspend fun byIds(crewIds: List<Int>): Answer<List<CrewBase>> {
        // The list is spliced in through json(), so that output must be valid JSON array text for
        // the body to parse.
        val args = """
            {
                "CrewIds": ${crewIds.json()}
            }
        """.trimIndent()

        val endpoint = "services/Ams/Crew/ByIds"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(endpoint, args, token)
        val response = service.fetchResponse(request, CrewBaseResponse.serializer())

        if (response.isFailure) return Answer(response.errorCode, response.message)

        val value = response.value?.value ?: return Answer(1, "Null Value Error")

        return Answer(value)
    }

    // Get employee IDs associated to Crew IDs.
    override suspend fun employees(crewIds: List<Int>): Answer<Map<Int, List<Int>>> {
        val response = fetchByCrewIds(crewIds, "services/Ams/Crew/Employees")

        if (response.isFailure) return Answer(response.errorCode, response.message)

        val value = response.value?.value ?: return Answer(1, "Null Value Error")

        return Answer(value)
    }

    // Get equipment IDs associated to Crew IDs.
    override suspend fun equipment(crewIds: List<Int>): Answer<Map<Int, List<Int>>> {
        val response = fetchByCrewIds(crewIds, "services/Ams/Crew/Equipment")

        if (response.isFailure) return Answer(response.errorCode, response.message)

        val value = response.value?.value ?: return Answer(1, "Null Value Error")

        return Answer(value)
    }

    // Get material IDs associated to Crew IDs.
    override suspend fun material(crewIds: List<Int>): Answer<Map<Int, List<Int>>> {
        val response = fetchByCrewIds(crewIds, "services/Ams/Crew/Material")

        if (response.isFailure) return Answer(response.errorCode, response.message)

        val value = response.value?.value ?: return Answer(1, "Null Value Error")

        return Answer(value)
    }

    // Used for All the endpoints that have CrewIds as the arguments
    private suspend fun fetchByCrewIds(crewIds: List<Int>, crewEndpoint: String): Answer<CrewIdsResponse> {
        // The body also carries IncludeInactive, written as the quoted string "false".
        val args = """
            {
                "CrewIds": ${crewIds.json()}, 
                "IncludeInactive": "false"
            }
        """.trimIndent()

        val endpoint = crewEndpoint
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(endpoint, args, token)
        // The raw Answer is returned unwrapped, so each caller does its own failure and null-value
        // checks.
        return service.fetchResponse(request, CrewIdsResponse.serializer())
    }
}
