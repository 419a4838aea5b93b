package com.welvavex.unity.ws.webmap

import com.welvavex.unity.ws.Answer

/**
 * Both calls suspend. Results and failures come back wrapped in an Answer, and the extent call
 * returns "extent" and "modified" keys.
 */
interface WebMapAPI {

    /**
     * a method to fetch auth token for an organization using AGO authentication url and server url
     * @return Answer object with auth token presented inside or error message if any exception is thrown
     */
    suspend fun fetchAuthTokenResponse(agoLoginUrl: String, serverURL: String): Answer<String>

    /**
     * a method to fetch response of initial extent of a web map using organization specific AGO authentication url and web map specific item ID and access token.
     * @return Answer object with the extent and modified timestamp presented inside or error message if any exception is thrown
     */
    suspend fun fetchInitialExtentResponseAndTimestamp(webMapId: String, agoLoginUrl: String,accessToken: String): Answer<Map<String, Any>>
}
