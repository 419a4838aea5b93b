/*
 * Fetches equipment records by id from a remote AMS endpoint and wraps the outcome in an Answer.
 * byIds builds a JSON body, posts it with a token obtained for the service's base URL, and decodes
 * the reply with the EquipmentBaseResponse serializer. It then turns failure, a null value or
 * success into an Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.cityworks.api.support.EquipmentBaseResponse

object Equipment: IEquipment {
    /**
     * Must be assigned before byIds runs; reading it uninitialised throws
     * UninitializedPropertyAccessException.
     */
    lateinit var service: CityworksAPIService

    override suspend fun byIds(equipmentIds: List<Int>): Answer<List<EquipmentBase>> {
        // The ids go under the EquipmentSids key, rendered by the json() extension; trimIndent
        // strips the literal's leading indentation.
        val data = """
            {
                "EquipmentSids": ${equipmentIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Ams/Equipment/ByIds"
        // A token is requested for the service's base URL on every call, before the POST is sent.
        val response = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val answerObject = service.fetchResponse(response, EquipmentBaseResponse.serializer())

        // Failure keeps the error code and message from the decoded response.
        return if (answerObject.isFailure) {
            Answer(answerObject.errorCode, answerObject.message)
        } else {
            // A success with a null inner value becomes an error Answer with code 1 and message
            // Null Value Error.
            val responseValue = answerObject.value?.value
            responseValue?.let {
                Answer(it)
            } ?: Answer(1, "Null Value Error")
        }
    }
}
