/*
 * Checks licensing against the Cityworks General/Authorization routes. Each check hand-builds a
 * JSON body, fetches a token for the service's base URL, posts the body, and decodes the reply
 * with a matching serializer. A failed call passes its error code and message through, and a
 * success with no value becomes error 1.
 */
package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.authorization.LicensedFeature
import com.welvavex.cityworks.api.models.authorization.LicensedService
import com.welvavex.cityworks.api.support.LicensedFeatureCheckResponse
import com.welvavex.cityworks.api.support.LicensedServicesCheckResponse

object Authorization : IAuthorization {

    /**
     * Must be assigned before either check runs, since both read its base URL and request helpers.
     */
    lateinit var service: CityworksAPIService

    override suspend fun licensedFeatureCheck(featureId: LicensedFeature): Answer<Boolean> {
        // The feature's value is inserted unquoted, so the body reads like {"Feature": value}.
        val data = """
            {   
                "Feature": ${featureId.value}
            }
        """.trimIndent()

        val routePath = "services/General/Authorization/LicensedFeatureCheck"
        val requestToken = CityworksTokenManager.getToken(service.baseUrl)

        val request = service.makePostRequest(routePath, data, requestToken)
        val response = service.fetchResponse(request, LicensedFeatureCheckResponse.serializer())

        if (response.isFailure) { return Answer(response.errorCode, response.message) }

        val value = response.value?.value

        return if (value != null) {
            Answer(value)
        } else {
            // Code 1 marks a reply that decoded but carried no value.
            Answer(1, "Null Value Error")
        }
    }

    override suspend fun licensedServicesCheck(services: List<LicensedService>): Answer<Map<String, Boolean>> {
        // Uses the json extension's output as the raw Services value, so it must already be valid
        // JSON.
        val serviceString = services.json(true)

        val data = """
            {
                "Services": $serviceString
            }
        """.trimIndent()

        val routePath = "services/General/Authorization/LicensedServicesCheck"
        val requestToken = CityworksTokenManager.getToken(service.baseUrl)

        val request = service.makePostRequest(routePath, data, requestToken)
        val response = service.fetchResponse(request, LicensedServicesCheckResponse.serializer())

        if (response.isFailure) { return Answer(response.errorCode, response.message) }

        val value = response.value?.value

        return if (value != null) {
            Answer(value)
        } else {
            Answer(1, "Null Value Error")
        }
    }
}
