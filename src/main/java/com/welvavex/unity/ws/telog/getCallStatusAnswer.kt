/*
 * Fetches a CallStatus through an authenticated GET and wraps the outcome in an Answer. When the
 * network check passes, RequestBuilders builds the request from the service's base URL, token,
 * path and includes flag, and the service's client runs it. A successful body is parsed with the
 * service's Gson, and any other response is answered with its HTTP status code.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.general.RequestBuilders
import com.welvavex.unity.ws.telog.general.TelogAPIService

suspend fun getCallStatusAnswer(service: TelogAPIService, url: String, includes: Boolean): Answer<CallStatus> {
    return if (BaseNetworkUtils.getInstance().isNetworkOk()) {
        val request = RequestBuilders.makeGetRequest(service.baseUrl, service.token, url, includes)
        val call = service.client.newCall(request)

        // The status and headers are available once this returns, and the branches below read them
        // before deciding whether to consume the body.
        val response = call.execute()
        when {
            response.isSuccessful -> {
            val json = response.body()?.string() ?: ""
            // An empty or missing body parses to null, which is answered with the status code.
            service.gson.fromJson<CallStatus>(json, object : TypeToken<CallStatus>() {}.type)?.let { Answer(it) }
                ?: Answer<CallStatus>(response.code())
            }
            else -> Answer<CallStatus>(response.code()).also { response.close() }
        }
    }
    else {
        // No request is made on this path; the warning dialog reports the missing connection, and
        // the Answer carries code 1 with a message.
        BaseUiUtils.getInstance().dismissProgress()
        BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
        Answer(1, "NO NETWORK CONNECTIVITY")
    }
}
