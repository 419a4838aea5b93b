package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.models.ActivityLink

/**
 * Grouped by the same three activity types as ActivityIds.
 */
data class ActivityLinks(
    val inspectionActivityLinks: List<ActivityLink>,
    val workorderActivityLinks: List<ActivityLink>,
    val serviceRequestActivityLinks: List<ActivityLink>
)
