/*
 * Implements CityworksAPI by relaying each call to a service object, and provides the HTTP layer
 * those services send through. A request is built by makePostRequest or makeMultipartPostRequest
 * from baseUrl plus one of the endpoint paths below. It is then sent by one of three senders:
 * fetchResponse decodes a typed CityworksResponse, updateResponse returns the JSON text, and
 * downloadFile returns bytes. Network failures and error replies come back as failure Answers,
 * with the server's numeric Status field mapped onto StatusCode. A status 3 reply clears the token
 * held by CityworksTokenManager, obtains a new one and resends the request through the builder
 * stored in its tag.
 */
package com.welvavex.cityworks.api

import com.welvavex.cityworks.api.models.ActivityLink
import com.welvavex.cityworks.api.models.ActivityLinkActivityType
import com.welvavex.cityworks.api.models.AllLayers
import com.welvavex.cityworks.api.models.CWFieldBase
import com.welvavex.cityworks.api.models.CategoryCustField
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.CustFieldCategoryBase
import com.welvavex.cityworks.api.models.Execute
import com.welvavex.cityworks.api.models.GISLayer
import com.welvavex.cityworks.api.models.InspTempEntityBase
import com.welvavex.cityworks.api.models.InspTemplateBase
import com.welvavex.cityworks.api.models.InspectionBase
import com.welvavex.cityworks.api.models.MapServiceConfiguration
import com.welvavex.cityworks.api.models.MobileMapCache
import com.welvavex.cityworks.api.models.MobilePreferences
import com.welvavex.cityworks.api.models.PostWorkorderTask
import com.welvavex.cityworks.api.models.PreferenceDomain
import com.welvavex.cityworks.api.models.ProblemLeafBase
import com.welvavex.cityworks.api.models.ProblemQA
import com.welvavex.cityworks.api.models.ProjectNameDescription
import com.welvavex.cityworks.api.models.ReqCustField
import com.welvavex.cityworks.api.models.RequestBase
import com.welvavex.cityworks.api.models.SimpleGisServiceInfo
import com.welvavex.cityworks.api.models.UserPreferences
import com.welvavex.cityworks.api.models.WOTask
import com.welvavex.cityworks.api.models.WorkOrderBase
import com.welvavex.cityworks.api.models.WorkOrderTaskCodes
import com.welvavex.cityworks.api.models.WorkOrderTaskTemplate
import com.welvavex.cityworks.api.models.attachment.InspAttachment
import com.welvavex.cityworks.api.models.attachment.ServiceRequestAttachment
import com.welvavex.cityworks.api.models.attachment.WOAttachment
import com.welvavex.cityworks.api.models.authorization.LicensedFeature
import com.welvavex.cityworks.api.models.authorization.LicensedService
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.cityworks.api.models.costs.inspection.CostCode
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.JobCode
import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.cityworks.api.models.crew.CrewBase
import com.welvavex.cityworks.api.models.crew.EmployeeBase
import com.welvavex.cityworks.api.models.crew.EquipmentBase
import com.welvavex.cityworks.api.models.crew.MaterialBase
import com.welvavex.cityworks.api.models.entity.AssetAlias
import com.welvavex.cityworks.api.models.entity.Configuration
import com.welvavex.cityworks.api.models.entity.EntityConfiguration
import com.welvavex.cityworks.api.models.entity.PWEntity
import com.welvavex.cityworks.api.models.entity.PWModule
import com.welvavex.cityworks.api.models.form.InspQuestion
import com.welvavex.cityworks.api.models.form.InspectionAnswer
import com.welvavex.cityworks.api.models.form.template.InspTemplateQA
import com.welvavex.cityworks.api.models.inspection.AddComments
import com.welvavex.cityworks.api.models.inspection.CommentRecord
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
import com.welvavex.cityworks.api.models.inspection.CreateInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.cityworks.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.cityworks.api.models.inspection.UpdateInspection
import com.welvavex.cityworks.api.models.pll.CaCorrStatusItemBase
import com.welvavex.cityworks.api.models.pll.CaCorrectionsItemBase
import com.welvavex.cityworks.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.cityworks.api.models.pll.CaObjectItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskItemBase
import com.welvavex.cityworks.api.models.pll.CaTaskResultsItem
import com.welvavex.cityworks.api.models.pll.CaViolationsItem
import com.welvavex.cityworks.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.cityworks.api.models.query.SavedQuery
import com.welvavex.cityworks.api.models.relates.ByTableName
import com.welvavex.cityworks.api.models.relates.RelEmpToField
import com.welvavex.cityworks.api.models.security.InspectionSecurity
import com.welvavex.cityworks.api.models.security.ServiceRequestSecurity
import com.welvavex.cityworks.api.models.security.WorkOrderSecurity
import com.welvavex.cityworks.api.models.servicerequest.AddServiceRequestComments
import com.welvavex.cityworks.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.cityworks.api.models.workorder.AddWorkOrderComments
import com.welvavex.cityworks.api.models.workorder.WOCustField
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntities
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.cityworks.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.cityworks.api.models.workorder.create.CreateWorkOrder
import com.welvavex.cityworks.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.cityworks.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.templates.ByIds
import com.welvavex.cityworks.api.models.workorder.templates.ProblemWOTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateName
import com.welvavex.cityworks.api.services.ams.Attachments
import com.welvavex.cityworks.api.services.ams.CategoryCustomField
import com.welvavex.cityworks.api.services.ams.Codes
import com.welvavex.cityworks.api.services.ams.Crew
import com.welvavex.cityworks.api.services.ams.Designer
import com.welvavex.cityworks.api.services.ams.Employee
import com.welvavex.cityworks.api.services.ams.Entity
import com.welvavex.cityworks.api.services.ams.Equipment
import com.welvavex.cityworks.api.services.ams.EquipmentCostService
import com.welvavex.cityworks.api.services.ams.Inspection
import com.welvavex.cityworks.api.services.ams.InspectionTemplate
import com.welvavex.cityworks.api.services.ams.LaborCostService
import com.welvavex.cityworks.api.services.ams.Material
import com.welvavex.cityworks.api.services.ams.MaterialCostService
import com.welvavex.cityworks.api.services.ams.PreferencesService
import com.welvavex.cityworks.api.services.ams.Projects
import com.welvavex.cityworks.api.services.ams.Relates
import com.welvavex.cityworks.api.services.ams.SearchRequest
import com.welvavex.cityworks.api.services.ams.SecurityServices
import com.welvavex.cityworks.api.services.ams.ServiceRequest
import com.welvavex.cityworks.api.services.ams.ServiceRequestTemplate
import com.welvavex.cityworks.api.services.ams.StoreRoom
import com.welvavex.cityworks.api.services.ams.Tasks
import com.welvavex.cityworks.api.services.ams.UniversalCustomField
import com.welvavex.cityworks.api.services.ams.WorkOrder
import com.welvavex.cityworks.api.services.ams.WorkOrderTemplate
import com.welvavex.cityworks.api.services.general.ActivityLinkService
import com.welvavex.cityworks.api.services.general.Authentication
import com.welvavex.cityworks.api.services.general.Authorization
import com.welvavex.cityworks.api.services.general.Query
import com.welvavex.cityworks.api.services.gis.MapServices
import com.welvavex.cityworks.api.services.pll.CaseService
import com.welvavex.cityworks.api.support.CityworksResponse
import com.welvavex.cityworks.api.support.InspectionAnswerResponse
import com.welvavex.cityworks.api.support.InspectionListResponse
import com.welvavex.cityworks.api.support.InspectionQueryResponse
import com.welvavex.cityworks.api.support.InspectionUserQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestUserQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderUserQueryResponse

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

// Kotlin Helpers
fun <T> List<T>.json( quotes:Boolean = false ) : String {
    // Each element is turned to text with toString; with quotes it is also wrapped in double
    // quotes as it stands. For example listOf("A", "B").json(true) gives ["A","B"], listOf(1,
    // 2).json() gives [1,2], and an empty list gives [].
    if ( quotes )
        return this.joinToString(",", prefix = "[", postfix = "]", transform = {"\"$it\""})
    return this.joinToString(",", prefix = "[", postfix = "]")
}

/**
 * CityworksAPI over HTTP against baseUrl. Each override points a statically reached service at
 * this instance via its service property, then delegates to it. The service therefore sends
 * through whichever instance called it last. All requests share one OkHttp client.
 */
class CityworksAPIService(val baseUrl: String) : CityworksAPI {

