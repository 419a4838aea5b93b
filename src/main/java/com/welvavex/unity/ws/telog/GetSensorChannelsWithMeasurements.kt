package com.welvavex.unity.ws.telog

import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.general.RequestBuilders
import com.welvavex.unity.ws.telog.general.TelogAPIService

suspend fun TelogAPIService.getSensorChannelsWithMeasurements(
    url: String,
    includes: Boolean
): Answer<String> {
    if (BaseNetworkUtils.getInstance().isNetworkOk) {

        // Get Call
        val request = RequestBuilders.makeGetRequest(baseUrl, token, url, includes)
        val call = client.newCall(request)
        // execute() is OkHttp's blocking call, so the calling thread waits for the response;
        // suspend alone does not move it off that thread.
        val response = call.execute()

        // check for response
        if (response.isSuccessful) {
            // The body text itself, as the String post gives it: the server answers with a JSON
            // object or array, which Gson would not take as a String.
            return Answer(response.body()?.string() ?: "")

        } else {
            // A non-2xx response returns only the HTTP status code, and the body is never read.
            response.close()
            return Answer(response.code())
        }
    } else {
        // Progress is dismissed before the warning, and code 1 tells callers there was no
        // connectivity.
        BaseUiUtils.getInstance().dismissProgress()
        BaseUiUtils.getInstance()
            .show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
        return Answer(1, "NO NETWORK CONNECTIVITY")
    }
}
