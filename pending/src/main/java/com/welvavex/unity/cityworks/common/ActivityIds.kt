package com.welvavex.unity.cityworks.common

/**
 * One id list per activity type: inspection, work order, service request.
 */
data class ActivityIds(
    val inspectionActivityIds: List<String>,
    val workorderActivityIds: List<String>,
    val serviceRequestActivityIds: List<String>
)
