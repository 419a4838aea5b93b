/*
 * Fetches a MaintenanceCallStatus through an authenticated GET and wraps it in an Answer. The
 * request is built by RequestBuilders from the service's base URL, token, the given path and the
 * includes flag, and it runs on the service's client. A successful body is parsed with the
 * service's Gson, and any other outcome yields an Answer holding the HTTP status code. Without
 * network, it hides the progress indicator, shows the no-connection warning and answers code 1
 * with a text message.
 */
package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.general.RequestBuilders
import com.welvavex.unity.ws.telog.general.TelogAPIService

suspend fun getMaintenanceCallAnswer(service: TelogAPIService, url: String, includes: Boolean):Answer<MaintenanceCallStatus> {
    return if (BaseNetworkUtils.getInstance().isNetworkOk()) {
        val request = RequestBuilders.makeGetRequest(service.baseUrl, service.token, url, includes)
        val call = service.client.newCall(request)

        val response = call.execute()
        when {
            response.isSuccessful -> {
                // A missing body becomes an empty string, and Gson returns null for it, which is
                // answered with the status code.
                val json = response.body()?.string() ?: ""
                service.gson.fromJson<MaintenanceCallStatus>(
                    json,
                    object : TypeToken<MaintenanceCallStatus>() {}.type
                )?.let { Answer(it) } ?: Answer<MaintenanceCallStatus>(response.code())
            }

            else -> {
                // Closing releases the unread body, and the status code stays readable afterwards
                // because it is part of the response, not the body.
                response.close()
                Answer<MaintenanceCallStatus>(response.code())
            }
        }
    } else {
        // No request runs here; the progress indicator is hidden so that the warning dialog is the
        // only feedback shown.
        BaseUiUtils.getInstance().dismissProgress()
        BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
        Answer(1, "NO NETWORK CONNECTIVITY")
    }
}