    /**
     * Paths are relative and are joined to baseUrl by plain concatenation, so baseUrl needs its
     * trailing slash: a base ending in "/cityworks/" plus Query_ByIds gives
     * ".../cityworks/services/General/Query/ByIds". Each path starts with services/ followed by
     * General, Ams, Gis or Pll.
     */
    companion object {
        const val Authentication_Authenticate = "services/General/Authentication/Authenticate"
        const val Authentication_AuthenticateGisToken =
            "services/General/Authentication/AuthenticateGisToken"

        const val Authorization_LicensedFeatureCheck =
            "services/General/Authorization/LicensedFeatureCheck"
        const val Authorization_LicensedServicesCheck =
            "services/General/Authorization/LicensedServicesCheck"

        const val Query_ByIds = "services/General/Query/ByIds"
        const val Query_Query = "services/General/Query/Query"
        const val Query_QueryTypes = "services/General/Query/QueryTypes"
        const val Query_RunById = "services/General/Query/RunById"
        const val Query_SavedQueries = "services/General/Query/SavedQueries"

        const val ActivityLink_ByActivitySids = "services/General/ActivityLink/ByActivitySids"
        const val ActivityLink_ByActivityIds = "services/General/ActivityLink/ByActivityIds"
        const val ActivityLink_Add = "services/General/ActivityLink/Add"

        const val Designer_Preferences = "services/Ams/Designer/Preferences"

        const val Entity_Groups = "services/Ams/Entity/Groups"
        const val Entity_Types = "services/Ams/Entity/Types"
        const val Entity_AllAliases = "services/Ams/Entity/AllAliases"
        const val Entity_PwEntities = "services/Ams/Entity/PwEntities"
        const val Entity_Configuration = "services/Ams/Entity/Configuration"

        const val Codes_ByCodeType = "services/Ams/Codes/ByCodeType"

        const val Crew_ByEmployee = "services/Ams/Crew/ByEmployee"
        const val Crew_ByIds = "services/Ams/Crew/ByIds"
        const val Crew_Employees = "services/Ams/Crew/Employees"
        const val Crew_Equipment = "services/Ams/Crew/Equipment"
        const val Crew_Material = "services/Ams/Crew/Material"

        const val Employee_ByIds = "services/Ams/Employee/ByIds"

        const val Equipment_ByIds = "services/Ams/Equipment/ByIds"

        const val Material_ByIds = "services/Ams/Material/ByIds"

        /**
         * Comment endpoints keyed by activity id, apart from the per-type WorkOrder_Comments and
         * ServiceRequest_Comments paths further down.
         */
        const val Comments = "services/Ams/Comment/ByActivityIds"
        const val Add_Comments = "services/Ams/Comment/Add"

        const val Inspection_Statuses = "services/Ams/Inspection/Statuses"
        const val Inspection_Priorities = "services/Ams/Inspection/Priorities"
        const val Inspection_Search = "services/Ams/Inspection/Search"
        const val Inspection_ByIds = "services/Ams/Inspection/ByIds"
        const val Inspection_Create = "services/Ams/Inspection/Create"
        const val Inspection_Update = "services/Ams/Inspection/Update"
        const val Inspection_Questions = "services/Ams/Inspection/Questions"
        const val Inspection_Answers = "services/Ams/Inspection/Answers"
        const val Inspection_AddEntity = "services/Ams/Inspection/AddEntity"
        const val Inspection_CreateFromParent = "services/Ams/Inspection/CreateFromParent"
        const val Inspection_CreateFromWorkOrder = "services/Ams/Inspection/CreateFromWorkOrder"
        const val Inspection_CreateFromServiceRequest =
            "services/Ams/Inspection/CreateFromServiceRequest"
        const val Inspection_InspectionInspections = "services/Ams/Inspection/InspectionInspections"
        const val Inspection_InspectionWorkOrders = "services/Ams/Inspection/InspectionWorkOrders"
        const val Inspection_InspectionServiceRequest =
            "services/Ams/Inspection/InspectionServiceRequest"

        const val InspectionTemplate_Templates = "services/Ams/InspectionTemplate/Templates"
        const val InspectionTemplate_EntityTypes = "services/Ams/InspectionTemplate/EntityTypes"
        const val InspectionTemplate_QA = "services/Ams/InspectionTemplate/QA"
        const val InspectionTemplate_ByIds = "services/Ams/InspectionTemplate/ByIds"

        const val Attachments_InspectionAttachments =
            "services/Ams/Attachments/InspectionAttachments"
        const val Attachments_DownloadInspectionAttachment =
            "services/Ams/Attachments/DownloadInspectionAttachment"
        const val Attachments_AddInspectionAttachment =
            "services/Ams/Attachments/AddInspectionAttachment"
        const val Attachments_DeleteInspectionAttachments =
            "services/Ams/Attachments/DeleteInspectionAttachments"

        const val LaborCost_AddInspectionCosts = "services/Ams/LaborCost/AddInspectionCosts"
        const val LaborCost_InspectionCostsByInspection =
            "services/Ams/LaborCost/InspectionCostsByInspection"
        const val LaborCost_DeleteInspectionCosts = "services/Ams/LaborCost/DeleteInspectionCosts"

        const val EquipmentCost_AddInspectionCosts = "services/Ams/EquipmentCost/AddInspectionCosts"
        const val EquipmentCost_InspectionCostsByInspection =
            "services/Ams/EquipmentCost/InspectionCostsByInspection"
        const val EquipmentCost_DeleteInspectionCosts =
            "services/Ams/EquipmentCost/DeleteInspectionCosts"

        const val WorkOrderTemplate_TemplateNames = "services/Ams/WorkOrderTemplate/TemplateNames"
        const val WorkOrderTemplate_ByProblemSids =
            "services/Ams/WorkOrderTemplate/ByProblemSids"
        const val WorkOrderTemplate_ByIds =
            "services/Ams/WorkOrderTemplate/ByIds"

        const val WorkOrder_CustomFieldCategories = "services/Ams/WorkOrder/CustomFieldCategories"
        const val WorkOrder_CustomFieldsByWorkOrderSids =
            "services/Ams/WorkOrder/CustomFieldsByWorkOrderSids"
        const val WorkOrder_Entities = "services/Ams/WorkOrder/Entities"
        const val WorkOrder_Add_Entities = "services/Ams/WorkOrder/AddEntities"
        const val WorkOrder_Update_Entity = "services/Ams/WorkOrder/UpdateEntity"
        const val WorkOrder_Remove_Entities = "services/Ams/WorkOrder/RemoveEntities"
        const val WorkOrder_Statuses = "services/Ams/WorkOrder/Statuses"
        const val WorkOrder_Priorities = "services/Ams/WorkOrder/Priorities"
        const val WorkOrder_Search = "services/Ams/WorkOrder/Search"
        const val WorkOrder_ByIds = "services/Ams/WorkOrder/ByIds"
        const val WorkOrder_Comments = "services/Ams/WorkOrder/CommentsByWorkOrderIds"
        const val WorkOrder_Add_Comments = "services/Ams/WorkOrder/AddComments"
        const val WorkOrder_Instructions = "services/Ams/WorkOrder/InstructionsByWorkOrderIds"
        const val WorkOrder_Create = "services/Ams/WorkOrder/Create"
        const val WorkOrder_Create_From_Inspection = "services/Ams/WorkOrder/CreateFromInspection"
        const val WorkOrder_Create_From_Parent = "services/Ams/WorkOrder/CreateFromParent"
        const val WorkOrder_Create_From_ServiceRequest =
            "services/Ams/WorkOrder/CreateFromServiceRequest"
        const val WorkOrder_Update = "services/Ams/WorkOrder/Update"
        const val WorkOrder_WorkOrderInspections = "services/Ams/WorkOrder/WorkOrderInspections"
        const val WorkOrder_WorkOrderWorkOrders = "services/Ams/WorkOrder/WorkOrderWorkOrders"
        const val WorkOrder_WorkOrderServiceRequest =
            "services/Ams/WorkOrder/WorkOrderServiceRequest"

        const val Attachments_WorkOrderAttachments = "services/Ams/Attachments/WorkOrderAttachments"
        const val Attachments_DownloadWorkOrderAttachment =
            "services/Ams/Attachments/DownloadWorkOrderAttachment"
        const val Attachments_AddWorkOrderAttachment =
            "services/Ams/Attachments/AddWorkOrderAttachment"
        const val Attachments_DeleteWorkOrderAttachments =
            "services/Ams/Attachments/DeleteWorkOrderAttachments"

        const val LaborCost_AddWorkOrderCosts = "services/Ams/LaborCost/AddWorkOrderCosts"
        const val LaborCost_WorkOrderCostsByWorkOrder =
            "services/Ams/LaborCost/WorkOrderCostsByWorkOrder"
        const val LaborCost_DeleteWorkOrderCosts = "services/Ams/LaborCost/DeleteWorkOrderCosts"
        const val LaborCost_CostCodes = "services/Ams/LaborCost/CostCodes"
        const val LaborCost_JobCodes = "services/Ams/LaborCost/JobCodes"

        const val EquipmentCost_AddWorkOrderCosts =
            "services/Ams/EquipmentCost/AddWorkOrderCosts"
        const val EquipmentCost_WorkOrderCostsByWorkOrder =
            "services/Ams/EquipmentCost/WorkOrderCostsByWorkOrder"
        const val EquipmentCost_DeleteWorkOrderCosts =
            "services/Ams/EquipmentCost/DeleteWorkOrderCosts"

        const val MaterialCost_AddWorkOrderCosts =
            "services/Ams/MaterialCost/AddWorkOrderCosts"
        const val MaterialCost_WorkOrderCostsByWorkOrder =
            "services/Ams/MaterialCost/WorkOrderCostsByWorkOrder"
        const val MaterialCost_DeleteWorkOrderCosts =
            "services/Ams/MaterialCost/DeleteWorkOrderCosts"

        const val ServiceRequest_CustomFieldCategories =
            "services/Ams/ServiceRequest/CustomFieldCategories"
        const val ServiceRequest_CustomFields = "services/Ams/ServiceRequest/CustomFields"
        const val ServiceRequest_Statuses = "services/Ams/ServiceRequest/Statuses"
        const val ServiceRequest_Priorities = "services/Ams/ServiceRequest/Priorities"
        const val ServiceRequest_Search = "services/Ams/ServiceRequest/Search"
        const val ServiceRequest_ByIds = "services/Ams/ServiceRequest/ByIds"
        const val ServiceRequest_Create = "services/Ams/ServiceRequest/Create"
        const val ServiceRequest_Update = "services/Ams/ServiceRequest/Update"
        const val ServiceRequest_Comments = "services/Ams/ServiceRequest/CommentsByRequestIds"
        const val ServiceRequest_Add_Comments = "services/Ams/ServiceRequest/AddComments"
        const val ServiceRequest_RequestInspections =
            "services/Ams/ServiceRequest/RequestInspections"
        const val ServiceRequest_RequestWorkOrders = "services/Ams/ServiceRequest/RequestWorkOrders"

        const val ServiceRequestTemplate_Templates =
            "services/Ams/ServiceRequestTemplate/Templates"

        const val Attachments_RequestAttachments =
            "services/Ams/Attachments/RequestAttachments"
        const val Attachments_DownloadRequestAttachment =
            "services/Ams/Attachments/DownloadRequestAttachment"
        const val Attachments_AddRequestAttachment =
            "services/Ams/Attachments/AddRequestAttachment"
        const val Attachments_DeleteRequestAttachments =
            "services/Ams/Attachments/DeleteRequestAttachments"

        const val LaborCost_AddRequestCosts = "services/Ams/LaborCost/AddRequestCosts"
        const val LaborCost_RequestCostsByRequest =
            "services/Ams/LaborCost/RequestCostsByRequest"
        const val LaborCost_DeleteRequestCosts = "services/Ams/LaborCost/DeleteRequestCosts"

        const val CategoryCustomField_CategoryCustomFieldsByCustomCategoryIds =
            "services/Ams/CategoryCustomField/CategoryCustomFieldsByCustomCategoryIds"

        const val Relates_ByTableName =
            "services/Ams/Relates/ByTableName"

        const val Projects_QuickView =
            "services/Ams/Projects/QuickView"

        const val UniversalCustomField_ByType =
            "services/Ams/UniversalCustomField/ByType"

        const val Tasks_ByWorkOrder =
            "services/Ams/Tasks/ByWorkOrder"
        const val Tasks_Update =
            "services/Ams/Tasks/Update"
        const val Tasks_Templates =
            "services/Ams/Tasks/Templates"
        const val Tasks_TaskCodes =
            "services/Ams/Tasks/TaskCodes"

        const val MapService_Configuration =
            "services/Gis/MapService/Configuration"
        const val MapService_MobileMapCachesByIds =
            "services/Gis/MapService/MobileMapCachesByIds"
        /**
         * This layer path sits under services/Ams/Gis, not under services/Gis/MapService like the
         * other map constants.
         */
        const val MapService_AllLayers =
            "services/Ams/Gis/AllLayers"
        const val MapService_User = "services/Gis/MapService/User"

        const val ServiceRequestTemplate_QA = "services/Ams/ServiceRequestTemplate/QA"
        const val ServiceRequestTemplate_ByIds =
            "services/Ams/ServiceRequestTemplate/ByIds"

        const val CaseRelDocs_ByCaObjectId = "services/Pll/CaseRelDocs/ByCaObjectId"
        const val CaseCorrections_ByCaTaskIds = "services/Pll/CaseCorrections/ByCaTaskIds"
        const val CaseCorrStatus_ByCaCorrectionsIds =
            "services/Pll/CaseCorrStatus/ByCaCorrectionsIds"
        const val CaseInspectionRequest_ByCaObjectId =
            "services/Pll/CaseInspectionRequest/ByCaObjectId"
        const val CaseObject_ByIds = "services/Pll/CaseObject/ByIds"
        const val CaseTask_ByCaObjectId = "services/Pll/CaseTask/ByCaObjectId"
        const val CaseTaskComments_ByCaTaskIds =
            "services/Pll/CaseTaskComments/ByCaTaskIds"
        const val CaseTask_Search = "services/Pll/CaseTask/Search"
        const val CaseTaskResults_ByCaTaskIds =
            "services/Pll/CaseTaskResults/ByCaTaskIds"
        const val CaseViolations_ByIds = "services/Pll/CaseViolations/ByIds"
        const val CaseTask_ByIds = "services/Pll/CaseTask/ByIds"

        const val Preferences_Mobile = "services/Ams/Preferences/Mobile"
        const val Preferences_User = "services/Ams/Preferences/User"

        const val Security_Inspections = "services/Ams/Security/Inspections"
        const val Security_WorkOrders = "services/Ams/Security/WorkOrders"
        const val Security_ServiceRequests = "services/Ams/Security/ServiceRequests"

        const val Search_Execute = "services/Ams/Search/Execute"

        const val Storeroom_GetStorerooms = "services/Ams/Storeroom/Storerooms"

        /**
         * Fixed messages for failure Answers. serializationError is used when a body fails to
         * decode. nullValueError is used when a body is missing, empty or cut off, when an
         * updateResponse body does not start like JSON, and when downloadFile gets no usable body.
         * Callers can compare Answer.message with these to tell the cases apart.
         */
        const val serializationError = "Serialization Error"
        const val nullValueError = "Null Value Error"
    }

