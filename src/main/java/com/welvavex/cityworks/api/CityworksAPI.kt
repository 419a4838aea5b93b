/*
 * Declares the CityworksAPI contract, a set of suspend operations that each return their result
 * wrapped in Answer, so every call has to run inside a coroutine. Requests go in as id lists,
 * single ids or request model objects. Results come back as single models, lists, or maps keyed by
 * an id or a String. Several lookups line up by type, so ids returned by one call fit the
 * parameter of another: crew ids lead to employee, equipment and material id maps, and case task
 * ids lead to case task items, comments, results and corrections. Nothing here holds state or
 * enforces a call order.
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
import com.welvavex.cityworks.api.support.InspectionQueryResponse
import com.welvavex.cityworks.api.support.InspectionUserQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestQueryResponse
import com.welvavex.cityworks.api.support.ServiceRequestUserQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderQueryResponse
import com.welvavex.cityworks.api.support.WorkOrderUserQueryResponse

import java.io.File

import kotlinx.serialization.json.JsonElement

/**
 * Any implementation must supply every member. Kotlin lets an override inherit default argument
 * values but not restate them, so the sort, page and page size defaults declared below hold for
 * every implementation and can only be changed in this interface.
 */
interface CityworksAPI {

    /**
     * Login name and password are passed as plain Strings, and the outcome is an Answer<String>.
     * What that String holds is decided by the implementation, not by this contract.
     */
    suspend fun authenticate(loginName: String, password: String): Answer<String>

    /**
     * An alternative to authenticate that takes a GIS token and a token URL in place of a
     * password. It has the same Answer<String> result type, so callers can treat both sign-in
     * paths alike.
     */
    suspend fun authenticateGisToken(
        loginName: String,
        gisToken: String,
        gisTokenUrl: String,
    ): Answer<String>

    /**
     * Checks one LicensedFeature and yields a single Boolean. Use licensedServicesCheck to check
     * several at once.
     */
    suspend fun licensedFeatureCheck(featureId: LicensedFeature): Answer<Boolean>

    /**
     * The result map is keyed by String, not by LicensedService. Callers must match each answer to
     * the service they asked about through a String key, not through the enum-like value they
     * passed in.
     */
    suspend fun licensedServicesCheck(services: List<LicensedService>): Answer<Map<String, Boolean>>

    suspend fun queryTypes(): Answer<List<String>>

    /**
     * includeQuery is passed as is with the ids; queryIds is a plain Int list and may be empty.
     */
    suspend fun savedQueriesByIds(includeQuery: Boolean, queryIds: List<Int>): Answer<List<SavedQuery>>

    /**
     * queryTypes accepts nullable elements, so the Strings returned by queryTypes can be passed in
     * directly, and so can null entries.
     */
    suspend fun savedQueries(createdOnly: Boolean, includeQuery: Boolean, queryTypes: List<String?>): Answer<List<SavedQuery>>

    /**
     * statusList comes after four defaulted parameters and has no default of its own. To keep the
     * defaults, callers must pass it by name. For example,
     * fetchDefaultInspectionQueryResponse(submitId = 7, statusList = list) sorts by InspectionId
     * in ascending order and returns page 1 with up to 1000 rows.
     */
    suspend fun fetchDefaultInspectionQueryResponse(
        submitId: Int,
        sortField: String = "InspectionId",
        sortDescending: Boolean = false,
        page: Int = 1,
        pageSize: Int = 1000,
        statusList: List<String?>
    ): Answer<InspectionQueryResponse>

    /**
     * This has the same shape as the inspection variant, but its default sort field is
     * WorkOrderSid. statusList still needs a named argument whenever any default is kept.
     */
    suspend fun fetchDefaultWorkOrderQueryResponse(
        submitId: Int,
        sortField: String = "WorkOrderSid",
        sortDescending: Boolean = false,
        page: Int = 1,
        pageSize: Int = 1000,
        statusList: List<String?>
    ): Answer<WorkOrderQueryResponse>

    /**
     * This follows the same paging defaults with RequestId as the sort field, and statusList again
     * comes last with no default.
     */
    suspend fun fetchDefaultServiceRequestQueryResponse(
        submitId: Int,
        sortField: String = "RequestId",
        sortDescending: Boolean = false,
        page: Int = 1,
        pageSize: Int = 1000,
        statusList: List<String?>
    ): Answer<ServiceRequestQueryResponse>

