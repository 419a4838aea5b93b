/*
 * Fetches a portal token and then a web map item's extent and modified time over HTTP. Each
 * request is built by makeGetRequest or makePostRequest and sent through fetchResponse, which
 * suspends until OkHttp's callback yields a parsed JSON map or an error Answer. The extent call
 * first fetches a token and only sends its GET if that succeeds. One client with fixed timeouts
 * serves every call.
 */
package com.welvavex.unity.ws.webmap

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.ws.Answer
import com.welvavex.util.android.JsonUtils
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class WebMapAPIService: WebMapAPI {

    private val client: OkHttpClient

    /**
     * Built once per instance: connect and write time out after 30 s, reads after 120 s.
     */
    init {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(120, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        client = builder.build()
    }

    override suspend fun fetchAuthTokenResponse(agoLoginUrl: String, serverURL: String): Answer<String> {
        // agoLoginUrl is joined straight to the path, so it must end with a slash.
        val url = "${agoLoginUrl}sharing/generateToken" + "?request=getToken" +"&serverUrl=$serverURL" +
                "&referer=$agoLoginUrl&f=json"

        val request = makePostRequest(url)
        val result = fetchResponse(request)
        result.value?.let {
            val returnedMap = result.value
            // A token that is null or absent yields ERROR_CODE. Any JSON type becomes text through
            // the string template.
            return if (returnedMap!!.isNotEmpty() && returnedMap["token"] != null) {
                val token = "${returnedMap["token"]}"
                Answer(token)
            } else {
                Answer(ERROR_CODE, "ERROR")
            }
        } ?: return Answer(ERROR_CODE, "ERROR")

    }

    /**
     * Blocks the calling thread until the suspending call completes. OkHttp's callback resumes it
     * from another thread.
     */
    fun fetchAuthToken(agoLoginUrl: String, serverURL: String): Answer<String> {
        return runBlocking {
            this@WebMapAPIService.fetchAuthTokenResponse(agoLoginUrl, serverURL)
        }
    }

    override suspend fun fetchInitialExtentResponseAndTimestamp(webMapId: String, agoLoginUrl: String, accessToken: String) : Answer<Map<String, Any>>{
        val url = "${agoLoginUrl}sharing/rest/content/items/" +
                "$webMapId&token=$accessToken"

        // A failed token fetch returns INVALID_AUTH_TOKEN_CODE before any item request is sent.
        val authTokenResponse = fetchAuthTokenResponse(agoLoginUrl, url)
        if (authTokenResponse.isFailure) {
            return Answer(INVALID_AUTH_TOKEN_CODE, "AUTH TOKEN ERROR")
        }

        // Token has been fetched successfully run get request to fetch specific web map's extent
        val requestUrl = "${agoLoginUrl}sharing/rest/content/items/" + "$webMapId?f=json" +
                "&token=${authTokenResponse.value}"
        val request = makeGetRequest(requestUrl)
        val result = fetchResponse(request)
        if (result.isFailure) {
            return Answer(ERROR_CODE, "ERROR")
        }
        return if (result.value.isNullOrEmpty()) {
            Answer(NO_EXTENT_FOUND_CODE, "NO EXTENT FOUND")
        } else {
            // A missing extent key becomes the text "null". The parsed modified value must be a
            // Long or null, or the cast throws.
            Answer(
                mapOf(
                    "extent" to "${result.value!!["extent"]}",
                    "modified" to result.value!!["modified"] as Long?
                ) as Map<String, Any>
            )
        }
    }

    private fun makeGetRequest(url: String): Request {
        return Request.Builder()
            .method("GET", null)
            .url(url)
            .addHeader("Content-Type", "application/json")
            .build()
    }

    /**
     * By default the POST has an empty JSON body, so the token parameters travel only in the query
     * string.
     */
    fun makePostRequest(endpoint: String, requestBodyContent: String = ""): Request{
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBodyContent)
        return Request.Builder()
            .method("POST", body)
            .url(endpoint)
            .addHeader("Accept", "application/json")
            .build()
    }

    /**
     * Wraps OkHttp's enqueue in a coroutine, and each call resumes once from onResponse or
     * onFailure. An empty object or one with an "error" key becomes INVALID_RESPONSE. The HTTP
     * status code is never checked.
     */
    private suspend fun fetchResponse(request: Request) = suspendCoroutine<Answer<HashMap<*,*>>> { cont ->
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call?, response: Response?) {
                try {
                    val jsonString = response?.body()?.string()
                    val dataMap = JsonUtils.getSharedObjectMapper().readValue(jsonString, HashMap::class.java)
                    if (dataMap.isNullOrEmpty() || dataMap.containsKey("error")) {
                        cont.resume(Answer(INVALID_RESPONSE, "INVALID RESPONSE"))
                    } else {
                        // Valid response
                        cont.resume(Answer(dataMap))
                    }
                } catch (e: Exception) {
                    // A missing body, a body cut off by a dropped connection, or non-JSON text
                    // also ends here.
                    cont.resume(Answer(JSON_PARSE_ERROR, "JSON PARSE ERROR"))
                }
            }

            override fun onFailure(call: Call?, e: IOException?) {
                // Only the URL is logged; the exception is dropped.
                LogUtils.e("Failed network call for url " + request.url())
                cont.resume(Answer(ERROR_CODE, "ERROR"))
            }
        })
    }

    /**
     * NO_EXTENT_FOUND_CODE equals INVALID_RESPONSE (2), and JSON_PARSE_ERROR equals
     * INVALID_AUTH_TOKEN_CODE (3). A code alone cannot tell these cases apart.
     */
    companion object {
        private const val INVALID_RESPONSE = 2
        private const val NO_EXTENT_FOUND_CODE = INVALID_RESPONSE
        private const val ERROR_CODE = 1
        private const val INVALID_AUTH_TOKEN_CODE = 3
        private const val JSON_PARSE_ERROR = INVALID_AUTH_TOKEN_CODE
    }
}
