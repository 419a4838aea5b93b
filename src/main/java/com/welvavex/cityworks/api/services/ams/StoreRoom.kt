/*
 * Fetches storerooms as code and description pairs. It follows the same steps as the other AMS
 * wrappers: build the body, get a token, post, then decode. The service property must be assigned
 * before storerooms is called.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.support.StoreroomsResponse

object StoreRoom : IStoreRoom {

    lateinit var service: CityworksAPIService

    override suspend fun storerooms(canIssue: Boolean): Answer<List<CodeDesc>> {
        val data = """
            {
                "CanIssue": $canIssue
            }
        """.trimIndent()

        val request = service.makePostRequest(
            endpoint = "services/Ams/Storeroom/Storerooms",
            data = data,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )

        val response = service.fetchResponse(
            request = request,
            serializer = StoreroomsResponse.serializer()
        )
        if (response.isFailure) return Answer(
            errorCode = response.errorCode,
            message = response.message
        )

        // A null at either level of the decoded response gives error code 1 rather than an empty
        // list.
        return Answer(response.value?.value ?: return Answer(errorCode = 1, message = "Null Value Error"))

    }

}
