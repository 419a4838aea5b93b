/*
 * Wraps the single Ams designer call that fetches domain preferences, following the same token,
 * post and decode steps as the other services and mapping a missing payload to Answer(1, "Null
 * Value Error"). service must be assigned before preferences is called.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.models.PreferenceDomain
import com.welvavex.cityworks.api.support.PreferenceDomainResponse

object Designer : IDesigner {
    lateinit var service: CityworksAPIService

    // Get the domain preferences; the request is sent without a body.
    override suspend fun preferences(): Answer<List<PreferenceDomain>> {
        val endpoint = "services/Ams/Designer/Preferences"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        // Only the token is passed by name, so the body falls back to makePostRequest's default.
        val request = service.makePostRequest(endpoint, token = token)
        val response = service.fetchResponse(request, PreferenceDomainResponse.serializer())

        if (response.isFailure) return Answer(response.errorCode, response.message)

        val value = response.value?.value ?: return Answer(1, "Null Value Error")

        return Answer(value)
    }
}
