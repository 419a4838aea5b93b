package com.welvavex.unity.ws.telog.general

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Provides functionality to help with serving HTTP requests.
 */
object RequestBuilders {

    /**
     * Prepares GET request object.
     * @param baseUrl - base part of URL for request.
     * @param token - value of authorization token for request.
     * @param endpoint - Value of the end point
     * @param includes - whether to request the "include" format in the Accept header.
     * @return Get request object.
     */
    fun makeGetRequest(baseUrl : String, token : String, endpoint: String, includes: Boolean = false): Request {
        // The URL is plain concatenation with no separator added, so a baseUrl ending "v1" and
        // endpoint "items" give "v1items"; OkHttp throws IllegalArgumentException if the result is
        // not a valid HTTP URL. With includes the Accept value becomes
        // "application/json;format=include".
        val request = Request.Builder()
                .get()
                .url(baseUrl + endpoint)
                .addHeader("Accept", "application/json"+ if (includes) ";format=include" else "")
                .build()
        return request
    }

    /**
     * Prepares PUT request object.
     * @param baseUrl - base part of URL for request.
     * @param token - value of authorization token for request.
     * @param endpoint - Value of the end point
     * @param content - body of request.
     * @return PUT request object.
     */
    fun makePutRequest(baseUrl : String, token : String, endpoint: String, content: String): Request {
        // The body is encoded as UTF-8 per the media type's charset.
        val request = Request.Builder()
                .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content))
                .url(baseUrl + endpoint)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()
        return request
    }

    /**
     * Prepares POST request object.
     * @param baseUrl - URL.
     * @param token - value of authorization token for request.
     * @param endpoint - Value of the end point
     * @param content - body of request.
     * @return POST request object.
     */
    fun makePostRequest(baseUrl : String, token : String, endpoint: String, content: String): Request {
        val request = Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content))
                .url(baseUrl + endpoint)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()
        return request
    }

    /**
     * Prepares a Delete request object.
     * @param baseUrl - Base URL.
     * @param token - value of authorization token for request.
     * @param endpoint - Value of the end point
     */
    fun makeDeleteRequest(baseUrl: String, token : String, endpoint: String): Request {
        // This request carries no body and no Accept or Content-Type header.
        val request = Request.Builder()
                .delete()
                .url(baseUrl + endpoint)
                .build()
        return request
    }
}
