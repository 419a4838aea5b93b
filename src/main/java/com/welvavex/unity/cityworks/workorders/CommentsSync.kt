/*
 * Pushes comments added locally on domain items to Cityworks, one call per comment, with separate
 * paths for inspections, work orders and service requests. Each path reads the item's
 * "cw_comments_json" text, decodes it as a list of CommentsJson, keeps entries marked ADDED and
 * awaits each request in turn. Outcomes are only logged.
 */
package com.welvavex.unity.cityworks.workorders

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.inspection.AddComments
import com.welvavex.cityworks.api.models.inspection.CommentActivityType
import com.welvavex.cityworks.api.models.servicerequest.AddServiceRequestComments
import com.welvavex.cityworks.api.models.workorder.AddWorkOrderComments
import com.welvavex.cityworks.api.models.workorder.CommentsJson
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.db.work.DomainItem
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Holds no state; callers pass the API client and items to each function.
 */
object CommentsSync {

    /**
     * Sends every comment with status ADDED of each item to Cityworks as an inspection comment.
     * @param modifiedDomainItem items whose "cw_comments_json" comments are pushed
     */
    suspend fun inspectionCommentsPush(
        cityworksAPI: CityworksAPI,
        modifiedDomainItem: List<DomainItem>
    ) {

        // An empty list returns before any decoding or request.
        if (modifiedDomainItem.isEmpty()) return

        modifiedDomainItem.forEach { domainItem ->
            val comments = domainItem.values["cw_comments_json"]?.toString() ?: ""
            // A missing or null value becomes "" above; it and the literal "[]" skip decoding,
            // while "[ ]" decodes to an empty list and sends nothing.
            if (comments.isNotEmpty() && comments != "[]") {
                // Malformed JSON makes decodeFromString throw, ending the call and skipping all
                // later items.
                val commentsJson = Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)

                // The stored status must equal the enum name ADDED exactly; SYNCED or any other
                // text is not sent.
                commentsJson.filter { it.commentStatus == CommentsStatus.ADDED.toString() }
                    .forEach {

                        // The external id is sent both as text and as an Int, with the inspection
                        // activity type.
                        val addInspectionCommentsRequestParams = AddComments(
                            "${domainItem.externalId}",
                            domainItem.externalId.toInt(),
                            CommentActivityType.Inspection,
                            it.comment
                        )


                        // forEach is inline, so this suspend call runs in the caller's coroutine
                        // and each comment waits for the previous one.
                        val response =
                            cityworksAPI.addComments(addInspectionCommentsRequestParams)

                        // Inspection success only needs a non-null value; a failure is logged and
                        // the loop moves to the next comment.
                        if (response.isSuccess && response.value != null) {
                            LogUtils.i("${domainItem.externalId} - Successfully synced Inspection Comments with server")
                        } else {
                            LogUtils.i("${domainItem.externalId} - Failed to update Inspection Comments")
                        }
                    }
            }
        }
    }

    /**
     * Sends every comment with status ADDED of each item to Cityworks as a work order comment.
     * @param modifiedDomainItem items whose "cw_comments_json" comments are pushed
     */
    suspend fun workOrderCommentsPush(
        cityworksAPI: CityworksAPI,
        modifiedDomainItem: List<DomainItem>
    ) {

        if (modifiedDomainItem.isEmpty()) return

        modifiedDomainItem.forEach { domainItem ->
            val comments = domainItem.values["cw_comments_json"]?.toString() ?: ""
            if (comments.isNotEmpty() && comments != "[]") {
                val commentsJson = Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)

                commentsJson.filter { it.commentStatus == CommentsStatus.ADDED.toString() }
                    .forEach {

                        // Work order requests take the comment first, then the external id as text
                        // and as a Long.
                        val addWorkOrderCommentsRequestParams = AddWorkOrderComments(
                            it.comment,
                            "${domainItem.externalId}",
                            domainItem.externalId.toLong()
                        )


                        val response =
                            cityworksAPI.addWorkOrderComments(addWorkOrderCommentsRequestParams)

                        // Here success also requires a non-empty value, unlike the inspection
                        // check.
                        if (response.isSuccess && !response.value.isNullOrEmpty()) {
                            LogUtils.i("${domainItem.externalId} - Successfully synced Comments with server")
                        } else {
                            LogUtils.i("${domainItem.externalId} - Failed to update Comments")
                        }
                    }
            }
        }
    }

    /**
     * Sends every comment with status ADDED of each item to Cityworks as a service request comment.
     * @param modifiedDomainItem items whose "cw_comments_json" comments are pushed
     */
    suspend fun serviceRequestCommentsPush(
        cityworksAPI: CityworksAPI,
        modifiedDomainItem: List<DomainItem>
    ) {

        if (modifiedDomainItem.isEmpty()) return

        modifiedDomainItem.forEach { domainItem ->
            val comments = domainItem.values["cw_comments_json"]?.toString() ?: ""
            if (comments.isNotEmpty() && comments != "[]") {
                // Same decoding as the other two pushes, so malformed JSON also throws here.
                val commentsJson = Json.decodeFromString(ListSerializer(CommentsJson.serializer()), comments)

                commentsJson.filter { it.commentStatus == CommentsStatus.ADDED.toString() }
                    .forEach {

                        // Service request comments need only the text and the external id as an
                        // Int.
                        val addRequestCommentsRequestParams = AddServiceRequestComments(
                            it.comment,
                            domainItem.externalId.toInt()
                        )


                        val response =
                            cityworksAPI.addServiceRequestComments(addRequestCommentsRequestParams)

                        // A null or empty value counts as failure and is only logged.
                        if (response.isSuccess && !response.value.isNullOrEmpty()) {
                            LogUtils.i("${domainItem.externalId} - Successfully synced Service Request Comments with server")
                        } else {
                            LogUtils.i("${domainItem.externalId} - Failed to update  Service Request Comments")
                        }
                    }
            }
        }
    }
}