    /**
     * Each value matches the numeric Status field in the server's JSON replies and doubles as the
     * Answer.errorCode for failures. Network failures are not reported as CONNECTION_ERROR: the
     * onFailure handlers give ERROR (1) with the text "NETWORK ERROR", so -1 appears only when the
     * server itself sends Status -1.
     */
    enum class StatusCode(val value: Int) {
        CONNECTION_ERROR(-1), OK(0), ERROR(1), UNAUTHORIZED(2), INVALID_CREDENTIALS(3)
    }

    /**
     * Built once per instance and used by fetchResponse, updateResponse and downloadFile. Connects
     * and writes may take 30 s and reads up to 120 s, so slow server queries get longer to answer
     * than to connect. CityworksTokenManager.getToken creates a new instance, and with it a new
     * client, each time it re-authenticates.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets replies carry fields the models don't declare instead of failing with
     * SerializationException. fetchResponse and the typed retry decode with this instance, and
     * updateResponse parses with it.
     */
    val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * explicitNulls is an experimental serialization option, hence the opt-in. With it off, null
     * properties are left out when encoding, and a missing key decodes to null for a nullable
     * property.
     */
    @OptIn(ExperimentalSerializationApi::class)
    val jsonWithoutNull = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Every override below follows this two-step form. Without the assignment, the service would
     * keep sending through whatever instance an earlier call set, with that instance's baseUrl and
     * client.
     */
    override suspend fun authenticate(loginName: String, password: String): Answer<String> {
        Authentication.service = this
        return Authentication.authenticate(loginName, password)
    }

    /**
     * CityworksTokenManager.getToken calls this on a fresh instance, using its stored loginName,
     * gisToken and gisTokenUrl, to get a new token after a status 3 reply. On success the Answer
     * value becomes the shared token.
     */
    override suspend fun authenticateGisToken(
        loginName: String,
        gisToken: String,
        gisTokenUrl: String
    ): Answer<String> {
        Authentication.service = this
        return Authentication.authenticateGisToken(loginName, gisToken, gisTokenUrl)
    }

    override suspend fun licensedFeatureCheck(featureId: LicensedFeature): Answer<Boolean> {
        Authorization.service = this
        return Authorization.licensedFeatureCheck(featureId)
    }

    override suspend fun licensedServicesCheck(services: List<LicensedService>): Answer<Map<String, Boolean>> {
        Authorization.service = this
        return Authorization.licensedServicesCheck(services)
    }

    override suspend fun queryTypes(): Answer<List<String>> {
        Query.service = this
        return Query.queryTypes()
    }

    override suspend fun savedQueriesByIds(
        includeQuery: Boolean,
        queryIds: List<Int>
    ): Answer<List<SavedQuery>> {
        Query.service = this
        return Query.savedQueriesByIds(includeQuery, queryIds)
    }

    override suspend fun savedQueries(
        createdOnly: Boolean,
        includeQuery: Boolean,
        queryTypes: List<String?>
    ): Answer<List<SavedQuery>> {
        Query.service = this
        return Query.savedQueries(createdOnly, includeQuery, queryTypes)
    }

    /**
     * Builds a query for inspections submitted to submitToId whose Status is in statusList, then
     * runs it with the given sort and paging. For submitToId 42 and ["OPEN","CLOSED"], the query
     * is Inspection(SubmitToSid=$submitToId AND Status IN ('OPEN','CLOSED')) with data
     * {"submitToId":42}.
     */
    override suspend fun fetchDefaultInspectionQueryResponse(
        submitToId: Int,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int,
        statusList: List<String?>
    ): Answer<InspectionQueryResponse> {
        Query.service = this

        // Each status is wrapped in single quotes and joined by commas, and the last one also
        // closes the parenthesis. A single "OPEN" gives ('OPEN'), a null entry is written as
        // 'null', and an empty list leaves only the opening "(".
        var statusString = "("
        statusList.forEachIndexed { index, s ->
            statusString += if (index == statusList.size - 1) {
                "'" + s + "')"
            } else {
                "'" + s + "',"
            }
        }

        // $submitToId is a query parameter filled from the data object
        val query = "Inspection(SubmitToSid=\$submitToId AND Status IN ${statusString})"
        // Binds the $submitToId placeholder in the query; for 42 this is {"submitToId":42}.
        // trimIndent leaves this one-line string unchanged.
        val data = """{"submitToId":$submitToId}""".trimIndent()

        // The query text and its data travel separately, so the placeholder is resolved from data
        // rather than spliced into the text here.
        return Query.inspectionQuery(query, data, sortField, sortDescending, page, pageSize)
    }

