package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.telog.TelogIncludeResponse
import com.welvavex.unity.ws.Answer
import okhttp3.Headers

internal suspend fun TelogService.refreshRtuLastCallRequest(rtuDomainItemId: String): Answer<String> {
    LogUtils.i("Refreshing last call time for RTU with id $rtuDomainItemId")
    // The id is URL-encoded so reserved characters in it cannot change the request path.
    val rtuEndPoint = "$baseUrl/api/recorders/${rtuDomainItemId.toURLEncoded()}"
    // Asks for the include format, which the TelogSingleIncludeRecorderResponse parsing below
    // expects.
    val modifiedHeaders = mapOf("Accept" to "application/json;format=include")
    try {
        // Execute the HTTP GET call.
        val response = executeGetRequest(
                rtuEndPoint, Headers.of(modifiedHeaders))

        // Parse the result.
        val rtuIncludeResponse: TelogIncludeResponse.TelogSingleIncludeRecorderResponse = gson.fromJson(
                response.responseBody,
                object : TypeToken<TelogIncludeResponse.TelogSingleIncludeRecorderResponse>() {}.type)

        // Get the TWA URL from GlobalParameterData. This is needed because the Recorder RelatedId
        // and RelatedBaseUrl are used together to match an individual RTU Recorder.
        val globalParameter = ConfigData.getGlobalParameter(false, null, "TELOG_DHS_TWA_URL")
        // If the parameter is absent, the prefix becomes the text "null".
        val twaUrl = globalParameter?.`val` + "/api/recorders/"
        val domainItem = DomainItem.findByRelatedIdAndBaseUrl(rtuDomainItemId.toString(), twaUrl)

        if (domainItem != null) {
            // The values map is changed in place and then saved through updateTelogDomainItems.
            val valuesHashMap: MutableMap<String, Any?> = domainItem.values
            // Update the TimeOfLastCall of the RTU if the domainItem exists.
            valuesHashMap["timeOfLastCall"] = rtuIncludeResponse.data.timeOfLastCall
            // Update domainItem in the database.
            DomainItem.updateTelogDomainItems(mutableListOf(domainItem))
        }
        // Returns the fetched time even when no local item matched.
        return Answer(rtuIncludeResponse.data.timeOfLastCall.toString())
    } catch (e: java.lang.Exception) {
        // Any exception here, whether from the request, the parsing or the database update,
        // becomes code 1 "FAILURE".
        LogUtils.i("Unable to refresh RTU's last call time.... ${e.message}")
        return Answer(1, "FAILURE")
    }
}
