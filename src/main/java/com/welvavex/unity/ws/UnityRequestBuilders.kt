/*
 * Builds OkHttp Request objects without executing them. Each URL is baseUrl + endpoint, plainly
 * concatenated, so one of the two must supply the separating slash. PUT and POST send the content
 * as a UTF-8 JSON body and declare JSON for both sending and accepting. GET uses only the caller's
 * headers, and DELETE adds none.
 */
package com.welvavex.unity.ws

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

object UnityRequestBuilders {
    fun makeGetRequest(baseUrl: String,
                       endpoint: String,
                       headers: Map<String, String>): Request {
        // OkHttp's url() throws IllegalArgumentException if the joined string is not a valid http
        // or https URL.
        return Request.Builder()
            .get()
            .url(baseUrl + endpoint)
            .headers(Headers.of(headers))
            .build()
    }

    fun makePutRequest(baseUrl: String, endpoint: String, content: String): Request {
        return Request.Builder()
            .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content))
            .url(baseUrl + endpoint)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .build()
    }

    fun makePostRequest(baseUrl: String, endpoint: String, content: String): Request {
        return Request.Builder()
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content))
            .url(baseUrl + endpoint)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .build()
    }

    /**
     * No body is attached; delete() with no arguments sends an empty DELETE.
     */
    fun makeDeleteRequest(baseUrl: String, endpoint: String): Request {
        return Request.Builder()
            .delete()
            .url(baseUrl + endpoint)
            .build()
    }
}