    /**
     * Same as fetchDefaultInspectionQueryResponse, with WorkOrder as the queried type and the
     * reply decoded as WorkOrderQueryResponse.
     */
    override suspend fun fetchDefaultWorkOrderQueryResponse(
        submitToId: Int,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int,
        statusList: List<String?>
    ): Answer<WorkOrderQueryResponse> {
        Query.service = this

        // Identical to the loop in fetchDefaultInspectionQueryResponse; a change to the quoting
        // there has to be made in all three copies.
        var statusString = "("
        statusList.forEachIndexed { index, s ->
            statusString += if (index == statusList.size - 1) {
                "'" + s + "')"
            } else {
                "'" + s + "',"
            }
        }

        // $submitToId is a query parameter filled from the data object
        val query = "WorkOrder(SubmitToSid=\$submitToId AND Status IN ${statusString})"
        val data = """{"submitToId":$submitToId}""".trimIndent()

        return Query.workOrderQuery(query, data, sortField, sortDescending, page, pageSize)
    }

    /**
     * Same as fetchDefaultInspectionQueryResponse, with ServiceRequest as the queried type and
     * ServiceRequestQueryResponse as the result.
     */
    override suspend fun fetchDefaultServiceRequestQueryResponse(
        submitToId: Int,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int,
        statusList: List<String?>
    ): Answer<ServiceRequestQueryResponse> {
        Query.service = this

        // Third copy of the status-list loop; keep it in step with the other two.
        var statusString = "("
        statusList.forEachIndexed { index, s ->
            statusString += if (index == statusList.size - 1) {
                "'" + s + "')"
            } else {
                "'" + s + "',"
            }
        }

        // $submitToId is a query parameter filled from the data object
        val query = "ServiceRequest(SubmitToSid=\$submitToId AND Status IN ${statusString})"
        val data = """{"submitToId":$submitToId}""".trimIndent()

        return Query.serviceRequestQuery(query, data, sortField, sortDescending, page, pageSize)
    }

