/*
 * Pairs unavailable activity ids with activity links, both grouped by record type.
 */
package com.welvavex.unity.cityworks.common

data class ActivityIdLinkModel(
    val unavailableActivityIds: ActivityIds,
    val activityLinks: ActivityLinks
)