    /**
     * The user query variants have no trailing required parameter, so every default can be kept
     * positionally. fetchInspectionUserQueryResponse(42) sorts by InspectionId in ascending order
     * on page 1 with page size 1000.
     */
    suspend fun fetchInspectionUserQueryResponse(
        queryId: Int,
        sortField: String = "InspectionId",
        sortDescending: Boolean = false,
        page: Int = 1,
        pageSize: Int = 1000
    ): Answer<InspectionUserQueryResponse>

    /**
     * The default sort field matches the work order default query, WorkOrderSid, so both kinds of
     * work order listing sort the same way unless told otherwise.
     */
    suspend fun fetchWorkOrderUserQueryResponse(
        queryId: Int,
        sortField: String = "WorkOrderSid",
        sortDescending: Boolean = false,
        page: Int = 1,
        pageSize: Int = 1000
    ): Answer<WorkOrderUserQueryResponse>

    /**
     * This returns a ServiceRequestUserQueryResponse and defaults to sorting by RequestId, as the
     * default service request query does.
     */
    suspend fun fetchServiceRequestUserQueryResponse(
        queryId: Int,
        sortField: String = "RequestId",
        sortDescending: Boolean = false,
        page: Int = 1,
        pageSize: Int = 1000
    ): Answer<ServiceRequestUserQueryResponse>

    /**
     * This and fetchActivityLinksByIds take identical parameter types, List<String> plus
     * ActivityLinkActivityType. The compiler cannot tell sids from ids, so calling the wrong one
     * compiles without complaint.
     */
    suspend fun fetchActivityLinks(
        activitySids: List<String>,
        activityType: ActivityLinkActivityType
    ): Answer<List<ActivityLink>>

    suspend fun fetchActivityLinksByIds(
        activityIds: List<String>,
        activityType: ActivityLinkActivityType
    ): Answer<List<ActivityLink>>

    /**
     * The created link comes back as an ActivityLink, not as an id or a status String.
     */
    suspend fun createActivityLink(activityLink: ActivityLink): Answer<ActivityLink>

    suspend fun fetchDesignerPreferences(): Answer<List<PreferenceDomain>>

    suspend fun fetchEntityGroups(): Answer<List<PWModule>>

    /**
     * entityGroups is a String list. The PWModule values from fetchEntityGroups have to be turned
     * into Strings by the caller before they can be passed here.
     */
    suspend fun fetchEntityTypes(entityGroups: List<String>): Answer<List<PWEntity>>

    suspend fun fetchEntityAliases(): Answer<List<AssetAlias>>

    /**
     * Unlike fetchEntityTypes, which returns one flat list, this groups the PWEntity results into
     * lists under String keys.
     */
    suspend fun fetchPwEntities(codes: List<String>): Answer<Map<String, List<PWEntity>>>

    suspend fun fetchConfiguration(configuration: Configuration): Answer<List<EntityConfiguration>>

    /**
     * The result groups CodeDesc lists under String keys. When several code types are requested at
     * once, callers read each group by its key.
     */
    suspend fun fetchCodes(codeTypes: List<String>): Answer<Map<String, List<CodeDesc>>>

