/*
 * Wraps three activity-link endpoints as suspend calls that each return an Answer. Each call
 * builds a JSON body, gets a token for the service's base URL from CityworksTokenManager, posts to
 * an endpoint path on that service, and decodes the reply with a response serializer. A failed
 * fetch passes its error code and message through, and a success with a null inner value becomes
 * error code 1. The service field must be assigned before any call, since reading a lateinit
 * property early throws.
 */
package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.CityworksTokenManager
import com.welvavex.cityworks.api.json
import com.welvavex.cityworks.api.models.ActivityLink
import com.welvavex.cityworks.api.models.ActivityLinkActivityType
import com.welvavex.cityworks.api.support.ActivityLinkResponse
import com.welvavex.cityworks.api.support.AddActivityLinkResponse
import kotlin.text.trimIndent

object ActivityLinkService: IActivityLink {

    /**
     * Properties which must be initialized on start.
     */
    lateinit var service: CityworksAPIService

    override suspend fun byActivitySids(activitySids: List<String>, activityType: ActivityLinkActivityType): Answer<List<ActivityLink>> {


        // The type goes inside quotes using its string form, while the id list is inserted
        // unquoted, exactly as json() returns it.
        val data = """
            {
                "ActivitySids": ${activitySids.json()}, 
                "ActivityType": "$activityType"
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)

        val request = service.makePostRequest("services/General/ActivityLink/ByActivitySids", data, token)
        val response = service.fetchResponse(request, ActivityLinkResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Two levels are unwrapped, the decoded response and then its value field; a null at
        // either level falls through to the error below.
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")

    }
    override suspend fun byActivityIds(activityIds: List<String>, activityType: ActivityLinkActivityType): Answer<List<ActivityLink>> {

        // This method follows the same path as byActivitySids; only the body key and the endpoint
        // differ.
        val data = """
            {
                "ActivityIds": ${activityIds.json()}, 
                "ActivityType": "$activityType"
            }
        """.trimIndent()

        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/General/ActivityLink/ByActivityIds", data, token)
        val response = service.fetchResponse(request, ActivityLinkResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")

    }

    override suspend fun addActivityLink(activityLink: ActivityLink): Answer<ActivityLink> {

        // The body is encoded from the model with jsonWithoutNull rather than written as a
        // template.
        val data = service.jsonWithoutNull.encodeToJsonElement(ActivityLink.serializer(), activityLink).toString()
        val token = CityworksTokenManager.getToken(service.baseUrl)
        val request = service.makePostRequest("services/General/ActivityLink/Add", data, token)
        val response = service.fetchResponse(request, AddActivityLinkResponse.serializer())
        if (response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        response.value?.value?.let { return Answer(it) }
        return Answer(1, "Null Value Error")
    }


}
