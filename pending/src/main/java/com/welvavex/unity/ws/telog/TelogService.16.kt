package com.welvavex.unity.ws.telog

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogSite
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.TelogSitePullTask
import com.welvavex.unity.ws.telog.general.TelogAPIService
import com.welvavex.util.android.ws.WebServiceException
import java.io.Serializable
import java.lang.reflect.Type

class TelogService protected constructor(): TelogAPIService(),
        Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    fun sensorsValid(sensorsJson: String): Boolean {
        // Empty input counts as valid without parsing, so no sensors means nothing to reject.
        if (sensorsJson.isEmpty()) {
            return true
        }

        val gson: Gson = getGson()
        val type: Type = object : TypeToken<List<TelogSensor>>() {}.type
        val sensors: List<TelogSensor> = gson.fromJson(sensorsJson, type)

        // One sensor with invalid parameters rejects the whole list; a JSON "[]" passes.
        val invalids = sensors.count { sensor -> !sensor.sensorParametersValid() }
        if (invalids > 0) {
            return false
        }
        return true
    }

    private suspend fun siteExists(progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>, siteName: String?): Boolean {
        // A null or empty name reports false without any request.
        if (siteName.isNullOrEmpty()) {
            return false
        }
        // Encoding keeps characters like spaces or "&" in the name from breaking the query string.
        val encodedSiteName = toURLEncoded(siteName!!)
        val url: String = "${getBaseUrl()}/api/sites?name=${encodedSiteName}"
        progressDelegate.updateProgressMessage(Platform.getInstance().getString(R.string.validate_site_name))
        try {
            val result: HttpResponseModel = executeGetRequest(url)
            val responseCode = result.responseCode
            if (responseCode != null && responseCode.toInt() == 200) {
                // A body of only "[]" means no site with this name exists
                val responseBody = result.responseBody
                if (responseBody != null && responseBody.length > 2) {
                    return true
                }
            }
        } catch (e: WebServiceException) {
            // A request failure reports false, the same as a non-200 status.
            return false
        }
        return false
    }

    private fun saveSite(site: TelogSite, subTenant: Long?): DomainItem? {
        // The list converter is reused with a single site; only its first item is inserted and
        // returned.
        val sites: List<TelogSite> = listOf(site)
        val newSites: List<DomainItem>? = TelogSitePullTask.convertSitesToDomainItems(State.getInstance().currentUserId, subTenant, sites)
        if (newSites != null && newSites.size > 0) {
            if (WorkData.insertWorkOrder(newSites.get(0))) {
                LogUtils.i("saved site " + site.id)
                return newSites.get(0)
            } else {
                LogUtils.i("Error saving site " + site.id)
            }
        }
        // Null means the conversion produced nothing or the insert failed.
        return null
    }

    private fun onFailureResponse(
        progressDelegate: ProgressDelegate<SuccessResponse, ErrorResponse>,
        errorTitle: String = Platform.getInstance().getString(R.string.er_generic_title),
        errorMessage: String,
        showRetry: Boolean
    ) {
        val error = ErrorResponse()
        error.errorTitle = errorTitle
        error.errorMessage = errorMessage
        error.showRetry = showRetry
        progressDelegate.onFailureResponse(error)
    }
}