    /**
     * This has the same parameter and return types as fetchInspectionTemplatesByIds. Only the name
     * separates the two, so check which one an implementation backs before swapping them.
     */
    suspend fun fetchInspectionTemplates(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateBase>>

    suspend fun fetchInspectionTemplatesEntityTypes(inspectionTemplateIds: List<Int>): Answer<List<InspTempEntityBase>>

    suspend fun fetchInspectionTemplatesByEntityTypes(entityTypes: List<String>): Answer<List<InspTemplateBase>>

    suspend fun fetchInspectionTemplatesQA(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateQA>>

    suspend fun fetchInspectionTemplatesByIds(inspectionTemplateIds: List<Int>): Answer<List<InspTemplateBase>>

    /**
     * The request is wrapped in a CommentsByIds model, and the comment lists come back under
     * String keys.
     */
    suspend fun fetchCommentsByIds(commentsByIds: CommentsByIds): Answer<Map<String, List<CommentRecord>>>

    /**
     * Adding comments returns one CommentRecord, not a list, even though the fetch side works on
     * many records.
     */
    suspend fun addComments(addComments: AddComments): Answer<CommentRecord>

    suspend fun fetchInspectionStatuses(): Answer<List<CodeDesc>>

    suspend fun fetchInspectionPriorities(): Answer<List<CodeDesc>>

    /**
     * This overload takes an Int employeeSid first and a status list. The other overload puts a
     * template id list first and takes a Long employeeSid. A call such as fetchInspectionIds(5,
     * statuses) resolves here, and fetchInspectionIds(templateIds, 5L) resolves to the other.
     */
    suspend fun fetchInspectionIds(employeeSid: Int, statusList: List<String>): Answer<List<Int>>

    suspend fun fetchInspectionIds(templateIds: List<Int>, employeeSid: Long): Answer<List<Int>>

    suspend fun fetchInspections(inspectionIds: List<Int>): Answer<List<InspectionBase>>

    /**
     * This overload takes a full InspectionBase and yields a String. The CreateInspection overload
     * yields the created InspectionBase instead, so the argument type decides what the caller gets
     * back.
     */
    suspend fun createInspection(inspection: InspectionBase): Answer<String>

    suspend fun createInspection(inspection: CreateInspection): Answer<InspectionBase>

    suspend fun createInspectionFromParent(inspection: CreateInspectionFromInspection): Answer<InspectionBase>

    suspend fun createInspectionFromWorkOrder(inspection: CreateInspectionFromWorkOrder): Answer<InspectionBase>

    suspend fun createInspectionFromServiceRequest(inspection: CreateInspectionFromServiceRequest): Answer<InspectionBase>

    /**
     * Both updateInspection overloads yield Answer<String>. The overload is chosen only by whether
     * an InspectionBase or an UpdateInspection is passed.
     */
    suspend fun updateInspection(inspection: InspectionBase): Answer<String>

    suspend fun updateInspection(inspection: UpdateInspection): Answer<String>

    /**
     * The payload is a raw String with no typed model, so its format is not checked at compile
     * time.
     */
    suspend fun addEntityByPayload(
        payload: String
    ): Answer<String>

    suspend fun fetchInspectionQuestions(inspectionIds: List<Int>): Answer<List<InspQuestion>>

    suspend fun fetchInspectionAnswers(inspectionIds: List<Int>): Answer<List<InspectionAnswer>>

    suspend fun fetchInspectionAttachments(inspectionIds: List<Int>): Answer<List<InspAttachment>>

    /**
     * Inspection attachments are added one File at a time against an Int inspection id. fileFormat
     * is a free String.
     */
    suspend fun addInspectionAttachment(inspectionId: Int, file: File, fileFormat: String): Answer<InspAttachment>

    /**
     * Deleting takes attachment ids, not inspection ids, and the outcome is a String rather than a
     * per-id result.
     */
    suspend fun deleteInspectionAttachment(attachmentIds: List<Int>): Answer<String>

    suspend fun fetchServiceRequestAttachments(requestIds: List<Int>): Answer<List<ServiceRequestAttachment>>

    /**
     * Service requests use Int ids, as inspections do. The method is named in the plural, but it
     * uploads one File and returns one ServiceRequestAttachment.
     */
    suspend fun addServiceRequestAttachments(requestId: Int, file: File, fileFormat: String): Answer<ServiceRequestAttachment>

    suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): Answer<String>

    /**
     * Work orders use different id types by call: fetching attachments takes String work order
     * ids, while adding one takes a Long workOrderSid.
     */
    suspend fun fetchWorkOrderAttachments(workOrderIds: List<String>): Answer<List<WOAttachment>>

    suspend fun addWorkOrderAttachment(workOrderSid: Long, file: File, fileFormat: String): Answer<WOAttachment>

    suspend fun deleteWorkOrderAttachments(attachmentIds: List<Int>): Answer<String>

    /**
     * Case attachments are looked up by one Long case object id, not by a list.
     */
    suspend fun fetchCaseAttachments(caObjectId: Long): Answer<List<ViewDataUploadFilesResult>>

    suspend fun fetchCrewIds(employeeSid: Int, domainId: Int): Answer<List<Int>>

    suspend fun fetchCrewByIds(crewIds: List<Int>): Answer<List<CrewBase>>

    /**
     * Each crew id maps to a list of Int employee ids. Flattening the map values gives a list that
     * fits fetchEmployees. The equipment and material id maps below work the same way with
     * fetchEquipment and fetchMaterial.
     */
    suspend fun fetchEmployeeIds(crewIds: List<Int>): Answer<Map<Int, List<Int>>>

    suspend fun fetchEquipmentIds(crewIds: List<Int>): Answer<Map<Int, List<Int>>>

    suspend fun fetchMaterialIds(crewIds: List<Int>): Answer<Map<Int, List<Int>>>

    suspend fun fetchEmployees(employeeIds: List<Int>): Answer<List<EmployeeBase>>

    suspend fun fetchEquipment(equipmentIds: List<Int>): Answer<List<EquipmentBase>>

    suspend fun fetchMaterial(materialIds: List<Int>): Answer<List<MaterialBase>>

    /**
     * Adding inspection labor costs returns a list of the created cost records.
     */
    suspend fun addInspectionLaborCosts(addInspectionLaborCost: AddInspectionLaborCost): Answer<List<InspectionLaborCost>>

    suspend fun fetchInspectionLaborCosts(inspectionIds: List<Int>): Answer<List<InspectionLaborCost>>

    /**
     * Deleting returns a Map<Int, Boolean>, one entry per cost id, so the caller can check each id
     * separately.
     */
    suspend fun deleteInspectionLaborCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun addInspectionEquipmentCosts(addInspectionEquipmentCost: AddInspectionEquipmentCost): Answer<List<InspectionEquipmentCost>>

    suspend fun fetchInspectionEquipmentCosts(inspectionIds: List<Int>): Answer<List<InspectionEquipmentCost>>

    suspend fun deleteInspectionEquipmentCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>>

    /**
     * The second overload adds a category String to the same entity type filter. Both overloads
     * return WOTemplateName lists.
     */
    suspend fun fetchWoTemplateNamesByEntityTypes(entityTypes: List<String>): Answer<List<WOTemplateName>>

    suspend fun fetchWoTemplateNamesByEntityTypes(entityTypes: List<String>, category: String): Answer<List<WOTemplateName>>

    /**
     * problemSids are Int values, the same type that fetchServiceRequestTemplateQA and
     * fetchServiceRequestTemplateByIds take.
     */
    suspend fun fetchWoTemplateByProblemSids(problemSids: List<Int>): Answer<List<ProblemWOTemplateBase>>

    suspend fun fetchWoTemplateByIds(templateByIds: ByIds): Answer<List<WOTemplateBase>>

    suspend fun fetchWorkOrderStatuses(): Answer<List<CodeDesc>>

    suspend fun fetchWorkOrderPriorities(): Answer<List<CodeDesc>>

    /**
     * Work order ids come back as Strings, while inspection and service request ids are Ints. The
     * String list fits fetchWorkOrderByIds and the other work order lookups that take
     * List<String>.
     */
    suspend fun fetchWorkOrderIds(employeeSid: Int, statusList: List<String>): Answer<List<String>>

    suspend fun fetchWorkOrderByIds(workOrderIds: List<String>): Answer<List<WorkOrderBase>>

    /**
     * Each create variant returns the created WorkOrderBase. updateWorkOrder returns only a
     * String.
     */
    suspend fun createWorkOrder(workOrder: CreateWorkOrder): Answer<WorkOrderBase>

    suspend fun createWorkOrderFromParent(workOrder: CreateWOFromWorkOrder): Answer<WorkOrderBase>

    suspend fun createWorkOrderFromInspection(workOrder: CreateWOFromInspection): Answer<WorkOrderBase>

    suspend fun createWorkOrderFromServiceRequest(workOrder: CreateWOFromServiceRequest): Answer<WorkOrderBase>

    suspend fun updateWorkOrder(workOrder: UpdateWorkOrder): Answer<String>

    suspend fun fetchWorkOrderCustomFieldCategories(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>>

    /**
     * Custom fields are requested by Long work order sids and returned under String keys. The
     * service request version below uses Int ids and Int keys instead.
     */
    suspend fun fetchWorkOrderCustomFields(workOrderSids: List<Long>): Answer<Map<String, List<WOCustField>>>

    suspend fun fetchWorkOrderEntitiesByWorkOrderIds(workOrderEntities: WorkOrderEntities): Answer<List<WorkOrderEntity>>

    /**
     * Adding and removing entities both take a PostWorkOrderEntity. Adding returns WorkOrderEntity
     * records, while removing returns a list of Strings.
     */
    suspend fun addWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): Answer<List<WorkOrderEntity>>

    suspend fun updateWorkOrderEntity(updateWorkOrderEntity: UpdateWorkOrderEntity): Answer<WorkOrderEntity>

    suspend fun removeWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): Answer<List<String>>

