package com.welvavex.unity.ws

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * JSON calls to the data server (or the directory) at baseURL: the bearer token is added by
 * RequestInterceptor, and replies are read with the given kotlinx serializer. A reply other than
 * 2xx is a failed Answer with the HTTP code.
 */
open class UnityAPIService(private val baseURL: String) {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(RequestInterceptor())
        .build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    protected suspend fun <T> executeGetRequest(endPoint: String, deserializer: KSerializer<T>): Answer<T> =
        execute(Request.Builder().url(url(endPoint)).get().build(), deserializer)

    protected suspend fun <T> executePutRequest(endPoint: String, body: String, deserializer: KSerializer<T>): Answer<T> =
        execute(Request.Builder().url(url(endPoint))
            .put(RequestBody.create(MediaType.parse("application/json"), body)).build(), deserializer)

    private fun url(endPoint: String) = if (baseURL.endsWith("/")) baseURL + endPoint else "$baseURL/$endPoint"

    private suspend fun <T> execute(request: Request, deserializer: KSerializer<T>): Answer<T> = withContext(Dispatchers.IO) {
        client.newCall(request.newBuilder().header("Accept", "application/json").build()).execute().use { response ->
            val body = response.body()?.string() ?: ""
            if (response.isSuccessful) Answer(json.decodeFromString(deserializer, body))
            else Answer(response.code(), body)
        }
    }

    companion object {
        /**
         * The node API is served under "node" on the data server.
         */
        @JvmStatic
        fun getNodeAPIURLFromBaseUrl(baseUrl: String): String = baseUrl.trimEnd('/') + "/node"
    }
}
