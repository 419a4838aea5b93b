/*
 * Maps numeric role ids to role name strings in one shared object.
 */
package com.welvavex.unity.util

/**
 * List of role numbers the application recognize
 */
object RoleMap {
    /**
     * Keys are not in numeric order and leave out 1, so get returns null for 1 and for any other
     * id not listed; the map is mutable and shared by every caller.
     */
    val roleMap: HashMap<Long, String> =
        hashMapOf(
            4L to "ROLE_ADMIN",
            3L to "ROLE_SUPERVISOR",
            5L to "ROLE_POWER",
            6L to "ROLE_SUPPORT",
            7L to "ROLE_BI_EDITOR",
            8L to "ROLE_WM_VIEW_ONLY",
            9L to "ROLE_WM_FIELD_USER",
            10L to "ROLE_WM_OFFICE_USER",
            11L to "ROLE_RM_VIEW_ONLY",
            12L to "ROLE_RM_MANAGE_REPORT",
            13L to "ROLE_RM_ANNOTATE",
            14L to "ROLE_RM_DATA_EDIT",
            15L to "ROLE_RM_MANAGE_RTU",
            2L to "ROLE_TECHNICIAN",
            16L to "ROLE_PUBLISHER"
        )
}
