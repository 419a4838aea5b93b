/*
 * Lists two JSON attributes, both also named in ServiceRequestAllAttributes.
 */
package com.welvavex.unity.cityworks.common

enum class ServiceRequestEditableAttributes {
    cw_comments_json,
    cw_labor_json,
}
