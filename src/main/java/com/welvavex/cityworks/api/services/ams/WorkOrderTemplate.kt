/*
 * Wraps three template-lookup POST endpoints under services/Ams/WorkOrderTemplate. Each call
 * builds a JSON body, sends it with the token that CityworksTokenManager returns for
 * service.baseUrl, decodes the reply with a response serializer, and wraps the result in an
 * Answer. A failed response passes its errorCode and message through unchanged. A successful
 * response whose payload is null becomes Answer(1, "Null Value Error"). The shared `service` must
 * be assigned before any method runs.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.workorder.templates.ByIds
import com.welvavex.cityworks.api.models.workorder.templates.ProblemWOTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateName
import com.welvavex.cityworks.api.support.ProblemWOTemplateBaseResponse
import com.welvavex.cityworks.api.support.WOTemplateBaseResponse
import com.welvavex.cityworks.api.support.WOTemplateNameResponse
import kotlinx.serialization.json.JsonPrimitive

object WorkOrderTemplate: IWorkOrderTemplate {
    /**
     * Being lateinit, reading this before it is assigned throws
     * UninitializedPropertyAccessException, so every method depends on setup code setting it
     * first.
     */
    lateinit var service: CityworksAPIService

    override suspend fun templateNamesByEntityTypes(entityTypes: List<String>): Answer<List<WOTemplateName>> {
        // Passes an empty category, which fails the isNotBlank check below, so the body carries
        // only EntityTypes.
        return templateNamesByEntityTypes(entityTypes, "")
    }

    override suspend fun templateNamesByEntityTypes(entityTypes: List<String>, category: String): Answer<List<WOTemplateName>> {
        var data = """
            {
                "EntityTypes": ${entityTypes.json(true)}
            }
            """.trimIndent()

        // The category is only sent when one is given
        if (category.isNotBlank()) {
            // Wrapping the category in JsonPrimitive writes it as a quoted, escaped JSON string,
            // so quotes or backslashes in the input cannot break the body.
            data = """
            {
                "Category": ${JsonPrimitive(category)},
                "EntityTypes": ${entityTypes.json(true)}
            }
            """.trimIndent()
        }

        val request = service.makePostRequest("services/Ams/WorkOrderTemplate/TemplateNames", data,
            CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WOTemplateNameResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // The outer value is the decoded response wrapper and the inner value is its payload; the
        // first non-null payload is returned directly.
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    override suspend fun byProblemSids(problemSids: List<Int>): Answer<List<ProblemWOTemplateBase>> {
        val data = """
            {
                "ProblemSids": ${problemSids.json()}
            }
        """.trimIndent()
        val request = service.makePostRequest("services/Ams/WorkOrderTemplate/ByProblemSids", data,
            CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, ProblemWOTemplateBaseResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }

    override suspend fun byWoTemplateIds(byTemplateIds: ByIds): Answer<List<WOTemplateBase>> {
        // Unlike the other two methods, this body is encoded from the ByIds model with the
        // service's jsonWithoutNull configuration rather than built by string templating.
        val data = service.jsonWithoutNull.encodeToJsonElement(ByIds.serializer(), byTemplateIds).toString()
        val request = service.makePostRequest("services/Ams/WorkOrderTemplate/ByIds", data,
            CityworksTokenManager.getToken(service.baseUrl))
        val response = service.fetchResponse(request, WOTemplateBaseResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }
}