    /**
     * Comments and instructions both come back as Map<String, String> keyed by work order id, with
     * one String value per work order rather than a list of records.
     */
    suspend fun fetchWorkOrderComments(workOrderIds: List<String>): Answer<Map<String, String>>

    suspend fun addWorkOrderComments(addWorkOrderComments: AddWorkOrderComments): Answer<String>

    suspend fun fetchWorkOrderInstructions(workOrderIds: List<String>): Answer<Map<String, String>>

    suspend fun fetchServiceRequestCustomFieldCategories(includeInactive: Boolean): Answer<List<CustFieldCategoryBase>>

    suspend fun fetchServiceRequestCustomFields(requestIds: List<Int>): Answer<Map<Int, List<ReqCustField>>>

    suspend fun fetchServiceRequestIds(employeeSid: Int, statusList: List<String>): Answer<List<Int>>

    suspend fun fetchServiceRequestByIds(requestIds: List<Int>): Answer<List<RequestBase>>

    suspend fun fetchServiceRequestPriorities(): Answer<List<CodeDesc>>

    suspend fun fetchServiceRequestStatuses(): Answer<List<CodeDesc>>

    suspend fun updateServiceRequest(serviceRequest: UpdateServiceRequest): Answer<String>

    /**
     * Service request comments use Int keys to match the Int request ids passed in.
     */
    suspend fun fetchServiceRequestCommentsByIds(requestIds: List<Int>): Answer<Map<Int, String>>

