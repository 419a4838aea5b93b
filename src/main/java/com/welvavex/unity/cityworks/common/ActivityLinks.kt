/*
 * Groups ActivityLink objects into mutable lists for inspections, work orders and service
 * requests.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.models.ActivityLink

data class ActivityLinks(
    val inspectionActivityLinks: MutableList<ActivityLink>,
    val workorderActivityLinks: MutableList<ActivityLink>,
    val serviceRequestActivityLinks: MutableList<ActivityLink>
)
