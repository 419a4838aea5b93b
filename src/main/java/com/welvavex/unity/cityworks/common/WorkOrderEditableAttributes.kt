/*
 * Enumerates work order attribute identifiers spelled exactly as the constants read; it shares
 * cw_comments_json and cw_labor_json with the service request enums and adds equipment, material
 * and task JSON plus per-task fields.
 */
package com.welvavex.unity.cityworks.common

enum class WorkOrderEditableAttributes {
    status,
    priority,
    projStartDate,
    projFinishDate,
    actualStartDate,
    actualFinishDate,
    instruction,
    submitToSid,
    supervisorSid,
    cw_comments_json,
    unitsAccomplished,
    unitsAccompDesc,
    projectSid,
    resolution,
    woAddress,
    facilityId,
    levelId,
    metadata,
    cw_labor_json,
    cw_equipment_json,
    cw_material_json,
    cw_tasks_json,
    task_description,
    task_assigned_to_name,
    task_actual_start_date,
    task_actual_finish_date,
    task_response,
    task_comments,
    task_status,
    wo_task_id,
    task_sid,
}
