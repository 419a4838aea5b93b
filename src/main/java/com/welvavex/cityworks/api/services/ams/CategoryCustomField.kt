/*
 * Fetches custom fields for a list of custom field category ids by posting them as a JSON body to
 * the AMS endpoint and converting the reply into an Answer. The token is looked up by the
 * service's base URL on every call.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.CategoryCustField
import com.welvavex.cityworks.api.support.CategoryCustomFieldResponse

/**
 * Custom field grouping
 */
object CategoryCustomField : ICategoryCustomField {
    /**
     * Must be assigned before byCustomFieldCategoryIds runs, otherwise the lateinit access throws.
     */
    lateinit var service: CityworksAPIService

    override suspend fun byCustomFieldCategoryIds(categoryIds: List<Int>): Answer<List<CategoryCustField>> {

        val jsonRequest = """
            {
                "CustomFieldCategoryIds": ${categoryIds.json()}
            }
        """.trimIndent()

        val request = service.makePostRequest(
            endpoint = "services/Ams/CategoryCustomField/CategoryCustomFieldsByCustomCategoryIds",
            data = jsonRequest,
            token = CityworksTokenManager.getToken(service.baseUrl)
        )

        return service.fetchResponse(request, CategoryCustomFieldResponse.serializer()).let {
            if (it.isFailure) {
                Answer(it.errorCode, it.message)
            } else {
                // A successful reply missing either the outer or inner value becomes error code 1
                // instead of a null result.
                it.value?.value?.let { data ->
                    Answer(data)
                } ?: Answer(errorCode = 1, message = "Null Value Error")
            }
        }
    }
}
