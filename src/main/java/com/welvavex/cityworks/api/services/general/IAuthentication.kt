package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer

/**
 * Both calls yield the same base64-encoded token. The GIS variant still needs a Cityworks
 * loginName and checks gisToken against gisTokenUrl.
 */
interface IAuthentication {

    /**
     * Authenticates the username/password and returns a base64-encoded token.
     *
     * @param loginName = A valid Cityworks username
     * @param password = The associated password for the loginName
     *
     * @return String = Base64-encoded token
     */
    suspend fun authenticate(loginName: String, password: String): Answer<String>

    /**
     * Authenticates an ArcGIS token and returns a Cityworks-compatible login.
     *
     * @param loginName = A valid Cityworks username
     * @param gisToken = The ArcGIS token to be verified
     * @param gisTokenUrl = The token validation URL
     *
     * @return String = Base64-encoded token
     */
    suspend fun authenticateGisToken(loginName: String, gisToken: String, gisTokenUrl: String): Answer<String>

}
