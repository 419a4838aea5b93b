/*
 * Enumerates service request attribute identifiers; each constant's name keeps the exact mixed
 * camel and snake case spelling shown, so name returns that string, for example cw_comments_json.
 */
package com.welvavex.unity.cityworks.common

enum class ServiceRequestAllAttributes {
    workOrderType,
    status,
    initiatedBySid,
    priority,
    submitToSid,
    prjCompleteDate,
    requestId,
    cw_comments_json,
    resolution,
    probAddress,
    details,
    facility_Id,
    level_Id,
    geometry,
    comments_comment,
    comment_status,
    cwAttachments,
    cwSignature,
    cw_labor_json,
    labor_cost_id,
    labor_crew,
    labor_employee,
    labor_hours,
    labor_rates,
    labor_account,
    labor_start_date,
    labor_finish_date,
    labor_description,
    labor_cost_asset,
    cost_status,
}
