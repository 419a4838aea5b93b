package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.TelogRTUPullTask
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Headers

class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    private var rtuWorkOrderTypeId: Long? = null

    private fun postUninstallOrReplaceRTUFromSite(recorderDomainItem: DomainItem?, updateDomainItems: MutableList<DomainItem>) {
        if (recorderDomainItem != null) {
            // Return the RTU to the available state (76) and clear its installation data
            LogUtils.i("Make to Available state of RTU ${recorderDomainItem.id}")
            recorderDomainItem.workOrderStatusId = 76L
            recorderDomainItem.geometry = null
            recorderDomainItem.values["installationTime"] = null
            recorderDomainItem.values["installedBy"] = null
            recorderDomainItem.values["statusWithMode"] = TelogRTUPullTask.getRtuStatusWithDormantModeState(
                76L,
                recorderDomainItem["isDormant"] as Boolean,
                recorderDomainItem["enableDormantMode"] as Boolean
            )
            updateDomainItems.add(recorderDomainItem)
            // Everything already in updateDomainItems is written too, not just the recorder.
            DomainItem.updateTelogDomainItems(updateDomainItems)
        }
    }

    private fun postEnableDormantMode(recorderDomainItemId: String, enableDormantMode: Boolean) {
        LogUtils.i("Update RTU $recorderDomainItemId to enable Dormant Mode ($enableDormantMode) in the local DB after successful network call")
        // rtuWorkOrderTypeId must be set before this runs, or the call throws.
        val recorderDomainItem = DomainItem.findByRelatedIdAndType(recorderDomainItemId, rtuWorkOrderTypeId!!)
        recorderDomainItem.values["enableDormantMode"] = enableDormantMode
        recorderDomainItem.values["statusWithMode"] = TelogRTUPullTask.getRtuStatusWithDormantModeState(
            recorderDomainItem.workOrderStatusId,
            recorderDomainItem.values["isDormant"] as Boolean,
            enableDormantMode
        )
        DomainItem.updateTelogDomainItems(listOf(recorderDomainItem))
    }

    override suspend fun putMaintenanceCall(siteId: String): Answer<String> {
        // The server reports a status of 0 as queued, which is the first state the polling loop
        // expects.
        return put(path = "/api/sites/$siteId/maintenancecall", body = "{\n    \"status\" : 0\n}", includeOrgGuid = true)
    }

    override suspend fun getMaintenanceCall(siteId: String): Answer<MaintenanceCallStatus> {
        return get<MaintenanceCallStatus>("/api/sites/$siteId/maintenancecall")
    }

    override suspend fun getMaintenanceCallStatus(scope: CoroutineScope, siteId: String, maintenanceCallStatusCallback: RtuCallManager.MaintenanceCallStatusCallback): Answer<String> = withContext(Dispatchers.IO) {
        // Default request variables
        val delayTime = 2000L
        val url = "$baseUrl/api/sites/$siteId/maintenancecall"

        // Notify caller that maintenance call has started
        maintenanceCallStatusCallback.onCallStarted(siteId)
        var lastCallStatus: Int? = null

        // Poll until the call status is resolved or the scope is cancelled
        while (scope.isActive) {
            try {
                val response = executeGetRequestWithNoContextChange(url)

                LogUtils.i("GET_MAINTENANCE_CALL_STATUS: SiteID: $siteId")

                // Check response object
                if (response.responseBody == null) {
                    // Only statuses 0 to 3 can reach this point, since 4 and any other value
                    // return at once. So a missing body during a call already seen running keeps
                    // polling, while one on the first request ends as a failure.
                    if (lastCallStatus != null && lastCallStatus <= 4) {
                        delay(delayTime)
                        continue
                    }
                    return@withContext Answer(1, "FAILURE")
                }

                // Check maintenance call status
                val responseObject = gson.fromJson<MaintenanceCallStatus>(response.responseBody, object : TypeToken<MaintenanceCallStatus>() {}.type)!!
                lastCallStatus = responseObject.status
                when (lastCallStatus) {
                    0 -> { // Queued
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS QUEUED")
                        LogUtils.i(responseObject.progressLog?.message ?: "NO MESSAGE")
                        delay(delayTime)
                        continue
                    }
                    1, 2, 3 -> { // In progress
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS IN PROGRESS (${responseObject.status})")
                        LogUtils.i(responseObject.progressLog?.message ?: "NO MESSAGE")
                        delay(delayTime)
                        continue
                    }
                    4 -> { // Completed
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS HAS COMPLETED")
                        // A completed call must carry recId, which is refreshed before success is
                        // reported. A null here throws.
                        refreshRtuLastCall(responseObject.recId!!)
                        maintenanceCallStatusCallback.onSuccess(siteId)
                        return@withContext Answer("SUCCESS")
                    }
                    else -> { // Failed
                        LogUtils.i("GET_MAINTENANCE_CALL_STATUS HAS FAILED")
                        maintenanceCallStatusCallback.onError(siteId)
                        return@withContext Answer(1, "FAILURE")
                    }
                }
            } catch (webServiceException: WebServiceException) {
                LogUtils.e("HTTP ERROR: GET_MAINTENANCE_CALL_STATUS (errorCode ${webServiceException.errorStatus})")
                maintenanceCallStatusCallback.onError(siteId)
                // onError fires on every failed request, even when polling then goes on, so a
                // caller may see onError and later onSuccess for the same site.
                if (lastCallStatus != null && lastCallStatus <= 4) {
                    delay(delayTime)
                    continue
                }
                return@withContext Answer(webServiceException.responseCode, "FAILURE")
            }
        }

        // Scope was cancelled
        LogUtils.i("GET_CALL_STATUS_TAMPER HAS BEEN CANCELLED")
        // Ending here because the scope is no longer active calls neither onSuccess nor onError on
        // the callback.
        Answer(1, "CANCELLED")
    }

    override suspend fun refreshRtuLastCall(rtuDomainItemId: String) : Answer<String> = withContext(Dispatchers.IO) {
        refreshRtuLastCallRequest(rtuDomainItemId)
    }

    suspend fun getAlarmsPage(
        siteDomainItemId: String,
        page: Int = 0,
        pageSize: Int = 20,
        filter: String = "") : TelogIncludeResponse<List<TelogAlarm>>? {
        val siteId = siteDomainItemId.toURLEncoded()
        // The filter is appended raw, so it must start with "&" and already be encoded. With page
        // 0 and pageSize 20, the request asks for the first 20 alarms.
        val url = "$baseUrl/api/alarms?siteId=$siteId&page=$page&pageSize=$pageSize&sortBy=-isactive,-activationtime$filter&include=sites"
        return getAlarms(url)
    }

    suspend fun getAlarmsAfterId(
        siteDomainItemId: String,
        afterId: String,
        filter: String = "") : TelogIncludeResponse<List<TelogAlarm>>? {
        val siteId = siteDomainItemId.toURLEncoded()
        // Unlike the paged request, this one sends no paging and no include=sites.
        val url = "$baseUrl/api/alarms?siteId=$siteId&alarmsAfterId=$afterId&sortBy=-isactive,-activationtime$filter"
        return getAlarms(url)
    }

    suspend fun getAlarms(url: String) : TelogIncludeResponse<List<TelogAlarm>>? {
        return try {
            // This Accept value asks for the include format that TelogIncludeResponse parses.
            val headers = Headers.of(mapOf("Accept" to "application/json;format=include"))
            val httpResponse = executeGetRequest(
                url = url,
                requestHeaders = headers,
                isXmlHeader = true
            )
            gson.fromJson<TelogIncludeResponse<List<TelogAlarm>>>(httpResponse.responseBody, object : TypeToken<TelogIncludeResponse<List<TelogAlarm>>>() {}.type)
        } catch (exception: Exception) {
            LogUtils.e("Exception - ${exception.message}")
            null
        }
    }

    fun toJson(obj: Any) : String? {
        return gson.toJson(obj)
    }
}
