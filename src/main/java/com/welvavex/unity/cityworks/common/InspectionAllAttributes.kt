package com.welvavex.unity.cityworks.common

enum class InspectionAllAttributes {
    workOrderType, //For inspection template
    status,
    geometry, // map data
    description,
    inspectionTemplate,
    initiatedBySid,
    priority,
    submitToEmployeeSid,
    inspectionId,
    inspectedBy,
    inspDate,
    prjStartDate,
    prjFinishDate,
    actFinishDate,
    observationSum,
    repairsMade,
    foremanRecomnd,
    resolution,
    cw_comments_json,
    comments_comment, // The comment which is written by the Mobile user
    comment_status, // Whether the comment is private or public
    location, // Workorder Based "where is the asset located?"
    facility_Id, // Inspection based "Facility Id"
    level_Id, // Inspection based "Level Id"
    metadata,
    assetToInspect, // Cityworks inspection "Asset To Inspect" Id
    cwAttachments,
    cwSignature,
    cw_labor_json,
    cw_equipment_json,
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
    equipment_cost_id,
    equipment_crew,
    equipment_equipment,
    equipment_hours,
    equipment_units,
    equipment_account,
    equipment_start_date,
    equipment_finish_date,
    equipment_cost_asset,
    cost_status,
    cw_inspections,
    cw_workorders,
    cw_servicerequests
}
