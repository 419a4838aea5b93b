/*
 * Wraps the inspection and comment routes of a remote asset-management API as suspend calls that
 * each return an Answer. Every method takes the same path: it builds a JSON body, either from a
 * string template or by encoding a model with service.json or service.jsonWithoutNull. It then
 * gets a token from CityworksTokenManager for service.baseUrl, posts to a fixed route through
 * makePostRequest, and reads the reply through fetchResponse with a response serializer or through
 * updateResponse. The only shared state is the lateinit service, which must be assigned before any
 * call. A failed result keeps its error code and message, while a success with no payload becomes
 * Answer(1, "Null Value Error").
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.InspectionBase
import com.welvavex.cityworks.api.models.form.InspQuestion
import com.welvavex.cityworks.api.models.form.InspectionAnswer
import com.welvavex.cityworks.api.models.inspection.AddComments
import com.welvavex.cityworks.api.models.inspection.CommentRecord
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
import com.welvavex.cityworks.api.models.inspection.CreateInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.cityworks.api.models.inspection.UpdateInspection
import com.welvavex.cityworks.api.support.AddCommentsResponse
import com.welvavex.cityworks.api.support.CodeDescResponse
import com.welvavex.cityworks.api.support.CommentsByIdsResponse
import com.welvavex.cityworks.api.support.InspQuestionResponse
import com.welvavex.cityworks.api.support.InspectionAnswerResponse
import com.welvavex.cityworks.api.support.InspectionIdsResponse
import com.welvavex.cityworks.api.support.InspectionListResponse
import com.welvavex.cityworks.api.support.InspectionResponse
import kotlinx.serialization.json.encodeToJsonElement

/**
 * A singleton, so every caller in the process shares the one service reference below.
 */
object Inspection : IInspection {
    /**
     * Must be set before the first call, because each method reads service.baseUrl first and an
     * unassigned lateinit throws UninitializedPropertyAccessException. Reassigning it redirects
     * all later calls from every caller.
     */
    lateinit var service: CityworksAPIService

