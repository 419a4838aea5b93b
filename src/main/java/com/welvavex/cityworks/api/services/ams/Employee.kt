/*
 * Looks up crew employees by numeric ids through the Cityworks AMS endpoint, posting a JSON body
 * with the caller's token and turning the decoded reply into an Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.support.EmployeeBaseResponse

object Employee : IEmployee {

    /**
     * Must be assigned before byIds runs, since reading a lateinit property earlier throws.
     */
    lateinit var service: CityworksAPIService

    public override suspend fun byIds(employeeIds: List<Int>): Answer<List<EmployeeBase>> {

        // The ids are serialized into a JSON array under the EmployeeSids key.
        val data = """
            {
                "EmployeeSids": ${employeeIds.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest("services/Ams/Employee/ByIds", data,
            CityworksTokenManager.getToken(service.baseUrl))

        val response = service.fetchResponse(request, EmployeeBaseResponse.serializer())
        // Failures pass the service's error code and message straight through.
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // A successful response without a payload is reported as an error
        return response.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")

    }


}
