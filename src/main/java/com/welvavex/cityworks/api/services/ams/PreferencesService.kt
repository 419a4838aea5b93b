/*
 * Fetches the mobile and user preference settings for one employee in one domain. Both methods
 * send the same two-field JSON body and differ only in endpoint path and response serializer. Each
 * returns an Answer that holds the error code and message on failure, or code 1 with "Null Value
 * Error" if the decoded reply has no value.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.models.MobilePreferences
import com.welvavex.cityworks.api.models.UserPreferences
import com.welvavex.cityworks.api.support.MobilePreferencesResponse
import com.welvavex.cityworks.api.support.UserPreferencesResponse

object PreferencesService : IPreferencesService {
    /**
     * Must be assigned before either call, since both methods read its baseUrl to get the token
     * and send the request through it.
     */
    lateinit var service: CityworksAPIService

    override suspend fun mobilePreferences(domainId: Int, employeeId: Int): Answer<MobilePreferences> {
        val data = """
            {
                "DomainId": $domainId,
                "EmployeeSid": $employeeId
            }
        """.trimIndent()
        val request = service.makePostRequest("services/Ams/Preferences/Mobile", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, MobilePreferencesResponse.serializer())
        return when (response.isFailure) {
            true -> Answer(response.errorCode, response.message)
            false -> response.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }

    override suspend fun userPreferences(domainId: Int, employeeSId: Int): Answer<UserPreferences> {
        // The employeeSId argument goes into the EmployeeSid key, the same key that
        // mobilePreferences fills from employeeId.
        val data = """
            {
                "DomainId": $domainId,
                "EmployeeSid": $employeeSId
            }
        """.trimIndent()
        val request = service.makePostRequest("services/Ams/Preferences/User", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, UserPreferencesResponse.serializer())
        return when (response.isFailure) {
            true -> Answer(response.errorCode, response.message)
            false -> response.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }
}