    /**
     * Runs a saved query by its id rather than building one, so no status list or data object is
     * needed. Sort and paging pass through as named arguments.
     */
    override suspend fun fetchInspectionUserQueryResponse(
        queryId: Int,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<InspectionUserQueryResponse> {
        Query.service = this
        return Query.inspectionUserQueryById(
            queryId,
            sortField = sortField,
            sortDescending = sortDescending,
            page = page,
            pageSize = pageSize
        )
    }

    /**
     * Work order counterpart of fetchInspectionUserQueryResponse.
     */
    override suspend fun fetchWorkOrderUserQueryResponse(
        queryId: Int,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<WorkOrderUserQueryResponse> {
        Query.service = this
        return Query.workOrderUserQueryById(
            queryId,
            sortField = sortField,
            sortDescending = sortDescending,
            page = page,
            pageSize = pageSize
        )
    }

    /**
     * Service request counterpart of fetchInspectionUserQueryResponse.
     */
    override suspend fun fetchServiceRequestUserQueryResponse(
        queryId: Int,
        sortField: String,
        sortDescending: Boolean,
        page: Int,
        pageSize: Int
    ): Answer<ServiceRequestUserQueryResponse> {
        Query.service = this
        return Query.serviceRequestUserQueryById(
            queryId,
            sortField = sortField,
            sortDescending = sortDescending,
            page = page,
            pageSize = pageSize
        )
    }

    /**
     * Looks links up by activity sids; fetchActivityLinksByIds below does the same by activity
     * ids, and both take the activity type alongside.
     */
    override suspend fun fetchActivityLinks(
        activitySids: List<String>,
        activityType: ActivityLinkActivityType
    ): Answer<List<ActivityLink>> {
        ActivityLinkService.service = this
        return ActivityLinkService.byActivitySids(activitySids, activityType)
    }

    override suspend fun fetchActivityLinksByIds(
        activityIds: List<String>,
        activityType: ActivityLinkActivityType
    ): Answer<List<ActivityLink>> {
        ActivityLinkService.service = this
        return ActivityLinkService.byActivityIds(activityIds, activityType)
    }

    override suspend fun createActivityLink(activityLink: ActivityLink): Answer<ActivityLink> {
        ActivityLinkService.service = this
        return ActivityLinkService.addActivityLink(activityLink)
    }

    override suspend fun fetchDesignerPreferences(): Answer<List<PreferenceDomain>> {
        Designer.service = this
        return Designer.preferences()
    }

    override suspend fun fetchCodes(codeTypes: List<String>): Answer<Map<String, List<CodeDesc>>> {
        Codes.service = this
        return Codes.byCodeType(codeTypes)
    }

    override suspend fun fetchEntityGroups(): Answer<List<PWModule>> {
        Entity.service = this
        return Entity.groups()
    }

    override suspend fun fetchEntityTypes(entityGroups: List<String>): Answer<List<PWEntity>> {
        Entity.service = this
        return Entity.types(entityGroups)
    }

    override suspend fun fetchEntityAliases(): Answer<List<AssetAlias>> {
        Entity.service = this
        return Entity.allAliases()
    }

    override suspend fun fetchPwEntities(codes: List<String>): Answer<Map<String, List<PWEntity>>> {
        Entity.service = this
        return Entity.pwEntities(codes)
    }

    override suspend fun fetchConfiguration(configuration: Configuration): Answer<List<EntityConfiguration>> {
        Entity.service = this
        return Entity.configuration(configuration)
    }

    override suspend fun fetchInspectionTemplates(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateBase>> {
        InspectionTemplate.service = this
        return InspectionTemplate.templates(inspectionTemplateIds)
    }

    override suspend fun fetchInspectionTemplatesEntityTypes(inspectionTemplateIds: List<Int>): Answer<List<InspTempEntityBase>> {
        InspectionTemplate.service = this
        return InspectionTemplate.entityTypes(inspectionTemplateIds)
    }

    override suspend fun fetchInspectionTemplatesByEntityTypes(entityTypes: List<String>): Answer<List<InspTemplateBase>> {
        InspectionTemplate.service = this
        return InspectionTemplate.templatesByEntityTypes(entityTypes)
    }

    override suspend fun fetchInspectionTemplatesQA(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateQA>> {
        InspectionTemplate.service = this
        return InspectionTemplate.qa(inspectionTemplateIds)
    }

    override suspend fun fetchInspectionTemplatesByIds(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateBase>> {
        InspectionTemplate.service = this
        return InspectionTemplate.byIds(inspectionTemplateIds)
    }

    /**
     * Comment reads and writes, here and in addComments, go through the Inspection service object;
     * the CommentsByIds request says which activities to read.
     */
    override suspend fun fetchCommentsByIds(commentsByIds: CommentsByIds): Answer<Map<String, List<CommentRecord>>> {
        Inspection.service = this
        return Inspection.commentsByIds(commentsByIds)
    }

    override suspend fun addComments(addComments: AddComments): Answer<CommentRecord> {
        Inspection.service = this
        return Inspection.addComments(addComments)
    }

    override suspend fun fetchInspectionStatuses(): Answer<List<CodeDesc>> {
        Inspection.service = this
        return Inspection.statuses()
    }

    override suspend fun fetchInspectionPriorities(): Answer<List<CodeDesc>> {
        Inspection.service = this
        return Inspection.priorities()
    }

    /**
     * First of two fetchInspectionIds overloads: this one searches by an Int employee sid and a
     * status list, the next by template ids and a Long employee sid. Kotlin picks between them by
     * argument types.
     */
    override suspend fun fetchInspectionIds(
        employeeSid: Int,
        statusList: List<String>
    ): Answer<List<Int>> {
        Inspection.service = this
        return Inspection.search(employeeSid, statusList)
    }

    override suspend fun fetchInspectionIds(
        templateIds: List<Int>,
        employeeSid: Long
    ): Answer<List<Int>> {
        Inspection.service = this
        return Inspection.search(templateIds, employeeSid)
    }

    override suspend fun fetchInspections(inspectionIds: List<Int>): Answer<List<InspectionBase>> {
        Inspection.service = this
        return Inspection.byIds(inspectionIds)
    }

    /**
     * createInspection is overloaded on its argument type: an InspectionBase yields
     * Answer<String>, while a CreateInspection yields the created InspectionBase.
     */
    override suspend fun createInspection(inspection: InspectionBase): Answer<String> {
        Inspection.service = this
        return Inspection.create(inspection)
    }

    override suspend fun createInspection(inspection: CreateInspection): Answer<InspectionBase> {
        Inspection.service = this
        return Inspection.create(inspection)
    }

    /**
     * The three createInspectionFrom* calls each take a request type naming the parent record:
     * another inspection, a work order or a service request.
     */
    override suspend fun createInspectionFromParent(inspection: CreateInspectionFromInspection): Answer<InspectionBase> {
        Inspection.service = this
        return Inspection.createFromParent(inspection)
    }

    override suspend fun createInspectionFromWorkOrder(inspection: CreateInspectionFromWorkOrder): Answer<InspectionBase> {
        Inspection.service = this
        return Inspection.createFromWorkOrder(inspection)
    }

    override suspend fun createInspectionFromServiceRequest(inspection: CreateInspectionFromServiceRequest): Answer<InspectionBase> {
        Inspection.service = this
        return Inspection.createFromServiceRequest(inspection)
    }

    /**
     * updateInspection is likewise overloaded on InspectionBase and UpdateInspection; both forms
     * return Answer<String>.
     */
    override suspend fun updateInspection(inspection: InspectionBase): Answer<String> {
        Inspection.service = this
        return Inspection.update(inspection)
    }

    override suspend fun updateInspection(inspection: UpdateInspection): Answer<String> {
        Inspection.service = this
        return Inspection.update(inspection)
    }

    /**
     * The payload is a ready JSON string handed on unchanged; no model is serialized in this
     * method.
     */
    override suspend fun addEntityByPayload(payload: String): Answer<String> {
        Inspection.service = this
        return Inspection.addEntity(payload)
    }

    override suspend fun fetchInspectionQuestions(inspectionIds: List<Int>): Answer<List<InspQuestion>> {
        Inspection.service = this
        return Inspection.questions(inspectionIds)
    }

    override suspend fun fetchInspectionAnswers(inspectionIds: List<Int>): Answer<List<InspectionAnswer>> {
        Inspection.service = this
        return Inspection.answers(inspectionIds)
    }

    /**
     * Attachment calls for all three record types share the Attachments service object.
     * Inspections and requests are keyed by Int ids, work orders by String ids, and a work order
     * attachment is added by a Long sid.
     */
    override suspend fun fetchInspectionAttachments(inspectionIds: List<Int>): Answer<List<InspAttachment>> {
        Attachments.service = this
        return Attachments.inspectionAttachments(inspectionIds)
    }

    override suspend fun addInspectionAttachment(
        inspectionId: Int,
        file: File,
        fileFormat: String
    ): Answer<InspAttachment> {
        Attachments.service = this
        return Attachments.addInspectionAttachment(inspectionId, file, fileFormat)
    }

    override suspend fun deleteInspectionAttachment(attachmentIds: List<Int>): Answer<String> {
        Attachments.service = this
        return Attachments.deleteInspectionAttachments(attachmentIds)
    }

    override suspend fun fetchServiceRequestAttachments(requestIdsIds: List<Int>): Answer<List<ServiceRequestAttachment>> {
        Attachments.service = this
        return Attachments.serviceRequestAttachments(requestIdsIds)
    }

    override suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): Answer<String> {
        Attachments.service = this
        return Attachments.deleteServiceRequestAttachments(attachmentIds)
    }

    override suspend fun addServiceRequestAttachments(
        requestId: Int,
        file: File,
        fileFormat: String
    ): Answer<ServiceRequestAttachment> {
        Attachments.service = this
        return Attachments.addServiceRequestAttachment(requestId, file, fileFormat)
    }

    override suspend fun fetchWorkOrderAttachments(workOrderIds: List<String>): Answer<List<WOAttachment>> {
        Attachments.service = this
        return Attachments.workOrderAttachments(workOrderIds)
    }

    override suspend fun addWorkOrderAttachment(
        workOrderSid: Long,
        file: File,
        fileFormat: String
    ): Answer<WOAttachment> {
        Attachments.service = this
        return Attachments.addWorkOrderAttachments(workOrderSid, file, fileFormat)
    }

    override suspend fun deleteWorkOrderAttachments(attachmentIds: List<Int>): Answer<String> {
        Attachments.service = this
        return Attachments.deleteWorkOrderAttachments(attachmentIds)
    }

    /**
     * Takes one employee sid and a domain id and returns Int crew ids. fetchCrewByIds and the
     * three fetch*Ids calls below each take such a list of crew ids.
     */
    override suspend fun fetchCrewIds(employeeSid: Int, domainId: Int): Answer<List<Int>> {
        Crew.service = this
        return Crew.byEmployee(employeeSid, domainId)
    }

    override suspend fun fetchCrewByIds(crewIds: List<Int>): Answer<List<CrewBase>> {
        Crew.service = this
        return Crew.byIds(crewIds)
    }

    override suspend fun fetchEmployeeIds(crewIds: List<Int>): Answer<Map<Int, List<Int>>> {
        Crew.service = this
        return Crew.employees(crewIds)
    }

    override suspend fun fetchEquipmentIds(crewIds: List<Int>): Answer<Map<Int, List<Int>>> {
        Crew.service = this
        return Crew.equipment(crewIds)
    }

    override suspend fun fetchMaterialIds(crewIds: List<Int>): Answer<Map<Int, List<Int>>> {
        Crew.service = this
        return Crew.material(crewIds)
    }

    override suspend fun fetchEmployees(employeeIds: List<Int>): Answer<List<EmployeeBase>> {
        Employee.service = this
        return Employee.byIds(employeeIds)
    }

    override suspend fun fetchEquipment(equipmentIds: List<Int>): Answer<List<EquipmentBase>> {
        Equipment.service = this
        return Equipment.byIds(equipmentIds)
    }

    override suspend fun fetchMaterial(materialIds: List<Int>): Answer<List<MaterialBase>> {
        Material.service = this
        return Material.byIds(materialIds)
    }

    /**
     * Cost calls are grouped by cost kind, not by record kind. Labor costs for inspections, work
     * orders and requests all go through LaborCostService, and equipment costs for inspections and
     * work orders go through EquipmentCostService.
     */
    override suspend fun addInspectionLaborCosts(addInspectionLaborCost: AddInspectionLaborCost): Answer<List<InspectionLaborCost>> {
        LaborCostService.service = this
        return LaborCostService.addInspectionCosts(addInspectionLaborCost)
    }

    override suspend fun fetchInspectionLaborCosts(inspectionIds: List<Int>): Answer<List<InspectionLaborCost>> {
        LaborCostService.service = this
        return LaborCostService.inspectionCostsByInspection(inspectionIds)
    }

    override suspend fun deleteInspectionLaborCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        LaborCostService.service = this
        return LaborCostService.deleteInspectionCosts(laborCostIds)
    }

    override suspend fun addInspectionEquipmentCosts(addInspectionEquipmentCost: AddInspectionEquipmentCost): Answer<List<InspectionEquipmentCost>> {
        EquipmentCostService.service = this
        return EquipmentCostService.addInspectionCosts(addInspectionEquipmentCost)
    }

    override suspend fun fetchInspectionEquipmentCosts(inspectionIds: List<Int>): Answer<List<InspectionEquipmentCost>> {
        EquipmentCostService.service = this
        return EquipmentCostService.inspectionCostsByInspection(inspectionIds)
    }

    override suspend fun deleteInspectionEquipmentCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        EquipmentCostService.service = this
        return EquipmentCostService.deleteInspectionCosts(equipmentCostIds)
    }

    override suspend fun fetchWorkOrderStatuses(): Answer<List<CodeDesc>> {
        WorkOrder.service = this
        return WorkOrder.statuses()
    }

    override suspend fun fetchWorkOrderPriorities(): Answer<List<CodeDesc>> {
        WorkOrder.service = this
        return WorkOrder.priorities()
    }

    /**
     * Work order ids are Strings in this and most work order calls, unlike the Int ids of
     * inspections and service requests.
     */
    override suspend fun fetchWorkOrderIds(
        employeeSid: Int,
        statusList: List<String>
    ): Answer<List<String>> {
        WorkOrder.service = this
        return WorkOrder.search(employeeSid, statusList)
    }

    override suspend fun fetchWorkOrderByIds(workOrderIds: List<String>): Answer<List<WorkOrderBase>> {
        WorkOrder.service = this
        return WorkOrder.byIds(workOrderIds)
    }

    override suspend fun createWorkOrder(workOrder: CreateWorkOrder): Answer<WorkOrderBase> {
        WorkOrder.service = this
        return WorkOrder.create(workOrder)
    }

    override suspend fun createWorkOrderFromParent(workOrder: CreateWOFromWorkOrder): Answer<WorkOrderBase> {
        WorkOrder.service = this
        return WorkOrder.createFromParent(workOrder)
    }

    override suspend fun createWorkOrderFromInspection(workOrder: CreateWOFromInspection): Answer<WorkOrderBase> {
        WorkOrder.service = this
        return WorkOrder.createFromInspection(workOrder)
    }

    override suspend fun createWorkOrderFromServiceRequest(workOrder: CreateWOFromServiceRequest): Answer<WorkOrderBase> {
        WorkOrder.service = this
        return WorkOrder.createFromServiceRequest(workOrder)
    }

    override suspend fun updateWorkOrder(workOrder: UpdateWorkOrder): Answer<String> {
        WorkOrder.service = this
        return WorkOrder.update(workOrder)
    }

    override suspend fun fetchWorkOrderCustomFieldCategories(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>> {
        WorkOrder.service = this
        return WorkOrder.customFieldCategory(includeInactive)
    }

    override suspend fun addWorkOrderEquipmentCosts(addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost): Answer<List<WorkOrderEquipmentCost>> {
        EquipmentCostService.service = this
        return EquipmentCostService.addWorkOrderCosts(addWorkOrderEquipmentCost)
    }

    override suspend fun deleteWorkOrderEquipmentCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        EquipmentCostService.service = this
        return EquipmentCostService.deleteWorkOrderCosts(equipmentCostIds)
    }

    override suspend fun fetchWorkOrderEquipmentCost(workOrderIds: List<String>): Answer<List<WorkOrderEquipmentCost>> {
        EquipmentCostService.service = this
        return EquipmentCostService.equipmentWorkOrderCostsByWorkOrder(workOrderIds)
    }

    override suspend fun addWorkOrderMaterialCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): Answer<List<WorkOrderMaterialCost>> {
        MaterialCostService.service = this
        return MaterialCostService.addWorkOrderCosts(addWorkOrderMaterialCost)
    }

    override suspend fun deleteWorkOrderMaterialCosts(materialCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        MaterialCostService.service = this
        return MaterialCostService.deleteWorkOrderCosts(materialCostIds)
    }

    override suspend fun fetchWorkOrderMaterialCost(workOrderIds: List<String>): Answer<List<WorkOrderMaterialCost>> {
        EquipmentCostService.service = this
        return EquipmentCostService.materialWorkOrderCostsByWorkOrder(workOrderIds)
    }

    override suspend fun addWorkOrderLaborCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): Answer<List<WorkOrderLaborCost>> {
        LaborCostService.service = this
        return LaborCostService.addWorkOrderCosts(addWorkOrderLaborCost)
    }

    override suspend fun deleteWorkOrderLaborCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        LaborCostService.service = this
        return LaborCostService.deleteWorkOrderCosts(laborCostIds)
    }

    override suspend fun fetchWorkOrderLaborCosts(workOrderIds: List<String>): Answer<List<WorkOrderLaborCost>> {
        LaborCostService.service = this
        return LaborCostService.workOrderCostsByWorkOrder(workOrderIds)
    }

    /**
     * Custom fields are looked up by Long work order sids, not by the String ids used by the other
     * work order reads.
     */
    override suspend fun fetchWorkOrderCustomFields(workOrderSids: List<Long>): Answer<Map<String, List<WOCustField>>> {
        WorkOrder.service = this
        return WorkOrder.customFields(workOrderSids)
    }

    /**
     * Entity reads, adds, updates and removes all go through WorkOrder, each with its own request
     * model. Removal answers with a list of Strings rather than entities.
     */
    override suspend fun fetchWorkOrderEntitiesByWorkOrderIds(workOrderEntities: WorkOrderEntities): Answer<List<WorkOrderEntity>> {
        WorkOrder.service = this
        return WorkOrder.entities(workOrderEntities)
    }

    override suspend fun addWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): Answer<List<WorkOrderEntity>> {
        WorkOrder.service = this
        return WorkOrder.addEntities(postWorkOrderEntity)
    }

    override suspend fun fetchWorkOrderComments(workOrderIds: List<String>): Answer<Map<String, String>> {
        WorkOrder.service = this
        return WorkOrder.comments(workOrderIds)
    }

    override suspend fun addWorkOrderComments(addWorkOrderComments: AddWorkOrderComments): Answer<String> {
        WorkOrder.service = this
        return WorkOrder.addComments(addWorkOrderComments)
    }

    override suspend fun updateWorkOrderEntity(updateWorkOrderEntity: UpdateWorkOrderEntity): Answer<WorkOrderEntity> {
        WorkOrder.service = this
        return WorkOrder.updateEntity(updateWorkOrderEntity)
    }

    override suspend fun removeWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): Answer<List<String>> {
        WorkOrder.service = this
        return WorkOrder.removeEntities(postWorkOrderEntity)
    }

    override suspend fun fetchWorkOrderInstructions(workOrderIds: List<String>): Answer<Map<String, String>> {
        WorkOrder.service = this
        return WorkOrder.instructions(workOrderIds)
    }

    /**
     * Delegates to the two-argument overload with an empty category; the category is passed on
     * unchanged either way.
     */
    override suspend fun fetchWoTemplateNamesByEntityTypes(entityTypes: List<String>): Answer<List<WOTemplateName>> {
        return fetchWoTemplateNamesByEntityTypes(entityTypes, "")
    }

    override suspend fun fetchWoTemplateNamesByEntityTypes(entityTypes: List<String>, category: String): Answer<List<WOTemplateName>> {
        WorkOrderTemplate.service = this
        return WorkOrderTemplate.templateNamesByEntityTypes(entityTypes, category)
    }

    override suspend fun fetchWoTemplateByProblemSids(problemSids: List<Int>): Answer<List<ProblemWOTemplateBase>> {
        WorkOrderTemplate.service = this
        return WorkOrderTemplate.byProblemSids(problemSids)
    }

    /**
     * Takes a ByIds request object rather than a bare id list, unlike
     * fetchWoTemplateByProblemSids.
     */
    override suspend fun fetchWoTemplateByIds(templateByIds: ByIds): Answer<List<WOTemplateBase>> {
        WorkOrderTemplate.service = this
        return WorkOrderTemplate.byWoTemplateIds(templateByIds)
    }

    override suspend fun fetchServiceRequestPriorities(): Answer<List<CodeDesc>> {
        ServiceRequest.service = this
        return ServiceRequest.priorities()
    }

    override suspend fun fetchServiceRequestStatuses(): Answer<List<CodeDesc>> {
        ServiceRequest.service = this
        return ServiceRequest.statuses()
    }

    override suspend fun fetchServiceRequestCustomFieldCategories(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>> {
        ServiceRequest.service = this
        return ServiceRequest.customFieldCategory(includeInactive)
    }

    /**
     * The result here is keyed by Int, whereas fetchWorkOrderCustomFields keys its result by
     * String.
     */
    override suspend fun fetchServiceRequestCustomFields(requestIds: List<Int>): Answer<Map<Int, List<ReqCustField>>> {
        ServiceRequest.service = this
        return ServiceRequest.customFields(requestIds)
    }

    override suspend fun fetchServiceRequestIds(
        employeeSid: Int,
        statusList: List<String>
    ): Answer<List<Int>> {
        ServiceRequest.service = this
        return ServiceRequest.search(employeeSid, statusList)
    }

    override suspend fun fetchServiceRequestByIds(requestIds: List<Int>): Answer<List<RequestBase>> {
        ServiceRequest.service = this
        return ServiceRequest.byIds(requestIds)
    }

    override suspend fun fetchServiceRequestCommentsByIds(requestIds: List<Int>): Answer<Map<Int, String>> {
        ServiceRequest.service = this
        return ServiceRequest.commentsByIds(requestIds)
    }

    override suspend fun addServiceRequestComments(addServiceRequestComments: AddServiceRequestComments): Answer<String> {
        ServiceRequest.service = this
        return ServiceRequest.addComments(addServiceRequestComments)
    }

    override suspend fun updateServiceRequest(serviceRequest: UpdateServiceRequest): Answer<String> {
        ServiceRequest.service = this
        return ServiceRequest.update(serviceRequest)
    }

    override suspend fun fetchServiceRequestTemplates(
        canCreate: Boolean,
        includeInactive: Boolean
    ): Answer<List<ProblemLeafBase>> {
        ServiceRequestTemplate.service = this
        return ServiceRequestTemplate.templates(canCreate, includeInactive)
    }

    /**
     * Template questions and answers, like templates by id below, are looked up by problem sids.
     */
    override suspend fun fetchServiceRequestTemplateQA(problemSids: List<Int>): Answer<List<ProblemQA>> {
        ServiceRequestTemplate.service = this
        return ServiceRequestTemplate.qa(problemSids)
    }

    override suspend fun fetchServiceRequestTemplateByIds(problemSids: List<Int>): Answer<List<ProblemLeafBase>> {
        ServiceRequestTemplate.service = this
        return ServiceRequestTemplate.byIds(problemSids)
    }

    override suspend fun addRequestLaborCosts(addRequestLaborCost: AddRequestLaborCost): Answer<List<RequestLaborCost>> {
        LaborCostService.service = this
        return LaborCostService.addRequestCosts(addRequestLaborCost)
    }

    override suspend fun fetchRequestLaborCosts(requestIds: List<Int>): Answer<List<RequestLaborCost>> {
        LaborCostService.service = this
        return LaborCostService.requestCostsByRequest(requestIds)
    }

    override suspend fun deleteRequestLaborCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>> {
        LaborCostService.service = this
        return LaborCostService.deleteRequestCosts(laborCostIds)
    }

    override suspend fun fetchCustomFields(categoryCustomFieldIds: List<Int>): Answer<List<CategoryCustField>> {
        CategoryCustomField.service = this
        return CategoryCustomField.byCustomFieldCategoryIds(categoryCustomFieldIds)
    }

    override suspend fun fetchEmployeeRelatesByTableName(byTableName: ByTableName): Answer<List<RelEmpToField>> {
        Relates.service = this
        return Relates.byTableName(byTableName)
    }

    override suspend fun fetchMapServiceConfigurationForUser(): Answer<List<SimpleGisServiceInfo>> {
        MapServices.service = this
        return MapServices.forUser()
    }

    override suspend fun fetchMapServiceConfiguration(mapServiceConfiguration: MapServiceConfiguration): Answer<List<SimpleGisServiceInfo>> {
        MapServices.service = this
        return MapServices.configuration(mapServiceConfiguration)
    }

    override suspend fun fetchMapServiceMobileMapCachesByIds(mobileMapCacheIds: List<Int>): Answer<List<MobileMapCache>> {
        MapServices.service = this
        return MapServices.mobileMapCachesByIds(mobileMapCacheIds)
    }

    override suspend fun fetchMapServiceAllLayers(allLayers: AllLayers): Answer<List<GISLayer>> {
        MapServices.service = this
        return MapServices.allLayers(allLayers)
    }

    override suspend fun fetchProjectsOverView(domainIds: List<Int>): Answer<List<ProjectNameDescription>> {
        Projects.service = this
        return Projects.projectsQuickView(domainIds)
    }

    override suspend fun fetchUniversalCustomFieldsByType(
        domainIds: List<Int>,
        tableTypes: List<Int>
    ): Answer<List<CWFieldBase>> {
        UniversalCustomField.service = this
        return UniversalCustomField.byType(domainIds, tableTypes)
    }

    /**
     * Task reads take work order ids as Strings, while templates and codes below take Int task
     * sids.
     */
    override suspend fun fetchWorkOrderTasks(workOrderIds: List<String>): Answer<List<WOTask>> {
        Tasks.service = this
        return Tasks.byWorkOrder(workOrderIds)
    }

    override suspend fun fetchWorkOrderTasksTemplates(taskSids: List<Int>): Answer<List<WorkOrderTaskTemplate>> {
        Tasks.service = this
        return Tasks.templates(taskSids)
    }

    override suspend fun fetchWorkOrderTaskCodes(taskSids: List<Int>): Answer<List<WorkOrderTaskCodes>> {
        Tasks.service = this
        return Tasks.codes(taskSids)
    }

    override suspend fun updateWorkOrderTasks(postWorkorderTask: PostWorkorderTask): Answer<String> {
        Tasks.service = this
        return Tasks.update(postWorkorderTask)
    }

    /**
     * Cost codes are filtered by employee sids, while job codes take no argument; both come from
     * LaborCostService.
     */
    override suspend fun fetchLaborCostCostCodes(employeeSids: List<Int>): Answer<List<CostCode>> {
        LaborCostService.service = this
        return LaborCostService.laborCostCostCodes(employeeSids)
    }

    override suspend fun fetchLaborCostJobCodes(): Answer<List<JobCode>> {
        LaborCostService.service = this
        return LaborCostService.laborCostJobCodes()
    }

    /**
     * Case lookups use Long ids throughout. Attachments and inspection requests take one case
     * object id, task search takes a user id and a task type, and the others take id lists.
     */
    override suspend fun fetchCaseAttachments(caObjectId: Long): Answer<List<ViewDataUploadFilesResult>> {
        CaseService.service = this
        return CaseService.caseAttachments(caObjectId)
    }

    override suspend fun fetchCaseCorrectionItems(caTaskIds: List<Long>): Answer<List<CaCorrectionsItemBase>> {
        CaseService.service = this
        return CaseService.caseCorrectionItems(caTaskIds)
    }

    override suspend fun fetchCaseCorrectionStatusItems(caCorrectionsIds: List<Long>): Answer<List<CaCorrStatusItemBase>> {
        CaseService.service = this
        return CaseService.caseCorrectionStatusItems(caCorrectionsIds)
    }

    override suspend fun fetchCaseInspectionRequests(caObjectId: Long): Answer<List<CaInspectionRequestItemBase>> {
        CaseService.service = this
        return CaseService.caseInspectionRequests(caObjectId)
    }

    override suspend fun fetchCaseObjectItems(caObjectIds: List<Long>): Answer<List<CaObjectItemBase>> {
        CaseService.service = this
        return CaseService.caseObjectItems(caObjectIds)
    }

    override suspend fun fetchCaseTaskItems(caTaskIds: List<Long>): Answer<List<CaTaskItemBase>> {
        CaseService.service = this
        return CaseService.caseTaskItems(caTaskIds)
    }

    override suspend fun fetchCaseTaskComments(caTaskIds: List<Long>): Answer<List<CaTaskCommentsItemBase>> {
        CaseService.service = this
        return CaseService.caseTaskComments(caTaskIds)
    }

    override suspend fun fetchCaseTaskIds(userId: Long, taskType: String): Answer<List<Long>> {
        CaseService.service = this
        return CaseService.caseTaskSearch(userId, taskType)
    }

    override suspend fun fetchCaseTaskResults(caTaskIds: List<Long>): Answer<List<CaTaskResultsItem>> {
        CaseService.service = this
        return CaseService.caseTaskResults(caTaskIds)
    }

    override suspend fun fetchCaseViolations(caViolationIds: List<Long>): Answer<List<CaViolationsItem>> {
        CaseService.service = this
        return CaseService.caseViolations(caViolationIds)
    }

    /**
     * Both preference calls take a domain id and an employee id and return a single object, not a
     * list.
     */
    override suspend fun fetchMobilePreferences(
        domainId: Int,
        employeeId: Int
    ): Answer<MobilePreferences> {
        PreferencesService.service = this
        return PreferencesService.mobilePreferences(domainId, employeeId)
    }

    override suspend fun fetchUserPreferences(domainId: Int, employeeId: Int): Answer<UserPreferences> {
        PreferencesService.service = this
        return PreferencesService.userPreferences(domainId, employeeId)
    }

    /**
     * Security lookups use the same id types as the records: Int for inspections and requests,
     * String for work orders.
     */
    override suspend fun fetchInspectionSecurities(inspectionIds: List<Int>): Answer<List<InspectionSecurity>> {
        SecurityServices.service = this
        return SecurityServices.inspectionSecurities(inspectionIds)
    }

    override suspend fun fetchWorkOrderSecurities(workOrderIds: List<String>): Answer<List<WorkOrderSecurity>> {
        SecurityServices.service = this
        return SecurityServices.workOrderSecurities(workOrderIds)
    }

    override suspend fun fetchServiceRequestSecurities(requestIds: List<Int>): Answer<List<ServiceRequestSecurity>> {
        SecurityServices.service = this
        return SecurityServices.serviceRequestSecurities(requestIds)
    }

    /**
     * Search results are generic rows, each a Map<String, JsonElement> left undecoded, as no fixed
     * model is applied here.
     */
    override suspend fun searchExecute(execute: Execute): Answer<List<Map<String, JsonElement>>> {
        SearchRequest.service = this
        return SearchRequest.executeSearch(execute)
    }

    override suspend fun fetchStoreRooms(canIssue: Boolean): Answer<List<CodeDesc>> {
        StoreRoom.service = this
        return StoreRoom.storerooms(canIssue)
    }

    /**
     * Builds a form-encoded POST with optional "data" and "token" fields. Its tag builds the same
     * request again with another token, so a status 3 reply can be resent. For example, data "{}"
     * with a null token sends only data={}.
     */
    fun makePostRequest(endpoint: String, data: String = "", token: String? = ""): Request {
        // FormBody sends the fields as application/x-www-form-urlencoded, with data holding the
        // JSON text of the request.
        val builder = FormBody.Builder()

        // A blank data string, empty or only whitespace, is left out entirely rather than sent as
        // an empty field.
        if (data.isNotBlank()) {
            builder.add("data", data)
        }
        // A null, empty or blank token adds no field. Once isNullOrBlank is false the token can't
        // be null, so the !! never throws.
        if (token.isNullOrBlank().not()) {
            builder.add("token", token!!)
        }
        // Both retry functions cast tag() back to (String?) -> Request and call it, so every
        // request they might resend must carry this tag. The URL is baseUrl with the endpoint
        // appended as it stands.
        return Request.Builder()
            .method("POST", builder.build())
            .url(baseUrl + endpoint)
            .addHeader("Accept", "application/json")
            .tag({ newToken: String? -> makePostRequest(endpoint, data, newToken) })
            .build()
    }

    /**
     * Builds a multipart form POST carrying the file under "file", named by its file name and
     * typed by fileFormat. Unlike makePostRequest, "data" is always added, even when empty. As
     * there, its tag builds it again, file and all, with another token.
     */
    fun makeMultipartPostRequest(
        endpoint: String,
        file: File,
        fileFormat: String,
        data: String = "",
        token: String? = ""
    ): Request {

        // RequestBody.create with a File reads the file from disk when the body is written, not
        // now. The file must therefore still exist when the request is sent, and again on any
        // resend. MediaType.parse gives null for a malformed fileFormat, and the part then carries
        // no Content-Type.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
            "file",
            file.name,
            RequestBody.create(MediaType.parse(fileFormat), file)
        ).addFormDataPart("data", data)
        // As in makePostRequest, a null or blank token adds no part.
        if (token.isNullOrBlank().not()) {
            builder.addFormDataPart("token", token!!)
        }
        // Accepts any reply type, where makePostRequest asks for JSON.
        return Request.Builder()
            .method("POST", builder.build())
            .url(baseUrl + endpoint)
            .addHeader("Accept", "*/*")
            .tag({ newToken: String? -> makeMultipartPostRequest(endpoint, file, fileFormat, data, newToken) })
            .build()
    }

    /**
     * Sends request and decodes the reply with serializer into a CityworksResponse subtype. The
     * outcome depends on Status: 0 gives success with the whole decoded reply, and 3 hands over to
     * the token retry. Status 2 gives success only for InspectionListResponse and
     * InspectionAnswerResponse, and failure code 2 for any other type. -1 gives failure -1, and 1
     * or any other value gives failure 1. Undecodable, missing or empty bodies and network
     * failures also end as failure code 1, each with its own message.
     */
    suspend fun <T> fetchResponse(
        request: Request,
        serializer: DeserializationStrategy<T>
    ): Answer<T> {
        // Each path below resumes the continuation exactly once; a second resume would throw
        // IllegalStateException. suspendCoroutine does not react to cancellation, so the caller
        // stays suspended until a callback fires.
        return suspendCoroutine { continuation ->
            val call = client.newCall(request)
            // enqueue runs the request on OkHttp's dispatcher threads, and the callbacks run there
            // too. That is why the token retry has to launch its own coroutine instead of
            // suspending here.
            call.enqueue(object : Callback {
                // Called for every HTTP reply, error codes included: the HTTP status is not
                // checked, only the JSON Status field. A 500 reply with a JSON body is handled by
                // its Status, while one with an HTML body ends in serializationError.
                override fun onResponse(call: Call?, response: Response?) {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // read only once here. A body cut off by a dropped connection counts as no
                    // body.
                    val response = try { response?.body()?.string() } catch (e: IOException) { null }
                    // A missing, empty or cut-off body never reaches the decoder. It resolves as
                    // ERROR with nullValueError.
                    if (response.isNullOrEmpty().not()) {
                        try {
                            // A body that isn't valid JSON for this serializer, such as an HTML
                            // error page, throws SerializationException and is caught below.
                            val responseData = json.decodeFromString(serializer, response!!)
                            // Requires T to be a CityworksResponse subtype, since status and
                            // message are read through this cast; the catch below covers decoding
                            // errors only.
                            val responseStatusCode = (responseData as CityworksResponse).status
                            val responseMessage = responseData.message
                            // Success wraps the whole decoded reply, so callers read its payload
                            // from the reply object held in Answer.value.
                            if (responseStatusCode == StatusCode.OK.value) {
                                continuation.resume(Answer(responseData))
                            } else if (responseStatusCode == StatusCode.INVALID_CREDENTIALS.value) {
                                // The continuation is handed on unresumed; the retry resumes it
                                // later from its own coroutine, and this callback simply returns.
                                retryRequestWhenTokenExpired(request, serializer, continuation, responseData)
                            } else if (responseStatusCode == StatusCode.UNAUTHORIZED.value) {
                                // These two reply types count as success even with status 2, so
                                // the caller sees isSuccess while the decoded reply still holds
                                // status 2. Every other type becomes a failure with code 2.
                                if (responseData is InspectionListResponse) {
                                    continuation.resume(Answer(responseData))
                                } else if (responseData is InspectionAnswerResponse) {
                                    continuation.resume(Answer(responseData))
                                } else {
                                    continuation.resume(
                                        Answer(
                                            StatusCode.UNAUTHORIZED.value, responseMessage.toString()
                                        )
                                    )
                                }
                            } else {
                                // Only 1 and -1 are expected here. 1 and any unknown code, such as
                                // 5, are reported as ERROR (1), while -1 stays CONNECTION_ERROR.
                                val errorCode = if (responseStatusCode == StatusCode.ERROR.value) {
                                    StatusCode.ERROR.value
                                } else if (responseStatusCode == StatusCode.CONNECTION_ERROR.value) {
                                    StatusCode.CONNECTION_ERROR.value
                                } else {
                                    StatusCode.ERROR.value
                                }
                                continuation.resume(Answer(errorCode, responseMessage.toString()))
                            }
                        } catch (e: SerializationException) {
                            // The reply's own message can't be read when decoding fails, so only
                            // serializationError reaches the caller.
                            continuation.resume(
                                Answer(
                                    StatusCode.ERROR.value, serializationError
                                )
                            )
                        }
                    } else {
                        continuation.resume(
                            Answer(
                                StatusCode.ERROR.value, nullValueError
                            )
                        )
                    }
                }

                // Covers connection, timeout and cancellation failures; the exception itself is
                // dropped, so callers can't tell these apart.
                override fun onFailure(call: Call?, e: IOException?) {
                    continuation.resume(Answer(StatusCode.ERROR.value, "NETWORK ERROR"))
                }
            })
        }
    }

    /**
     * Recovery for a status 3 reply seen by fetchResponse. Clearing the stored token first makes
     * getToken obtain a new one. The tag of the sent request then builds it again with that token.
     */
    private fun <T> retryRequestWhenTokenExpired(
        sent: Request,
        serializer: DeserializationStrategy<T>,
        continuation: Continuation<Answer<T>>,
        responseData: T
    ) {
        //get new token and post the request
        CityworksTokenManager.token = null

        // Called from an OkHttp callback thread, which can't suspend, so getToken and the resend
        // run in a new coroutine on the IO dispatcher. That scope is not tied to the caller, so
        // the work goes on even if the waiting coroutine is cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            // With the token just cleared, this yields a token only if a GIS token is stored and
            // re-authentication succeeds; otherwise it returns null and the else branch below
            // runs.
            val token = CityworksTokenManager.getToken(baseUrl)
            if (token.isNullOrEmpty().not()) {
                // The resend repeats the very request that got status 3, whatever was built since.
                val request = (sent.tag() as (String?) -> Request)(token)
                // Resent through updateResponse with retry off, so a second status 3 is not
                // refreshed again, and the reply comes back as JSON text.
                val result = updateResponse(request, false)
                if (result.isSuccess) {
                    // Decodes the resend's JSON text with the caller's serializer, so the caller
                    // gets the same type as from a first-try success.
                    val resentResponseData = json.decodeFromString(serializer, result.value ?: "")
                    continuation.resume(Answer(resentResponseData))
                } else {
                    // A failed resend still resumes with success, carrying the first reply decoded
                    // earlier, whose own status is 3. isSuccess alone therefore doesn't show that
                    // the retry failed.
                    continuation.resume(Answer(responseData))
                }

            } else {
                // No token could be obtained, so nothing is resent.
                continuation.resume(
                    Answer(
                        StatusCode.ERROR.value,
                        "INVALID TOKEN/ TOKEN NULL"
                    )
                )
            }
        }
    }

    // Returns the raw response body when the server reports an OK status. Only with retry does a
    // status 3 reply get a new token and one resend.
    suspend fun updateResponse(request: Request, retry: Boolean = true): Answer<String> {
        // Uses the same threading as fetchResponse: the request is enqueued on OkHttp's threads,
        // each path resumes once, and the HTTP status is ignored.
        return suspendCoroutine { continuation ->
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onResponse(call: Call?, response: Response?) {
                    val response = try { response?.body()?.string() } catch (e: IOException) { null }
                    // Only a body starting with "{" or "[" is parsed. Anything else, including an
                    // empty, missing or cut-off body, resolves as ERROR with nullValueError.
                    if (response.isNullOrEmpty().not() && (response!!.startsWith("{") || response.startsWith(
                            "["
                        ))
                    ) {
                        // Expects a JSON object whose Status is a number; the reply is parsed only
                        // far enough to read Status and Message.
                        val parseJson = json.parseToJsonElement(response)
                        val jsonObject = parseJson as JsonObject
                        // get returns the JSON element, and its text is then parsed: a numeric
                        // Status 3 prints as "3" and becomes 3.
                        val responseStatusCode = jsonObject.get("Status").toString().toInt()
                        // Message keeps its JSON form. A string "Bad id" arrives with its quotes
                        // included, JSON null becomes the text "null", and a missing Message gives
                        // an empty message.
                        val responseMessage = jsonObject.get("Message")?.run {
                            this.toString()
                        } ?: run {
                            ""
                        }
                        if (responseStatusCode == StatusCode.OK.value) {
                            // Success carries the full body text, not a field of it; callers
                            // decode it themselves.
                            continuation.resume(Answer(response))
                        } else if (responseStatusCode == StatusCode.INVALID_CREDENTIALS.value && retry) {
                            // A resend is sent without retry, so a further status 3 reply to it
                            // becomes an error Answer below and the token is refreshed only once.
                            retryRequestWhenTokenExpired(request, continuation)
                        } else {
                            // Unlike fetchResponse, status 2 has no pass-through here and always
                            // becomes an error Answer with code 2. Status -1 stays -1; 1, a status
                            // 3 to a resend, or any unknown code becomes 1.
                            val errorCode = if (responseStatusCode == StatusCode.UNAUTHORIZED.value) {
                                StatusCode.UNAUTHORIZED.value
                            } else if (responseStatusCode == StatusCode.ERROR.value) {
                                StatusCode.ERROR.value
                            } else if (responseStatusCode == StatusCode.CONNECTION_ERROR.value) {
                                StatusCode.CONNECTION_ERROR.value
                            } else {
                                StatusCode.ERROR.value
                            }
                            continuation.resume(Answer(errorCode, responseMessage))
                        }
                    } else {
                        continuation.resume(
                            Answer(
                                StatusCode.ERROR.value, nullValueError
                            )
                        )
                    }
                }

                // As in fetchResponse, any transport failure becomes ERROR with "NETWORK ERROR".
                override fun onFailure(call: Call?, e: IOException?) {
                    continuation.resume(Answer(StatusCode.ERROR.value, "NETWORK ERROR"))
                }
            })
        }
    }

    /**
     * String counterpart of the typed retry. It resends even when getToken returns null or empty;
     * the request is then built again without the token field.
     */
    private fun retryRequestWhenTokenExpired(
        sent: Request,
        continuation: Continuation<Answer<String>>
    ) {
        // Clearing first makes getToken re-authenticate with the stored GIS details instead of
        // returning the token the server just refused.
        CityworksTokenManager.token = null

        // Same detached IO coroutine as the typed retry, for the same reason: the caller is an
        // OkHttp callback.
        CoroutineScope(Dispatchers.IO).launch {
            val token = CityworksTokenManager.getToken(baseUrl)
            val request = (sent.tag() as (String?) -> Request)(token)
            val result = updateResponse(request, false)
            // On failure the caller gets the resend's own error Answer, such as a second status 3.
            continuation.resume(result)
        }
    }

    /**
     * Sends request and returns the raw body bytes, not parsed JSON. The success Answer is typed
     * Any but holds a ByteArray, so callers cast it, and the whole file is held in memory. There
     * is no token retry here, so a request built by makePostRequest is sent only once.
     */
    suspend fun downloadFile(request: Request): Answer<Any> {
        return suspendCoroutine { continuation ->
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onResponse(call: Call?, response: Response?) {
                    val body = response?.body()
                    // Here the HTTP code matters: isSuccessful means 200 to 299. Any other code,
                    // or a null body, resolves as ERROR with nullValueError.
                    if (response != null && response.isSuccessful && body != null) {
                        // A body cut off by a dropped connection counts as no body.
                        continuation.resume(try { Answer(body.bytes()) } catch (e: IOException) {
                            Answer(StatusCode.ERROR.value, nullValueError)
                        })
                    } else {
                        continuation.resume(Answer(StatusCode.ERROR.value, nullValueError))
                    }
                }

                // Transport failures are reported as in the other senders.
                override fun onFailure(call: Call?, e: IOException?) {
                    continuation.resume(Answer(StatusCode.ERROR.value, "NETWORK ERROR"))
                }
            })
        }
    }
}
