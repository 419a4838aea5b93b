/*
 * Answers ArcGIS authentication challenges with an interactive OAuth login. handleChallenge looks
 * up the OAuth configuration for the challenged resource and builds an authorization URL. It then
 * blocks on OAuthChallenge until a browser login yields a code, and exchanges that code for a
 * token credential. Any exception is logged and becomes a cancel response.
 */
package com.welvavex.unity.ui.login

import com.esri.arcgisruntime.security.AuthenticationChallenge
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse.Action.CANCEL
import com.esri.arcgisruntime.security.AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL
import com.esri.arcgisruntime.security.AuthenticationManager
import com.esri.arcgisruntime.security.OAuthTokenCredential
import com.esri.arcgisruntime.security.OAuthTokenCredentialRequest
import com.welvavex.common.util.LogUtils

class OAuthChallengeHandler: AuthenticationChallengeHandler {

    override fun handleChallenge(challenge: AuthenticationChallenge): AuthenticationChallengeResponse {
        return try {
            val config = AuthenticationManager.getOAuthConfiguration(challenge.remoteResource.uri)
            LogUtils.i("challenge received ---${challenge.remoteResource.uri}")
            val url = OAuthTokenCredentialRequest.getAuthorizationUrl(
                config.portalUrl,
                config.clientId,
                config.redirectUri,
                -1L
            )
            // showing classic login
            val authorizationUrl = "$url&display=classic"
            // Blocks the calling thread until the login window reports a code, reports an error,
            // or is closed. In the last two cases the result is an empty string.
            val authorizationCode = OAuthChallenge.getAuthorizationCode(authorizationUrl)

            val oAuthCredentialRequest = OAuthTokenCredentialRequest(
                config.portalUrl,
                null,
                config.clientId,
                null,
                authorizationCode,
                -1L
            )
            // get() waits for the token exchange. If the exchange fails it throws, and the catch
            // turns that into CANCEL.
            val oAuthCredential = oAuthCredentialRequest.executeAsync().get()
            AuthenticationChallengeResponse(
                CONTINUE_WITH_CREDENTIAL,
                oAuthCredential as OAuthTokenCredential?
            )
        } catch (ex: java.lang.Exception) {
            LogUtils.i("OAuthChallengeHandler.handleChallenge not successful", ex)
            AuthenticationChallengeResponse(CANCEL, null)
        }
    }
}
