/*
 * Wraps a group of POST endpoints under services/Pll as suspend functions that each return an
 * Answer. Each method builds a small JSON body from its arguments, gets a token from
 * CityworksTokenManager keyed by service.baseUrl, and sends the body through
 * service.makePostRequest. It then decodes the reply with fetchResponse and the response
 * serializer for that endpoint. The only state is the lateinit service, which must be assigned
 * before the first call.
 */
package com.welvavex.cityworks.api.services.pll

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.pll.CaCorrStatusItemBase
import com.welvavex.cityworks.api.models.pll.CaCorrectionsItemBase
import com.welvavex.cityworks.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.cityworks.api.models.pll.CaObjectItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskResultsItem
import com.welvavex.cityworks.api.models.pll.CaViolationsItem
import com.welvavex.cityworks.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.cityworks.api.support.CaCorrStatusItemBaseResponse
import com.welvavex.cityworks.api.support.CaCorrectionsItemBaseResponse
import com.welvavex.cityworks.api.support.CaInspectionRequestItemBaseResponse
import com.welvavex.cityworks.api.support.CaObjectItemBaseResponse
import com.welvavex.cityworks.api.support.CaTaskCommentsItemBaseResponse
import com.welvavex.cityworks.api.support.CaTaskIdsResponse
import com.welvavex.cityworks.api.support.CaTaskItemBaseResponse
import com.welvavex.cityworks.api.support.CaTaskResultsItemResponse
import com.welvavex.cityworks.api.support.CaViolationsItemResponse
import com.welvavex.cityworks.api.support.ViewDataUploadFilesResultResponse

/**
 * A singleton, so every caller shares one service field; assigning it again sends all later calls
 * through the new instance.
 */
object CaseService: ICaseService {

    /**
     * Fetches the related documents listed for a single case object id.
     */
    override suspend fun caseAttachments(caObjectId: Long): Answer<List<ViewDataUploadFilesResult>> {
        // With caObjectId 42 the body sent is {"CaObjectId": 42}; trimIndent strips the shared
        // indentation and the blank first and last lines of the raw string.
        val data = """
            {
                "CaObjectId": $caObjectId
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseRelDocs/ByCaObjectId"
        // A token is requested on every call, tied to the base URL the request goes to; if service
        // is still unset, this line throws UninitializedPropertyAccessException.
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        // The serializer decides how the reply is decoded and must match the endpoint, since each
        // response class wraps a different item type.
        val result = service.fetchResponse(request, ViewDataUploadFilesResultResponse.serializer())
        // The result is read in two layers: value is the decoded response and its own value is the
        // list; if either is null the call is reported as code 1, not as an empty list.
        return when {
            // On failure the code and message from fetchResponse pass through unchanged and no
            // list is built.
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Fetches the corrections for all given task ids in one request.
     */
    override suspend fun caseCorrectionItems(caTaskIds: List<Long>): Answer<List<CaCorrectionsItemBase>> {
        // The id list is spliced in through json(), so the body is valid JSON only if that text is
        // an array; an empty list is not checked here and is still sent.
        val data = """
            {
                "CaTaskIds": ${caTaskIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseCorrections/ByCaTaskIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaCorrectionsItemBaseResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Fetches status entries for the given correction ids, sent under the key CaCorrectionsIds.
     */
    override suspend fun caseCorrectionStatusItems(caCorrectionsIds: List<Long>): Answer<List<CaCorrStatusItemBase>> {
        val data = """
            {
                "CaCorrectionsIds": ${caCorrectionsIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseCorrStatus/ByCaCorrectionsIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaCorrStatusItemBaseResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Same single-id body as caseAttachments, sent to the inspection request endpoint.
     */
    override suspend fun caseInspectionRequests(caObjectId: Long): Answer<List<CaInspectionRequestItemBase>> {
        val data = """
            {
                "CaObjectId": $caObjectId
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseInspectionRequest/ByCaObjectId"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaInspectionRequestItemBaseResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Looks up case objects by their own ids, unlike the ByCaObjectId endpoints that take one
     * parent id.
     */
    override suspend fun caseObjectItems(caObjectIds: List<Long>): Answer<List<CaObjectItemBase>> {
        val data = """
            {
                "CaObjectIds": ${caObjectIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseObject/ByIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaObjectItemBaseResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Loads tasks by id; the List<Long> that caseTaskSearch returns has the type this parameter
     * takes.
     */
    override suspend fun caseTaskItems(caTaskIds: List<Long>): Answer<List<CaTaskItemBase>> {
        val data = """
            {
                "CaTaskIds": ${caTaskIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseTask/ByIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaTaskItemBaseResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Same body shape as caseTaskItems; only the endpoint and serializer differ.
     */
    override suspend fun caseTaskComments(caTaskIds: List<Long>): Answer<List<CaTaskCommentsItemBase>> {
        val data = """
            {
                "CaTaskIds": ${caTaskIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseTaskComments/ByCaTaskIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaTaskCommentsItemBaseResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Returns task ids of taskType for userId as responsible user. TaskAvailable true and
     * TaskComplete false are sent on every call, so only open, available tasks are asked for.
     */
    override suspend fun caseTaskSearch(userId: Long, taskType: String): Answer<List<Long>> {
        // userId is written as a bare number and taskType inside quotes, so userId 7 and taskType
        // "A" give "ResponsibleUserId": 7 and "TaskType": "A" next to the two fixed flags.
        val data = """
            {
                "ResponsibleUserId": $userId,
                "TaskType": "$taskType",
                "TaskAvailable": true,
                "TaskComplete": false
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseTask/Search"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        // Unlike the other methods, this reply decodes to a list of ids rather than item objects.
        val result = service.fetchResponse(request, CaTaskIdsResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Fetches the results recorded for the given tasks, with the same body shape as caseTaskItems.
     */
    override suspend fun caseTaskResults(caTaskIds: List<Long>): Answer<List<CaTaskResultsItem>> {
        val data = """
            {
                "CaTaskIds": ${caTaskIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseTaskResults/ByCaTaskIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaTaskResultsItemResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Takes violation ids rather than case or task ids, under the key CaViolationIds.
     */
    override suspend fun caseViolations(caViolationIds: List<Long>): Answer<List<CaViolationsItem>> {
        val data = """
            {
                "CaViolationIds": ${caViolationIds.json()}
            }
        """.trimIndent()
        val endpoint = "services/Pll/CaseViolations/ByIds"
        val request = service.makePostRequest(endpoint, data, CityworksTokenManager.getToken(service.baseUrl))
        val result = service.fetchResponse(request, CaViolationsItemResponse.serializer())
        return when {
            result.isFailure -> Answer(result.errorCode, result.message)
            else -> result.value?.value?.let { Answer(it) } ?: run { Answer(1, "Null Value Error") }
        }
    }

    /**
     * Must be set before any method runs; every method reads it for baseUrl, makePostRequest and
     * fetchResponse.
     */
    lateinit var service: CityworksAPIService
}
