/*
 * Holds connection settings: a host address, optional ports and an optional registration result.
 */
package com.welvavex.tmmv2

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any key.
 */
@Serializable
data class TMMConfig(
    val address: String = "127.0.0.1",
    val apiPort: Int? = null,
    val locationPort: Int? = null,
    val locationSecurePort: Int? = null,
    val locationV2SecurePort: Int? = null,
    val locationV2Port: Int? = null,
    val registrationResult: String? = null
)