    suspend fun addServiceRequestComments(addServiceRequestComments: AddServiceRequestComments): Answer<String>

    /**
     * Two Boolean flags, canCreate and includeInactive, are passed as is. The result is a list of
     * ProblemLeafBase templates.
     */
    suspend fun fetchServiceRequestTemplates(canCreate: Boolean, includeInactive: Boolean): Answer<List<ProblemLeafBase>>

    suspend fun fetchServiceRequestTemplateQA(problemSids: List<Int>): Answer<List<ProblemQA>>

    suspend fun fetchServiceRequestTemplateByIds(problemSids: List<Int>): Answer<List<ProblemLeafBase>>

    /**
     * Tasks are fetched by String work order ids. The task template and task code lookups below
     * take Int task sids instead.
     */
    suspend fun fetchWorkOrderTasks(workOrderIds: List<String>): Answer<List<WOTask>>

    suspend fun fetchWorkOrderTasksTemplates(taskSids: List<Int>): Answer<List<WorkOrderTaskTemplate>>

    suspend fun fetchWorkOrderTaskCodes(taskSids: List<Int>): Answer<List<WorkOrderTaskCodes>>

    /**
     * Task updates go in as one PostWorkorderTask model and return a String.
     */
    suspend fun updateWorkOrderTasks(postWorkorderTask: PostWorkorderTask): Answer<String>

    suspend fun fetchCustomFields(categoryCustomFieldIds: List<Int>): Answer<List<CategoryCustField>>

    suspend fun fetchEmployeeRelatesByTableName(byTableName: ByTableName): Answer<List<RelEmpToField>>

    suspend fun fetchMapServiceConfigurationForUser(): Answer<List<SimpleGisServiceInfo>>

    /**
     * The same SimpleGisServiceInfo result as fetchMapServiceConfigurationForUser, but driven by
     * an explicit MapServiceConfiguration request.
     */
    suspend fun fetchMapServiceConfiguration(mapServiceConfiguration: MapServiceConfiguration): Answer<List<SimpleGisServiceInfo>>

    suspend fun fetchMapServiceMobileMapCachesByIds(mobileMapCacheIds: List<Int>): Answer<List<MobileMapCache>>

    suspend fun fetchMapServiceAllLayers(allLayers: AllLayers): Answer<List<GISLayer>>

    suspend fun addWorkOrderEquipmentCosts(addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost): Answer<List<WorkOrderEquipmentCost>>

    suspend fun deleteWorkOrderEquipmentCosts(equipmentCostIds: List<Int>): Answer<Map<Int, Boolean>>

    /**
     * The name is singular, but the method returns a list of equipment cost records for every work
     * order id given. fetchWorkOrderMaterialCost behaves the same way.
     */
    suspend fun fetchWorkOrderEquipmentCost(workOrderIds: List<String>): Answer<List<WorkOrderEquipmentCost>>

