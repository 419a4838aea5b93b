/*
 * Holds the string keys the Cityworks code shares: domain keys for templates, statuses,
 * priorities, projects, resolutions and employee pickers; element names for the start and complete
 * status of inspections, service requests and workorders; prefixes for observation, custom-field
 * and task-response attribute ids; and the code/desc type names. Several keys are composed from
 * others, so changing a prefix or type name here means the matching literal values must change
 * with it.
 */
package com.welvavex.unity.cityworks.common

const val CITYWORKS_INSPECTION_TEMPLATE_DOMAIN_KEY = "city_works_inspection_template"
const val CITYWORKS_INSPECTION_STATUS_DOMAIN_KEY = "city_works_inspection_status"
const val CITYWORKS_INSPECTION_PRIORITY_DOMAIN_KEY = "city_works_inspection_priority"
const val CITYWORKS_SERVICE_REQUEST_TEMPLATE_DOMAIN_KEY = "city_works_service_request_template"
const val CITYWORKS_SERVICE_REQUEST_STATUS_DOMAIN_KEY = "city_works_service_request_status"
/**
 * Unlike its inspection and workorder counterparts, this key follows the code/desc pattern:
 * CUSTOM_FIELD_CODE_TYPE_PREFIX "cw_ct_" plus APRIORIT lowercased gives "cw_ct_apriorit".
 */
const val CITYWORKS_SERVICE_REQUEST_PRIORITY_DOMAIN_KEY = "cw_ct_apriorit"
const val CITYWORKS_PRIORITY_CATEGORY_DESCRIPTION = "cw_priority"
const val CITYWORKS_SPATIAL_REFERENCE_ELEMENT = "CWWKID"
const val CITYWORKS_INSPECTION_START_STATUS_ELEMENT = "INSPSTATUS"
/**
 * Start and complete status element names come in pairs, one pair each for inspection, service
 * request and workorder.
 */
const val CITYWORKS_INSPECTION_COMPLETE_STATUS_ELEMENT = "MOBILECOMPLETEINSPSTATUS"
const val CITYWORKS_SERVICE_REQUEST_START_STATUS_ELEMENT = "REQUESTSTATUS"
const val CITYWORKS_SERVICE_REQUEST_COMPLETE_STATUS_ELEMENT = "MOBILECOMPLETESRSTATUS"
const val CITYWORKS_WORKORDER_START_STATUS_ELEMENT = "WORKORDERSTATUS"
const val CITYWORKS_WORKORDER_COMPLETE_STATUS_ELEMENT = "MOBILECOMPLETEWOSTATUS"
const val CITYWORKS_ACTIVITY_SYNC_STATUS = "SYNC_STATUS"
const val CITYWORKS_ASSET_SYNC_STATUS = "ASSET_SYNC_STATUS"
/**
 * Camel-case value, unlike the snake-case keys around it.
 */
const val CW_INSPECTED_BY_SID = "inspectedBySid"
const val CITYWORKS_DELETED_ASSETS = "deleted_assets"
const val CITYWORKS_PARENT_DOMAIN_ITEM_TYPE = "parentDomainItemTypeId"
const val OBSERVATION_ATTRIBUTE_PREFIX = "ob_"
const val CUSTOM_FIELD_PREFIX = "cf_"
// Prefix for Cityworks custom-field code/type domain attribute ids.
const val CUSTOM_FIELD_CODE_TYPE_PREFIX = "cw_ct_"

// Prefix for the per-task response field ids of workorders.
const val WORKORDER_TASK_RESPONSE_PREFIX = "cw_wot_task_response_"

/**
 * Both values start with OBSERVATION_ATTRIBUTE_PREFIX "ob_".
 */
const val OB_DATETIME_START_OF_OPERATION = "ob_datetime_start_of_operation"
const val OB_DATETIME_END_OF_OPERATION = "ob_datetime_end_of_operation"

// ----- Variables required for "Main Valve" Element
const val OB_MAIN_VALVE_NUMBER_OF_TURNS = "ob_main_valve__number_of_turns"
const val OB_MAIN_VALVE_MAX_TORQUE_LBFT = "ob_main_valve_max_torque_lbft"
const val OB_MAIN_VALVE_FINAL_TORQUE_LBFT = "ob_main_valve_final_torque_lbft"
// ---------

const val CITYWORKS_WORKORDER_TEMPLATE_DOMAIN_KEY = "city_works_workorder_template"
/**
 * Workorder domain keys follow the city_works_ naming of the inspection and service request keys,
 * while the project and units keys use cityworks_.
 */
const val CITYWORKS_WORKORDER_STATUS_DOMAIN_KEY = "city_works_workorder_status"
const val CITYWORKS_WORKORDER_PRIORITY_DOMAIN_KEY = "city_works_workorder_priority"
const val CITYWORKS_PROJECT_DOMAIN_KEY = "cityworks_project"
const val CITYWORKS_UNITS_ACCOMPLISHED_DESC_DOMAIN_KEY = "cityworks_units_accomplished_desc"

// Cityworks resolution domains, keyed by code/desc type.
const val CITYWORKS_WORKORDER_RESOLUTION_DOMAIN_KEY = "cw_ct_woreso"
/**
 * Same pattern: "cw_ct_" plus INSPRESO lowercased; the workorder and service request keys use
 * WORESO and SRRESO.
 */
const val CITYWORKS_INSPECTION_RESOLUTION_DOMAIN_KEY = "cw_ct_inspreso"
const val CITYWORKS_SERVICE_REQUEST_RESOLUTION_DOMAIN_KEY = "cw_ct_srreso"

// Cityworks employee domains
const val CITYWORKS_WORKORDER_SUBMIT_TO_DOMAIN_KEY = "cw_employee_workorder_submit_to"
const val CITYWORKS_INSPECTION_SUBMIT_TO_DOMAIN_KEY = "cw_employee_inspection_submit_to"
const val CITYWORKS_SERVICE_REQUEST_SUBMIT_TO_DOMAIN_KEY = "cw_employee_service_request_submit_to"
const val CITYWORKS_SERVICE_REQUEST_INITIATED_BY_DOMAIN_KEY = "cw_employee_service_request_initiated_by"
const val CITYWORKS_WORKORDER_SUPERVISOR_DOMAIN_KEY = "cw_employee_workorder_supervisor"

// Domain for child assets
const val DOMAIN_ITEM_CHILD_ASSETS_DOMAIN_KEY = "domain_item_child_assets"


// Cityworks code/desc types
const val CITYWORKS_CODE_DESC_TYPES_APRIORIT = "APRIORIT"
/**
 * Uppercase type names; the cw_ct_ domain keys above use their lowercase forms.
 */
const val CITYWORKS_CODE_DESC_TYPES_GLACCOUNT = "GLACCOUNT"
const val CITYWORKS_CODE_DESC_TYPES_INSPRESO = "INSPRESO"
const val CITYWORKS_CODE_DESC_TYPES_INSPSTAT = "INSPSTAT"
const val CITYWORKS_CODE_DESC_TYPES_SRRESO = "SRRESO"
const val CITYWORKS_CODE_DESC_TYPES_SRSTATUS = "SRSTATUS"
const val CITYWORKS_CODE_DESC_TYPES_STORERM = "STORERM"
const val CITYWORKS_CODE_DESC_TYPES_WORESO = "WORESO"
const val CITYWORKS_CODE_DESC_TYPES_WOSTATUS = "WOSTATUS"
