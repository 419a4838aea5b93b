package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.TelogRTUPullTask
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException

import java.io.Serializable

import okhttp3.Headers

class TelogService : TelogAPIService(), Serializable,
    TelogAPI, NewTelogAPI, TelogLaunchAPI {

    private var rtuWorkOrderTypeId: Long? = null

    override suspend fun assignRTUToSite(
        selectedSiteDomainItemListItem: DomainItemListItem,
        rtuDomainItemId: String,
        assignRTUToSiteUrl: String,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ) {
        delegate.updateProgressMessage(
            Platform.getInstance().getString(R.string.assign_rtu_site_progress)
        )

        val isSuccess = assignRTUToSite(
            selectedSiteDomainItemListItem.domainItem,
            rtuDomainItemId, assignRTUToSiteUrl
        )

        if (isSuccess) {
            val response = SuccessResponse().also {
                it.siteName = selectedSiteDomainItemListItem.domainItem["name"] as String
                it.rtuDomainItemId = rtuDomainItemId
                // The RTU's updated geometry is taken from the selected site.
                it.updatedRtuGeometry = selectedSiteDomainItemListItem.domainItem.geometry
            }
            delegate.onSuccessResponse(response)
        } else {
            val response = ErrorResponse().also {
                it.errorTitle = Platform.getInstance().getString(R.string.er_generic_title)
                it.errorMessage =
                    Platform.getInstance().getString(R.string.er_assign_rtu_to_site_failed)
                // An assignment failure offers a retry, unlike an uninstall failure below.
                it.showRetry = true
            }
            delegate.onFailureResponse(response)
        }
    }

    private suspend fun refreshRTUAfterInstall(
        siteDomainItem: DomainItem,
        rtuDomainItemId: String,
        oldRtuDomainItem: DomainItem?
    ) {
        LogUtils.i("Refreshing RTU with id $rtuDomainItemId after install")
        val rtuRecorderSitesUrl = "$baseUrl/api/recorders/${rtuDomainItemId.toURLEncoded()}" +
                "?include=sites,activerecorderassignments,batteries"

        // This asks for the include format, which carries the related sites, assignments and
        // batteries named in the query.
        val headers = mapOf(
            "Accept" to "application/json;format=include"
        )
        try {
            val headerBuilder = Headers.of(headers)

            val response = executeGetRequest(
                rtuRecorderSitesUrl, headerBuilder
            ) as HttpResponseModel

            val type = object :
                TypeToken<TelogIncludeResponse.TelogSingleIncludeRecorderResponse>() {}.type
            val rtuIncludeResponse =
                gson.fromJson<TelogIncludeResponse.TelogSingleIncludeRecorderResponse>(
                    response.responseBody,
                    type
                )
            val siteDomainItemsToBeUpdated = mutableListOf<DomainItem>()
            val domainItemRelationshipList = mutableListOf<DomainItemRelationship>()

            val rtuList = TelogRTUPullTask.convertRTUsToDomainItems(
                State.getInstance().currentUserId,
                rtuIncludeResponse,
                siteDomainItemsToBeUpdated,
                domainItemRelationshipList
            )
            // On a replacement the old recorder is detached locally first; a plain install passes
            // null and skips this.
            if (oldRtuDomainItem != null) {
                postUninstallOrReplaceRTUFromSite(oldRtuDomainItem, mutableListOf())
            }
            // The site's existing recorder relationships are cleared before the fresh ones are
            // inserted, so the site is never linked to both the old and the new recorder.
            WorkData.deleteTelogRTUDomainItemRelationship(siteDomainItem.id)
            // Only the first site and first recorder are stored, since the request names a single
            // recorder. An empty list throws here and falls through to the local update below.
            DomainItem.updateTelogDomainItems(listOf(siteDomainItemsToBeUpdated[0], rtuList[0]))
            if (domainItemRelationshipList.isNotEmpty()) {
                DomainItemRelationship.TABLE.bulkInsert(false, domainItemRelationshipList)
            }
        } catch (e: Exception) {
            // Any failure in the refresh (request, parse or empty result) falls back to updating
            // the local database, so the assignment still shows locally.
            LogUtils.i("Unable to refresh RTU/site after install. So refreshing it locally .... ${e.message}")
            updateDB(rtuDomainItemId, siteDomainItem, oldRtuDomainItem)
        }
    }

    override suspend fun assignRecorder(siteId: String, recorderId: String): Answer<String> {
        val url = "/api/sites/$siteId/recorderAssignments"
        // The id goes in unquoted, so recorderId must be a numeric literal for the body to be
        // valid JSON; assignRTUToSite sends it as a string instead.
        val body = """
                        {
                            "recId" : $recorderId
                        }
                        """.trimIndent()
        return post(url, body)
    }

    private suspend fun assignRTUToSite(
        siteDomainItem: DomainItem,
        rtuDomainItemId: String,
        url: String
    ): Boolean {
        val recorderId = rtuDomainItemId
        val body = """ { "recId" : "$recorderId" } """.trimIndent()

        try {
            val response = executePostRequest(url, body) as HttpResponseModel

            // A null response counts as failure without an exception.
            return if (response.response != null) {
                LogUtils.i(
                    "RTU $rtuDomainItemId assigned To site ${siteDomainItem.externalDomainItemId}" +
                            " successfully"
                )
                // The server assignment already succeeded, and refresh errors are caught inside,
                // so the result stays true.
                refreshRTUAfterInstall(siteDomainItem, rtuDomainItemId, null)
                true

            } else {
                false
            }
        } catch (e: WebServiceException) {
            return false
        }
    }

    override suspend fun unassignRecorder(recorderId: String): Answer<String> {
        val url = "/api/recorders/${recorderId.toURLEncoded()}/assignments"
        return delete(url)
    }

    @Suppress("SwallowedException", "TooGenericExceptionCaught")
    override suspend fun uninstallRTUFromSite(
        rtuDomainItemId: String,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ) {
        delegate.updateProgressMessage(
            Platform.getInstance().getString(
                R.string.rtu_uninstalling,
                rtuDomainItemId
            )
        )

        val recorderId = rtuDomainItemId
        val url = "$baseUrl/api/recorders/${recorderId.toURLEncoded()}/assignments"
        try {
            val response = executeDeleteRequest(url) as HttpResponseModel
            if (response.response != null) {
                LogUtils.i("RTU $rtuDomainItemId uninstalled from site successfully")
                val rtuDomainItem = DomainItem.findByRelatedIdAndType(
                    rtuDomainItemId, rtuWorkOrderTypeId!!
                )
                // The site is the first child of the recorder item; it is null when the recorder
                // has no children.
                val siteDomainItem = DomainItem.findChildren(rtuDomainItem.id)?.firstOrNull()
                postUninstallRTUFromSite(rtuDomainItem, siteDomainItem)

                SuccessResponse().also {
                    it.rtuDomainItemId = rtuDomainItemId
                    it.siteName = siteDomainItem?.get("name") as String
                    delegate.onSuccessResponse(it)
                }
            } else {
                LogUtils.i("RTU $rtuDomainItemId uninstalling from site failed")
            }
        } catch (e: WebServiceException) {
            LogUtils.i("RTU $rtuDomainItemId uninstalling from site failed")
            val errorResponse = ErrorResponse().also {
                // Server-supplied UI text wins; the generic strings are used only when it is
                // absent.
                it.errorTitle = e.uiMessage?.title
                    ?: Platform.getInstance().getString(R.string.er_generic_title)
                it.errorMessage = e.uiMessage?.message ?: Platform.getInstance().getString(
                    R.string.er_rtu_uninstall_failed,
                    rtuDomainItemId
                )
                it.showRetry = false
            }
            delegate.onFailureResponse(errorResponse)
        }
    }
}
