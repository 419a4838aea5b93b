package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.InspTempEntityBase
import com.welvavex.cityworks.api.models.InspTemplateBase
import com.welvavex.cityworks.api.models.form.template.InspTemplateQA
import com.welvavex.cityworks.api.support.InspTempEntityBaseResponse
import com.welvavex.cityworks.api.support.InspTemplateBaseResponse
import com.welvavex.cityworks.api.support.InspTemplateQAResponse

/**
 * A singleton, so every call reads the shared service. It must be assigned before the first call,
 * or the lateinit access throws UninitializedPropertyAccessException.
 */
object InspectionTemplate : IInspectionTemplate {
    //region Initialization
    lateinit var service : CityworksAPIService

    //endregion

    //region Methods

    // Get list inspection template entity base
    override suspend fun entityTypes(inspectionTemplateIds : List<Int>) : Answer<List<InspTempEntityBase>> {
        //region Initialize Json
        val data =
            """
            {
                "InspTemplateIds": ${inspectionTemplateIds.json()}
            }
        """.trimIndent()
        //endregion

        //region Initialize Request
        val url = "services/Ams/InspectionTemplate/EntityTypes"
        // The token is looked up by the service's base URL on every call, so changing baseUrl
        // selects a different token.
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(url, data, token)
        //endregion

        //region Fetch Request
        val strategy = InspTempEntityBaseResponse.serializer()
        // The serializer sets the expected response shape. The list itself sits in the inner value
        // read below.
        val response = service.fetchResponse(request, strategy)
        //endregion

        //region Process Json Result
        if (response.isFailure) {
            // Failures pass the service's error code and message through unchanged rather than
            // throwing.
            return Answer(response.errorCode, response.message)
        }
        // A null response value or a null inner value both become error code 1 with "Null Value
        // Error". An empty list is not null, so it returns as a success.
        val result = response.value?.value ?: return Answer(1, "Null Value Error")
        return Answer(result)
        //endregion
    }

    // Get list of templatebase
    override suspend fun templates(inspectionTemplateIds : List<Int>) : Answer<List<InspTemplateBase>> {
        //region Initialize Json
        val data =
            """
            {
                "TemplateIds": ${inspectionTemplateIds.json()}
            }
        """.trimIndent()
        //endregion

        //region Initialize Request
        val url = "services/Ams/InspectionTemplate/Templates"
        // This body names the list TemplateIds, not InspTemplateIds as in the other id lookups, so
        // one body can't serve both calls.
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(url, data, token)
        //endregion

        //region Fetch Request
        val strategy = InspTemplateBaseResponse.serializer()
        val response = service.fetchResponse(request, strategy)
        //endregion

        //region Process Json Result
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Same null rule as entityTypes: a missing value becomes error code 1.
        val result = response.value?.value ?: return Answer(1, "Null Value Error")
        return Answer(result)
        //endregion
    }

    // Get list of inspection template that can create or has create declared.
    override suspend fun templatesByEntityTypes(entityTypes: List<String>) : Answer<List<InspTemplateBase>> {
        //region Initialize Json
        val data =
            """
            {
                "CanCreate": true,
                "EntityTypes": ${entityTypes.json(true)}
            }
        """.trimIndent()
        //endregion

        //region Initialize Request
        val url = "services/Ams/InspectionTemplate/Templates"
        // Same endpoint as templates(). Only the body differs: it filters by entity types, with
        // CanCreate fixed to true, instead of by ids.
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(url, data, token)
        //endregion

        //region Fetch Request
        val strategy = InspTemplateBaseResponse.serializer()
        val response = service.fetchResponse(request, strategy)
        //endregion

        //region Process Json Result
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // A missing value becomes error code 1, while an empty match list is still a success.
        val result = response.value?.value ?: return Answer(1, "Null Value Error")
        return Answer(result)
        //endregion
    }

    // Get questions and answers.
    override suspend fun qa(inspectionTemplateIds : List<Int>) : Answer<List<InspTemplateQA>> {
        //region Initialize Json
        val data =
            """
            {
                "InspTemplateIds": ${inspectionTemplateIds.json()}
            }
        """.trimIndent()
        //endregion

        //region Initialize Request
        val url = "services/Ams/InspectionTemplate/QA"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(url, data, token)
        //endregion

        //region Fetch Request
        val strategy = InspTemplateQAResponse.serializer()
        val response = service.fetchResponse(request, strategy)
        //endregion

        //region Process Json Result
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Same null rule: a missing value becomes error code 1, and an empty list is a success.
        val result = response.value?.value ?: return Answer(1, "Null Value Error")
        return Answer(result)
        //endregion
    }

    // batch get list of templatebase with specified ids
    override suspend fun byIds(inspectionTemplateIds: List<Int>) : Answer<List<InspTemplateBase>> {
        //region Initialize Json
        val data =
            """
            {
                "InspTemplateIds": ${inspectionTemplateIds.json()}
            }
        """.trimIndent()
        //endregion

        //region Initialize Request
        val url = "services/Ams/InspectionTemplate/ByIds"
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(url, data, token)
        //endregion

        //region Fetch Request
        val strategy = InspTemplateBaseResponse.serializer()
        val response = service.fetchResponse(request, strategy)
        //endregion

        //region Process Json Result
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        val result = response.value?.value ?: return Answer(1, "Null Value Error")
        return Answer(result)
        //endregion
    }


    //endregion

}