    suspend fun addWorkOrderMaterialCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): Answer<List<WorkOrderMaterialCost>>

    /**
     * As with the other cost deletions, the result reports one Boolean for each material cost id.
     */
    suspend fun deleteWorkOrderMaterialCosts(materialCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun fetchWorkOrderMaterialCost(workOrderIds: List<String>): Answer<List<WorkOrderMaterialCost>>

    suspend fun addWorkOrderLaborCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): Answer<List<WorkOrderLaborCost>>

    suspend fun deleteWorkOrderLaborCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun fetchWorkOrderLaborCosts(workOrderIds: List<String>): Answer<List<WorkOrderLaborCost>>

    /**
     * Service request labor costs follow the add, fetch and delete pattern of the inspection and
     * work order costs, keyed by Int request ids.
     */
    suspend fun addRequestLaborCosts(addRequestLaborCost: AddRequestLaborCost): Answer<List<RequestLaborCost>>

    suspend fun fetchRequestLaborCosts(requestIds: List<Int>): Answer<List<RequestLaborCost>>

    suspend fun deleteRequestLaborCosts(laborCostIds: List<Int>): Answer<Map<Int, Boolean>>

    suspend fun fetchProjectsOverView(domainIds: List<Int>): Answer<List<ProjectNameDescription>>

    /**
     * Filters by two Int lists, domain ids and table types, and returns generic CWFieldBase
     * fields.
     */
    suspend fun fetchUniversalCustomFieldsByType(domainIds: List<Int>, tableTypes: List<Int>): Answer<List<CWFieldBase>>

    /**
     * Cost codes are looked up by employee sids. Job codes take no parameters.
     */
    suspend fun fetchLaborCostCostCodes(employeeSids: List<Int>): Answer<List<CostCode>>

    suspend fun fetchLaborCostJobCodes(): Answer<List<JobCode>>

    /**
     * Both preference lookups take an Int domain id and an Int employee id, and each returns a
     * single object, not a list.
     */
    suspend fun fetchMobilePreferences(domainId: Int, employeeId: Int): Answer<MobilePreferences>

    suspend fun fetchUserPreferences(domainId: Int, employeeId: Int): Answer<UserPreferences>

    suspend fun fetchInspectionSecurities(inspectionIds: List<Int>): Answer<List<InspectionSecurity>>

    /**
     * Security lookups use the id type of their record kind: Int for inspections and service
     * requests, String for work orders.
     */
    suspend fun fetchWorkOrderSecurities(workOrderIds: List<String>): Answer<List<WorkOrderSecurity>>

    suspend fun fetchServiceRequestSecurities(requestIds: List<Int>): Answer<List<ServiceRequestSecurity>>

    /**
     * Search results are untyped rows, each a map from a field name to a kotlinx.serialization
     * JsonElement, so callers must decode every field themselves.
     */
    suspend fun searchExecute(execute: Execute): Answer<List<Map<String, JsonElement>>>

    /**
     * canIssue is the only filter. Store rooms come back as plain CodeDesc pairs.
     */
    suspend fun fetchStoreRooms(canIssue: Boolean): Answer<List<CodeDesc>>

    suspend fun fetchCaseCorrectionItems(caTaskIds: List<Long>): Answer<List<CaCorrectionsItemBase>>

    suspend fun fetchCaseCorrectionStatusItems(caCorrectionsIds: List<Long>): Answer<List<CaCorrStatusItemBase>>

    /**
     * Inspection requests, like attachments, are fetched by one Long case object id, while case
     * object items take a list.
     */
    suspend fun fetchCaseInspectionRequests(caObjectId: Long): Answer<List<CaInspectionRequestItemBase>>

    suspend fun fetchCaseObjectItems(caObjectIds: List<Long>): Answer<List<CaObjectItemBase>>

    suspend fun fetchCaseTaskItems(caTaskIds: List<Long>): Answer<List<CaTaskItemBase>>

    suspend fun fetchCaseTaskComments(caTaskIds: List<Long>): Answer<List<CaTaskCommentsItemBase>>

    /**
     * The Long list returned here fits the parameter of fetchCaseTaskItems, fetchCaseTaskComments,
     * fetchCaseTaskResults and fetchCaseCorrectionItems.
     */
    suspend fun fetchCaseTaskIds(userId: Long, taskType: String): Answer<List<Long>>

    suspend fun fetchCaseTaskResults(caTaskIds: List<Long>): Answer<List<CaTaskResultsItem>>

    /**
     * Case violations are fetched directly by Long violation ids; no other method here returns
     * values of that type.
     */
    suspend fun fetchCaseViolations(caViolationIds: List<Long>): Answer<List<CaViolationsItem>>
}
