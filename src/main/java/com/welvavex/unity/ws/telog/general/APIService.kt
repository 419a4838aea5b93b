/*
 * Wraps blocking OkHttp calls in coroutine helpers that subclasses use to exchange JSON with a
 * server. Each helper builds a Request through RequestBuilders from baseUrl plus a relative url,
 * executes it synchronously on Dispatchers.IO, and turns the outcome into an Answer holding either
 * a decoded value or the HTTP status code. Gson encodes request bodies and decodes responses. The
 * helpers are inline with reified T, so the constructor properties they touch must be
 * @PublishedApi.
 */
package com.welvavex.unity.ws.telog.general

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvavex.unity.ws.Answer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import kotlin.reflect.KClass

/**
 * Defines base API service. Provides functionality to deliver GET, POST and PUT requests to remote server.
 */
open class APIService (@PublishedApi internal val baseUrl: String,
                       @PublishedApi internal val token: String,
                       @PublishedApi internal val client: OkHttpClient,
                       @PublishedApi internal val gson: Gson) {

    /**
     * A failed status yields an Answer carrying the code. The includes flag only adds the include
     * format to the Accept header.
     */
    protected suspend inline fun <reified T : Any> get(url: String, responseType: KClass<T>, includes: Boolean = false)
            : Answer<T> = withContext(Dispatchers.IO) {
        val request = RequestBuilders.makeGetRequest(baseUrl, token, url, includes)
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body()?.string() ?: ""
            // The anonymous TypeToken subclass captures the reified T at the call site, which Gson
            // needs for generic targets such as List<Item>.
            val convertedBody = gson.fromJson<T?>(responseBody, object : TypeToken<T?>() {}.type)
            // Gson returns null for an empty or "null" body, which is answered with the status code.
            if (convertedBody != null) Answer(convertedBody) else Answer(response.code())
        } else {
            // Failure bodies are never read, so the response is closed here to release the
            // connection.
            response.close()
            Answer(response.code())
        }
    }

    protected suspend inline fun <reified T : Any> getList(url: String, responseType: KClass<T>, includes: Boolean = false): Answer<List<T>> = withContext(Dispatchers.IO) {
        val request = RequestBuilders.makeGetRequest(baseUrl, token, url, includes)
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body()?.string() ?: ""
            // A null or empty body becomes an empty list rather than a status code, and null
            // entries are dropped, so [a, null, b] answers with two items.
            val convertedBody = gson.fromJson<List<T?>?>(responseBody, object : TypeToken<List<T?>?>() {}.type)
                    ?.filterNotNull() ?: emptyList()
            Answer(convertedBody)
        } else {
            response.close()
            Answer(response.code())
        }
    }

    protected suspend inline fun <reified T : Any> post(url: String, body: Any, responseType: KClass<T>): Answer<T> = withContext(Dispatchers.IO) {
        // A String is sent verbatim, because Gson would encode it as a quoted JSON string; any
        // other object is serialized.
        val content = if (body is String) body else gson.toJson(body)
        val request = RequestBuilders.makePostRequest(baseUrl, token, url, content)
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body()?.string() ?: ""
            val convertedBody = gson.fromJson<T?>(responseBody, object : TypeToken<T?>() {}.type)
            if (convertedBody != null) Answer(convertedBody) else Answer(response.code())
        } else {
            response.close()
            Answer(response.code())
        }
    }

    protected suspend inline fun <reified T : Any> put(url: String, body: Any, responseType: KClass<T>): Answer<T> = withContext(Dispatchers.IO) {
        // Unlike post, every body goes through Gson, so a String argument is sent as a quoted JSON
        // string.
        val content = gson.toJson(body)
        val request = RequestBuilders.makePutRequest(baseUrl, token, url, content)
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body()?.string() ?: ""
            val convertedBody = gson.fromJson<T?>(responseBody, object : TypeToken<T?>() {}.type)
            if (convertedBody != null) Answer(convertedBody) else Answer(response.code())
        } else {
            response.close()
            Answer(response.code())
        }
    }

    /**
     * Returns the raw response text undecoded, so an empty body succeeds with an empty string
     * instead of a status code.
     */
    protected suspend inline fun post(url: String, body: Any): Answer<String> = withContext(Dispatchers.IO) {
        val content = if (body is String) body else gson.toJson(body)
        val request = RequestBuilders.makePostRequest(baseUrl, token, url, content)
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body()?.string() ?: ""
            Answer(responseBody)
        } else {
            response.close()
            Answer(response.code())
        }
    }

    protected suspend inline fun put(url: String, body: Any): Answer<String> = withContext(Dispatchers.IO) {
        val content = gson.toJson(body)
        val request = RequestBuilders.makePutRequest(baseUrl, token, url, content)
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body()?.string() ?: ""
            Answer(responseBody)
        } else {
            response.close()
            Answer(response.code())
        }
    }
}