    @Suppress("CheckResult")
    override suspend fun statuses(): Answer<List<CodeDesc>> {
        // A token is requested on every call, keyed by the service base URL, and is passed to
        // makePostRequest with the body.
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        // This route takes no filter, so no data is sent.
        val request = service.makePostRequest("services/Ams/Inspection/Statuses", token = accessToken)
        // The result carries isFailure, errorCode, message and value. Its value is a response
        // wrapper whose own value field holds the list handed back to the caller.
        val result = service.fetchResponse(request, CodeDescResponse.serializer())

        // On failure the error code and message are copied through unchanged, so the caller sees
        // the service's own code rather than the local code 1.
        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            // A missing body falls through to the error branch. A body of any other
            // type would throw ClassCastException instead.
            result.value?.let {
                // Returning null here lets the elvis below catch it. A missing wrapper and a
                // wrapper with a null payload therefore produce the same Answer(1, "Null Value
                // Error"), and the caller cannot tell them apart.
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Same flow as statuses, with only the route changed. It sends no body and unwraps a
     * CodeDescResponse into a list of CodeDesc.
     */
    @Suppress("CheckResult")
    override suspend fun priorities(): Answer<List<CodeDesc>> {
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Priorities", token = accessToken)
        val result = service.fetchResponse(request, CodeDescResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * The result is a list of inspection ids, the same Int ids that byIds, questions and answers
     * accept. Kotlin picks this overload over the template one by its argument types, an Int
     * followed by a list of strings.
     */
    @Suppress("CheckResult")
    override suspend fun search(
        employeeSid: Int,
        statusList: List<String>
    ): Answer<List<Int>> {
        // Only inspections that are not closed, not canceled, and submitted to this one employee
        // are matched. For employeeSid 42 the body holds "SubmitToEmployeeSid" : [42]. The status
        // list is rendered by statusList.json(true).
        val data = """
            {
                "SubmitToEmployeeSid" : [$employeeSid],
                "Closed": false,
                "Canceled": false,
                "Status": ${statusList.json(true)}
            }
        """.trimIndent()

        // From here on the request, the fetch and the unwrapping match statuses; only the route
        // and the body differ.
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Search", data, accessToken)
        val result = service.fetchResponse(request, InspectionIdsResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * This overload filters by template ids instead of by status, so any status matches as long as
     * the inspection is neither closed nor canceled. Here the employee id is a Long, which keeps
     * the two search signatures distinct.
     */
    @Suppress("CheckResult")
    override suspend fun search(
        templateIds: List<Int>,
        employeeSid: Long
    ): Answer<List<Int>> {
        // The values are spliced in as raw text with no escaping. The employee id is numeric, and
        // the template list goes through templateIds.json(), so the body stays well formed only as
        // far as that helper produces valid JSON.
        val data = """
            {
                "InspTemplateId": ${templateIds.json()},
                "SubmitToEmployeeSid" : [$employeeSid],
                "Closed": false,
                "Canceled": false
            }
        """.trimIndent()

        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Search", data, accessToken)
        val result = service.fetchResponse(request, InspectionIdsResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Fetches full inspection records for the given ids. The body has the single key
     * "InspectionIds", and the reply unwraps to a list of InspectionBase.
     */
    @Suppress("CheckResult")
    override suspend fun byIds(inspectionIds: List<Int>): Answer<List<InspectionBase>> {
        val data = """
            {
                "InspectionIds": ${inspectionIds.json()}
            }
        """.trimIndent()

        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/ByIds", data, accessToken)
        val result = service.fetchResponse(request, InspectionListResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Encodes with service.json rather than jsonWithoutNull and reads the reply with
     * updateResponse. Any body the service returns is therefore discarded, and the caller gets no
     * created record.
     */
    @Suppress("CheckResult")
    override suspend fun create(inspection: InspectionBase): Answer<String> {
        val data = service.json.encodeToJsonElement(inspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Create", data, accessToken)
        val result = service.updateResponse(request)

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            // A fixed marker meaning only that the request did not fail; it holds no id or other
            // data from the reply.
            Answer("DONE")
        }
    }

    /**
     * Posts to the same Create route as the overload above, but this one parses the reply with
     * InspectionResponse and returns the created InspectionBase.
     */
    @Suppress("CheckResult")
    override suspend fun create(postInspection: CreateInspection): Answer<InspectionBase> {
        // Request models in this object are all encoded with service.jsonWithoutNull, the same
        // encoder used by the other create, update and comment model methods.
        val data = service.jsonWithoutNull.encodeToJsonElement(postInspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Create", data, accessToken)
        val result = service.fetchResponse(request, InspectionResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Creates an inspection linked to an existing one. Apart from the route and the request model,
     * the flow matches create(CreateInspection).
     */
    @Suppress("CheckResult")
    override suspend fun createFromParent(postInspection: CreateInspectionFromInspection): Answer<InspectionBase> {
        val data = service.jsonWithoutNull.encodeToJsonElement(postInspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request =
            service.makePostRequest("services/Ams/Inspection/CreateFromParent", data, accessToken)
        val result = service.fetchResponse(request, InspectionResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Same flow as createFromParent, but it posts to CreateFromWorkOrder with a
     * CreateInspectionFromWorkOrder body.
     */
    @Suppress("CheckResult")
    override suspend fun createFromWorkOrder(postInspection: CreateInspectionFromWorkOrder): Answer<InspectionBase> {
        val data = service.jsonWithoutNull.encodeToJsonElement(postInspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request =
            service.makePostRequest("services/Ams/Inspection/CreateFromWorkOrder", data, accessToken)
        val result = service.fetchResponse(request, InspectionResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Same flow again, posting to CreateFromServiceRequest and returning the new inspection
     * unwrapped from InspectionResponse.
     */
    @Suppress("CheckResult")
    override suspend fun createFromServiceRequest(postInspection: CreateInspectionFromServiceRequest): Answer<InspectionBase> {
        val data = service.jsonWithoutNull.encodeToJsonElement(postInspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request =
            service.makePostRequest("services/Ams/Inspection/CreateFromServiceRequest", data, accessToken)
        val result = service.fetchResponse(request, InspectionResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Both update overloads post to the same Update route and return "DONE" on success. This one
     * encodes a full InspectionBase with service.json.
     */
    @Suppress("CheckResult")
    override suspend fun update(
        inspection: InspectionBase,
    ): Answer<String> {
        val data = service.json.encodeToJsonElement(inspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Update", data, accessToken)
        val result = service.updateResponse(request)
        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            Answer("DONE")
        }
    }

    /**
     * Takes an UpdateInspection model and encodes it with jsonWithoutNull. Apart from that, it
     * behaves like the overload above.
     */
    @Suppress("CheckResult")
    override suspend fun update(
        inspection: UpdateInspection
    ): Answer<String> {
        val data = service.jsonWithoutNull.encodeToJsonElement(inspection).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/Update", data, accessToken)
        val result = service.updateResponse(request)
        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            Answer("DONE")
        }
    }

    /**
     * The payload string goes out as the request body exactly as given, with no encoding or
     * checking. The caller must supply a complete, valid JSON body.
     */
    @Suppress("CheckResult")
    override suspend fun addEntity(payload: String): Answer<String> {
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Inspection/AddEntity", payload, accessToken)
        val result = service.updateResponse(request)
        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            Answer("DONE")
        }
    }

    /**
     * Uses the same body shape as byIds, and the reply unwraps to a list of InspQuestion.
     */
    @Suppress("CheckResult")
    override suspend fun questions(inspectionIds: List<Int>): Answer<List<InspQuestion>> {
        val data = """
            {
                "InspectionIds": ${inspectionIds.json()}
            }
        """.trimIndent()

        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request =
            service.makePostRequest("services/Ams/Inspection/Questions", data, accessToken)
        val result = service.fetchResponse(request, InspQuestionResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Same body as questions. The reply unwraps from InspectionAnswerResponse into a list of
     * InspectionAnswer.
     */
    @Suppress("CheckResult")
    override suspend fun answers(inspectionIds: List<Int>): Answer<List<InspectionAnswer>> {
        val data = """
            {
                "InspectionIds": ${inspectionIds.json()}
            }
        """.trimIndent()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)

        val request =
            service.makePostRequest("services/Ams/Inspection/Answers", data, accessToken)
        val result = service.fetchResponse(request, InspectionAnswerResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * This route sits under Comment rather than Inspection. The reply unwraps to a map from String
     * keys to lists of CommentRecord.
     */
    @Suppress("CheckResult")
    override suspend fun commentsByIds(commentsByIds: CommentsByIds): Answer<Map<String, List<CommentRecord>>> {
        val data = service.jsonWithoutNull.encodeToJsonElement(commentsByIds).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Comment/ByActivityIds", data, accessToken)
        val result = service.fetchResponse(request, CommentsByIdsResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }

    /**
     * Posts the AddComments model to Comment/Add. On success it returns the single CommentRecord
     * unwrapped from AddCommentsResponse, not "DONE".
     */
    @Suppress("CheckResult")
    override suspend fun addComments(addComments: AddComments): Answer<CommentRecord> {
        val data = service.jsonWithoutNull.encodeToJsonElement(addComments).toString()
        val accessToken = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/Ams/Comment/Add", data, accessToken)
        val result = service.fetchResponse(request, AddCommentsResponse.serializer())

        return if (result.isFailure) {
            Answer(result.errorCode, result.message)
        } else {
            result.value?.let {
                if (it.value != null) {
                    Answer(it.value)
                } else {
                    null
                }
            } ?: Answer(1, "Null Value Error")
        }
    }
}
