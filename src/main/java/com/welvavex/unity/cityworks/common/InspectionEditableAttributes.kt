/*
 * Seventeen constants, each also named identically in InspectionAllAttributes, so name-based
 * lookups between the two enums match.
 */
package com.welvavex.unity.cityworks.common

enum class InspectionEditableAttributes {
    status,
    priority,
    submitToEmployeeSid,
    foremanRecomnd,
    observationSum,
    repairsMade,
    prjStartDate,
    prjFinishDate,
    actFinishDate,
    resolution,
    location,
    facility_Id,
    level_Id,
    metadata,
    cw_labor_json,
    cw_equipment_json,
    cw_comments_json
}
