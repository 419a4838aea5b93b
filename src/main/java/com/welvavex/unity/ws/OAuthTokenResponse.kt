/*
 * Carries a status string and a token, both non-null, decoded by kotlinx.serialization.
 */
package com.welvavex.unity.ws

import kotlinx.serialization.Serializable

@Serializable
data class OAuthTokenResponse(
    val status: String,
    val token: String
)
