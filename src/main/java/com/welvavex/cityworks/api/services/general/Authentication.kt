package com.welvavex.cityworks.api.services.general

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.support.AuthenticationResponse
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.trimIndent

/**
 * As with the other services, service must be set before the first call or the lateinit access
 * throws.
 */
object Authentication: IAuthentication {

    /**
     * Properties which must be initialized on start.
     */
    lateinit var service: CityworksAPIService


    /**
     * Validate user credentials and obtain a user token as String.
     * @param loginName Cityworks account user id.
     * @param password Cityworks account password.
     */
    override suspend fun authenticate(loginName: String, password: String): Answer<String> {

        // Values are written as quoted, escaped JSON strings
        val data = """
            {   
                "LoginName": ${JsonPrimitive(loginName)},
                "Password": ${JsonPrimitive(password)}
            }
        """.trimIndent()

        // No token is passed here, since this call is what produces one.
        val request = service.makePostRequest("services/General/Authentication/Authenticate", data)
        val response = service.fetchResponse(request, AuthenticationResponse.serializer())
        if(response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        // Only the token is kept from the reply; a success without one becomes code 1.
        response.value?.value?.token?.let { return Answer(it) }
        return Answer(1, "Null Value Error")

    }

    /**
     * Validate a GIS token and obtain a user token as String.
     * @param loginName Cityworks account user id.
     * @param gisToken GIS token of the user.
     * @param gisTokenUrl URL the GIS token was issued by.
     */
    override suspend fun authenticateGisToken(loginName: String, gisToken: String, gisTokenUrl: String): Answer<String> {

        // Values are written as quoted, escaped JSON strings
        val data = """
            {   
                "LoginName": ${JsonPrimitive(loginName)},
                "GisToken": ${JsonPrimitive(gisToken)},
                "GisTokenUrl": ${JsonPrimitive(gisTokenUrl)}
            }
        """.trimIndent()

        // Like authenticate, this is sent without a token; the GIS token and the URL that issued
        // it go in the body.
        val request = service.makePostRequest("services/General/Authentication/AuthenticateGisToken", data)
        val response = service.fetchResponse(request, AuthenticationResponse.serializer())
        if(response.isFailure) {
            return Answer(response.errorCode, response.message)
        }
        response.value?.value?.token?.let { return Answer(it) }
        return Answer(1, "Null Value Error")

    }


}
