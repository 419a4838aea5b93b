package com.welvavex.unity.ws.telog.general

/**
 * Seconds precision with a numeric zone offset from Z; the quoted 'T' is written literally.
 */
private const val TELOG_ATTACHMENT_JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
