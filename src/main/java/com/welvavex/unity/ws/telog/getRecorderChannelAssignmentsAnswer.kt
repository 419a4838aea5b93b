/*
 * Fetches recorder channel assignments through an authenticated GET and returns the raw body text
 * in an Answer, leaving parsing to the caller. The request comes from RequestBuilders using the
 * service's base URL, token, path and includes flag. A non-success response yields an Answer with
 * its status code, and without network the progress indicator is hidden, the no-connection warning
 * is shown and the Answer carries code 1 with a message.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.unity.ws.telog.general.RequestBuilders
import com.welvavex.unity.ws.telog.general.TelogAPIService

suspend fun getRecorderChannelAssignmentsAnswer(service: TelogAPIService, url: String, includes: Boolean): Answer<String> {
   return if (BaseNetworkUtils.getInstance().isNetworkOk()) {
       val request = RequestBuilders.makeGetRequest(service.baseUrl, service.token, url, includes)
       val call = service.client.newCall(request)

       val response = call.execute()
       when {
           response.isSuccessful -> {
               // A missing body becomes an empty string, so a successful response always yields an
               // Answer holding text, which may be empty.
               val json = response.body()?.string() ?: ""
               // The body text itself: the server answers with a JSON object, which Gson would not
               // take as a String.
               Answer(json)
           }
           else -> Answer<String>(response.code()).also { response.close() }
       }
   }
   else {
       // This path makes no request; the Answer code 1 and its message tell the caller that
       // nothing was fetched.
       BaseUiUtils.getInstance().dismissProgress()
       BaseUiUtils.getInstance().show(BaseUiUtils.getInstance().warningDialogForNoNetworkConnectionTelogServices)
       Answer(1, "NO NETWORK CONNECTIVITY")
   }
}
