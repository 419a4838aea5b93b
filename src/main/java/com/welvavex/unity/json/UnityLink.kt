/*
 * Describes one link as href, method and rel strings, each nullable and null when its JSON key is
 * absent.
 */
package com.welvavex.unity.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnityLink(@SerialName("href") var href: String? = null,
                     @SerialName("method") var method: String? = null,
                     @SerialName("rel") var rel: String? = null)
