/*
 * Reads the GIS settings section from a Telog server and stores its WKID setting as the
 * pk_telog_wkid preference. The server's base URL comes from the TELOG_DHS_TWA_URL global
 * parameter. runTask sends an authenticated GET and passes an OK body to save, which clears the
 * old WKID before looking for a new one.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.ws.HttpWebServiceTask
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus

class TelogConfigPullTask(var userId: Long)
    : Task<SimpleTaskResult>(
        "Telog config pull", State.getInstance().taskIdGenerator,
        State.getInstance().taskResultStore) {
    override fun runTask(): SimpleTaskResult {
        val globalParameterData = ConfigData.queryGlobalParameter(false, userId, "TELOG_DHS_TWA_URL")

        val restTemplate =
            HttpWebServiceTask.getRestTemplate(State.getInstance().getCredentials(), null, 10000, 120000)

        val headers = HttpHeaders()
        // The format=include parameter asks for related settings to be embedded, which save reads
        // through linked.settings.
        headers.add("Accept", "application/json;format=include")
        val request = HttpEntity<Any?>(
            null, headers
        )
        // The query filters sections by name GIS and embeds their settings. Exceptions from
        // exchange are not caught here and propagate out of runTask.
        val response = restTemplate.exchange(globalParameterData.`val` +
                "/api/settingsections?name[eq]=GIS&include=settings",
            HttpMethod.GET, request,
        TelogIncludeResponse.TelogIncludeGenericResponse::class.java)

        // Any non-OK status returns FAILURE without touching the stored WKID.
        if (response.statusCode == HttpStatus.OK) {
            return save(response.body)
        }
        return SimpleTaskResult.FAILURE
    }

    private fun save(result: TelogIncludeResponse.TelogIncludeGenericResponse?): SimpleTaskResult {
        if (result == null) {
            LogUtils.e("Unexpected empty result from successful telog config pull")
            return SimpleTaskResult.FAILURE
        }
        // Delete existing TELOG config
        PrefUtils.getInstance().setStringPref(State.Prefs.pk_telog_wkid.name, null)


        if (result.linked.settings != null) {
            // The first model named WKID wins, and the scan stops there with SUCCESS.
            for (it in result.linked.settings.models.values) {
                if (it.name == "WKID") {
                    PrefUtils.getInstance().setStringPref(State.Prefs.pk_telog_wkid.name, it.value)
                    return SimpleTaskResult.SUCCESS
                }
            }
        }
        LogUtils.e("Cannot set Telog Spatial Reference")
        return SimpleTaskResult.FAILURE
    }
}
