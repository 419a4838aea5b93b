/*
 * Looks up code descriptions by code type. It posts the requested type names as JSON with a token
 * for the service's base URL, then maps the reply into an Answer keyed by code type. The service
 * must be assigned before byCodeType is called.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.support.CodeDescMapResponse

object Codes : ICodes {
    lateinit var service: CityworksAPIService

    override suspend fun byCodeType(codeTypes: List<String>): Answer<Map<String, List<CodeDesc>>> {
        val jsonRequest = """
            {
                "CodeTypes": ${codeTypes.json(true)}
            }
        """.trimIndent()

        val request = service.makePostRequest(
            endpoint = "services/Ams/Codes/ByCodeType",
            data = jsonRequest,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )

        return service.fetchResponse(request, CodeDescMapResponse.serializer()).let {
            if (it.isFailure) {
                // Failures pass the service's error code and message through unchanged.
                Answer(it.errorCode, it.message)
            } else {
                // A successful reply with no payload at either level is reported as error code 1.
                it.value?.value?.let { data ->
                    Answer(data)
                } ?: Answer(errorCode = 1, message = "Null Value Error")
            }
        }
    }
}
