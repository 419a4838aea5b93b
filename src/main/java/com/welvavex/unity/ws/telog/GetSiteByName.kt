package com.welvavex.unity.ws.telog

import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.general.RequestBuilders
import com.welvavex.unity.ws.telog.general.TelogAPIService

suspend fun TelogAPIService.getSiteByName(url: String, includes: Boolean): Answer<String> {
    if (BaseNetworkUtils.getInstance().isNetworkOk) {

        // Get Call
        val request = RequestBuilders.makeGetRequest(baseUrl, token, url, includes)
        val call = client.newCall(request)
        // execute() blocks the calling thread until the server answers, even inside this suspend
        // function.
        val response = call.execute()

        // check for response
        if (response.isSuccessful) {
            // The body text itself, as the String post gives it: the server answers with a JSON
            // object or array, which Gson would not take as a String.
            return Answer(response.body()?.string() ?: "")

        } else {
            // Failures carry only the status code, and any error body is ignored.
            return response.use { Answer(it.code()) }
        }
    } else {
        // Progress is closed here because this path returns without any request, and code 1 marks
        // offline.
        BaseUiUtils.getInstance().dismissProgress()
        BaseUiUtils.getInstance()
            .show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
        return Answer(1, "NO NETWORK CONNECTIVITY")
    }
}
