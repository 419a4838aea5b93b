/*
 * String extension that form-encodes text as UTF-8 through URLEncoder, so spaces become plus
 * signs.
 */
package com.welvavex.unity.ws.telog

import java.net.URLEncoder

fun String.toURLEncoded(): String {
    return URLEncoder.encode(this, "UTF-8")
}
