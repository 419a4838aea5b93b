/*
 * Holds activity ids in mutable lists for inspections, work orders and service requests.
 */
package com.welvavex.unity.cityworks.common

data class ActivityIds(
    val inspectionActivityIds: MutableList<String>,
    val workorderActivityIds: MutableList<String>,
    val serviceRequestActivityIds: MutableList<String>
)
