/*
 * Parses a token string into a CityworksTokenPayload by Base64-decoding the whole string, reading
 * the bytes as UTF-8 JSON and deserializing it; empty input or a null decode result is logged and
 * yields null.
 */
package com.welvavex.unity.cityworks.authentication

import com.welvavex.cityworks.api.models.CityworksTokenPayload
import com.welvavex.common.util.Base64
import com.welvavex.common.util.LogUtils
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object TokenPayloadDecoder {

    @Throws(IOException::class)
    fun decode(token: String): CityworksTokenPayload? {
        if (token.isNotEmpty()) {
            // The entire token is decoded as one Base64 block; it is not split into segments
            // first.
            val payloadBytes = Base64.decode(token)
            return payloadBytes?.let { payload ->
                val payloadString = String(payload, Charsets.UTF_8)
                // Unknown JSON keys are skipped instead of failing the parse, so payload fields
                // beyond the model are tolerated.
                val json = Json {
                    ignoreUnknownKeys = true
                }

                json.decodeFromString<CityworksTokenPayload>(payloadString)
            } ?: run {
                LogUtils.e("Failed to decode base64 Cityworks Token payload from token")
                null
            }

        } else {
            LogUtils.e("Failed to decode base64 Cityworks Token payload from token")
            return null
        }
    }
}
