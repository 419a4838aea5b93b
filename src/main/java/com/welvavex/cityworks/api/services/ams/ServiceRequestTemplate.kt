/*
 * Wraps three service-request-template endpoints. Each method builds its JSON body as a string,
 * gets a token for the service's base URL, posts to a fixed endpoint and decodes the reply with
 * that endpoint's own serializer. The caller gets back an Answer holding either the decoded list
 * or an error code and message. The shared service property must be assigned before any method is
 * called.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.ProblemLeafBase
import com.welvavex.cityworks.api.models.ProblemQA
import com.welvavex.cityworks.api.support.ServiceRequestTemplateByIdsResponse
import com.welvavex.cityworks.api.support.ServiceRequestTemplateQaResponse
import com.welvavex.cityworks.api.support.ServiceRequestTemplatesResponse

object ServiceRequestTemplate : IServiceRequestTemplate {

    /**
     * Because this is lateinit, reading it before assignment throws
     * UninitializedPropertyAccessException, so every method below needs it set first.
     */
    lateinit var service: CityworksAPIService

    override suspend fun qa(problemSids: List<Int>): Answer<List<ProblemQA>> {
        // Keys are written by hand in this string, so renaming one changes what the endpoint
        // receives.
        val data = """
            {
                "ProblemSids": ${problemSids.json()} 
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequestTemplate/QA",
            data = data,
            token = token
        )

        val response = service.fetchResponse(
            request = request,
            serializer = ServiceRequestTemplateQaResponse.serializer()
        )
        // A failed fetch hands its error code and message straight to the caller, and the value is
        // never read.
        if (response.isFailure) return Answer(
            errorCode = response.errorCode,
            message = response.message
        )

        // The inner return leaves the whole method, so a null at either level of the decoded
        // response gives error code 1 rather than an empty list.
        return Answer(response.value?.value ?: return Answer(errorCode = 1, message = "Null Value Error"))

    }

    override suspend fun byIds(problemSids: List<Int>): Answer<List<ProblemLeafBase>> {
        val data = """
            {
                "ProblemSids": ${problemSids.json()}
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequestTemplate/ByIds",
            data = data,
            token = token
        )

        val response = service.fetchResponse(
            request = request,
            serializer = ServiceRequestTemplateByIdsResponse.serializer()
        )
        if (response.isFailure) return Answer(
            errorCode = response.errorCode,
            message = response.message
        )

        return Answer(response.value?.value ?: return Answer(errorCode = 1, message = "Null Value Error"))

    }

    /**
     * Kotlin prints a Boolean as true or false, which are valid JSON literals; canCreate = true
     * with includeInactive = false gives {"CanCreate": true, "IncludeInactive": false}.
     */
    override suspend fun templates(canCreate: Boolean, includeInactive: Boolean): Answer<List<ProblemLeafBase>> {
        val data = """
            {
                "CanCreate": $canCreate,
                "IncludeInactive": $includeInactive
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest(
            endpoint = "services/Ams/ServiceRequestTemplate/Templates",
            data = data,
            token = token
        )

        val response = service.fetchResponse(
            request = request,
            serializer = ServiceRequestTemplatesResponse.serializer()
        )
        if (response.isFailure) return Answer(
            errorCode = response.errorCode,
            message = response.message
        )

        return Answer(response.value?.value ?: return Answer(errorCode = 1, message = "Null Value Error"))
    }

}
