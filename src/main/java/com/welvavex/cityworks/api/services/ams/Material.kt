/*
 * Looks up material records by id with one POST to the Ams Material ByIds endpoint. It turns the
 * fetched response into an Answer that holds either the list or an error code and message.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.cityworks.api.support.MaterialBaseResponse

object Material : IMaterial {
    /**
     * Must be assigned before byIds runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    override suspend fun byIds(materialIds: List<Int>): Answer<List<MaterialBase>> {
        val data = """
            {
                "MaterialSids": ${
            materialIds.json()
        }
            }
        """.trimIndent()
        val request = service.makePostRequest("services/Ams/Material/ByIds", data, CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, MaterialBaseResponse.serializer())
        return when (response.isFailure) {
            true -> Answer(response.errorCode, response.message)
            // A reply that succeeded but whose nested value is null still fails, with code 1.
            false -> response.value?.value?.let { Answer(it) } ?: Answer(1, "Null Value Error")
        }
    }
}
