/*
 * Requests a map auth token by posting a login form to the credentials' token URL, and caches the
 * token in the shared localAuthTokenMap when the request succeeds. runTask builds the form, sends
 * it, and takes the token from the reply. A JSON reply supplies the token from its "token" field,
 * and any other reply supplies the raw body. Cancellation and an empty token then override the
 * status. Any exception while building or sending the request ends in SimpleTaskResult.FAILURE.
 */
package com.welvavex.unity.ws

import com.welvavex.common.Platform
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import org.springframework.http.converter.FormHttpMessageConverter
import org.springframework.http.converter.StringHttpMessageConverter
import com.welvavex.unity.R
import com.welvavex.unity.data.AuthCredentials
import com.welvavex.unity.db.TaskPersistence
import com.welvavex.util.android.JsonUtils
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskIdGenerator
import com.welvavex.util.android.ui.UiMessage
import com.welvavex.util.android.ws.HttpWebServiceTask
import com.welvavex.util.android.ws.WebServiceException
import org.springframework.http.MediaType
import org.springframework.http.converter.HttpMessageConverter
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter
import org.springframework.util.LinkedMultiValueMap
import java.util.Date

/**
 * localAuthTokenMap is owned by the caller and written only after a non-empty token arrives with
 * SUCCESS status. An existing entry for the same credentials is replaced.
 */
class DownloadEsriAuthTokensTask(var taskName: String, var authCredentials: AuthCredentials, var clientId: String,
                                 var syncService: SyncServiceKt, var localAuthTokenMap: MutableMap<AuthCredentials, String>,
                                 taskIdGenerator: TaskIdGenerator, persistence: TaskPersistence)
    : Task<SimpleTaskResult>(taskName, taskIdGenerator, persistence) {

    override fun runTask(): SimpleTaskResult {
        try {
            val start = System.currentTimeMillis()
            val credentials = authCredentials.credentials

            LogUtils.i("Using ArcGIS auth request: $authCredentials")

            var formParams = LinkedMultiValueMap<String, String>()
            formParams.add("request", "gettoken")
            // The clientid field is sent only when a client id is set; all other fields are always
            // sent.
            if (!TextUtils.isEmpty(clientId)) {
                formParams.add("clientid", clientId)
            }
            formParams.add("_servicesUrl", "1")
            formParams.add("username", credentials.getUsername())
            formParams.add("password", credentials.getPassword())

            // FormHttpMessageConverter writes the multi-value map as a form-encoded body, and
            // StringHttpMessageConverter reads the reply into a String.
            val converters = ArrayList<HttpMessageConverter<*>>()
            converters.add(FormHttpMessageConverter())
            converters.add(StringHttpMessageConverter())
            converters.add(MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper()))

            val restTemplate = HttpWebServiceTask.getRestTemplateMinimal(
                    10000, 120000, converters)

            // If this call throws, the outer catch handles it and the result is FAILURE, not
            // UNKNOWN.
            val entity = restTemplate.postForEntity(authCredentials.authTokenUrl, formParams, String::class.java)

            val response = entity
            var status: WebServiceException.ErrorStatus = WebServiceException.ErrorStatus.UNKNOWN
            var authToken: String? = null

            // A parse failure here is caught locally, so the status is UNKNOWN and nothing is
            // cached.
            try {
                val body = response.body
                // The raw body stays as the token when the reply is not JSON or has no content
                // type.
                authToken = body

                //we are expecting json
                var contentType = response.headers.contentType

                // includes compares only type and subtype, so "application/json;charset=UTF-8"
                // also counts as JSON here.
                if(contentType!= null && contentType.includes(MediaType.APPLICATION_JSON)) {
                    val responseMap =  JsonUtils.getSharedObjectMapper().readValue(body, Map::class.java)

                    // A missing "token" key gives null, which the empty check below turns into
                    // FAILURE. A non-string token throws and gives UNKNOWN.
                    authToken = responseMap["token"] as String?

                    status = WebServiceException.ErrorStatus.SUCCESS
                } else {
                    status = WebServiceException.ErrorStatus.SUCCESS
                }
            } catch (t: Throwable) {
                LogUtils.e("Unexpected error from " + taskName + " task " + id + ": " + t.message, t)
                status = WebServiceException.ErrorStatus.UNKNOWN
            }

            // Checked after the reply arrives, so a cancel replaces even SUCCESS and prevents
            // caching.
            if (isCancelled || syncService.cancelled) {
                status = WebServiceException.ErrorStatus.CANCELLED
            }

            val end = Date()
            LogUtils.i("  ...finished " + taskName + " task " + id + " (took " + (end.time - start) + " ms)")

            if (WebServiceException.ErrorStatus.SUCCESS == status) {

                // On FAILURE the result's string is a packed UiMessage, not a token, so callers
                // must check the status before using it.
                if (TextUtils.isEmpty(authToken)) {
                    LogUtils.e("Unexpected empty token from successful map token request")
                    status = WebServiceException.ErrorStatus.FAILURE
                    val title = Platform.getInstance().getString(R.string.er_map_auth_token_failed_title)
                    val message = Platform.getInstance().getString(R.string.er_map_auth_token_failed)
                    val uiMessage = UiMessage(title, message)
                    authToken = uiMessage.packToString()
                } else {
                    LogUtils.i("Successfully received map auth token from $authCredentials")
                    // The isEmpty check above guarantees authToken is non-null here.
                    localAuthTokenMap[authCredentials] = authToken!!
                }
            }

            // For UNKNOWN or CANCELLED, the string is whatever was read from the body, or null.
            return SimpleTaskResult(end, status, authToken)


        } catch (ex: Exception) {
            LogUtils.e("Exception downloading auth token from server $authCredentials ${ex.message}", ex)
            return SimpleTaskResult.FAILURE
        }

    }

}
