/*
 * Pulls work orders from a Cityworks server into the local database. sync collects work order ids
 * from the default status-filtered query (id -1) and from each downloaded saved "Work Order"
 * query, leaving out work orders that have UNSYNCED local edits; syncWorkorderForQueryId does the
 * same for one saved query and then also pulls the inspections, work orders and service requests
 * linked to them, rebuilds relationships and refreshes attachments. Both hand each batch of ids to
 * fetchAndPersistWorkorders, which fetches the work orders with their templates, instructions,
 * comments, costs, custom fields, entities and tasks, then writes domain items, asset children and
 * relationships. The CWWorkOrderQueryResults rows per query id and the isDownloaded flag of
 * CWSavedQueries are the state these steps share with the rest of the app.
 */
package com.welvavex.unity.cityworks.workorders

import android.content.ContentValues

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.WOTask
import com.welvavex.cityworks.api.models.WorkOrderBase
import com.welvavex.cityworks.api.models.WorkOrderTaskCodes
import com.welvavex.cityworks.api.models.WorkOrderTaskTemplate
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.cityworks.api.models.inspection.CommentActivityType
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
import com.welvavex.cityworks.api.models.workorder.WOCustField
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntities
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.cityworks.api.models.workorder.templates.ByIds
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.ActivityIdLinkModel
import com.welvavex.unity.cityworks.common.ActivityIds
import com.welvavex.unity.cityworks.common.ActivityLinks
import com.welvavex.unity.cityworks.common.AllActivitySync
import com.welvavex.unity.cityworks.common.AttachmentsSync
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CommonConfigSync
import com.welvavex.unity.cityworks.inspections.InspectionSync
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestSync
import com.welvavex.unity.cityworks.sql.config.CWCustomField
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase
import com.welvavex.unity.cityworks.sql.work.CWQueryResults
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.config.sql.DomainValueTable
import com.welvavex.unity.db.work.AttachmentDataUtils
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.json.work.AvailableAttachmentJson
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.ui.FilterConfigCache
import com.welvavex.util.android.JsonUtils

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Stateless singleton: every result is either returned or written to the database tables named in
 * each method.
 */
object WorkOrderSync {

    /**
     * Returns the domain items written for the default query and for every saved query that
     * answered. Unsynced ids are read before any query result rows are deleted, so their rows
     * survive and their local edits are never overwritten by a download. Linked activities and
     * attachments are not pulled here.
     */
    suspend fun sync(cityworksAPI: CityworksAPI, userId: Long, employeeSid: Int): List<DomainItem> {
//      For each savedQueries downloaded and default Query find respective workorderIds
        val queryWorkorderMap = mutableMapOf<Int, List<String>>()
//      Keep the list of all workorderDomainItems for final return
        val allWorkorderDomainItems = mutableListOf<DomainItem>()
//      List of workOrderIds with SyncStatus - UNSYNCED
        val unSyncedWorkorderDomainItemIds = getUnsyncedWorkorderDomainItems()
//      Query results are cleared except for the UnSynced workOrders
        CWWorkOrderQueryResults.TABLE.delete("workOrderSid NOT IN (${DbUtils.getWhereTokens(unSyncedWorkorderDomainItemIds.size)})", unSyncedWorkorderDomainItemIds.toTypedArray())

        // The -1 branch of fetchWorkorderIdsForQueryId never returns null, so this default query
        // is never counted as failed.
        val workOrderIdsForDefaultUser = fetchWorkorderIdsForQueryId(cityworksAPI, employeeSid, -1).orEmpty()
        // Stored before the saved queries run, so any work order the default query already fetched
        // is skipped by later queries.
        queryWorkorderMap[-1] = workOrderIdsForDefaultUser
//      Remove the UnSynced work orders from the downloaded workOrders list and fetch/updated for synched workOrders
        val filteredWorkorderIds = workOrderIdsForDefaultUser - unSyncedWorkorderDomainItemIds
        allWorkorderDomainItems.addAll(
            fetchAndPersistWorkorders(
                cityworksAPI,
                filteredWorkorderIds,
                userId,
                employeeSid,
                -1
            )
        )

        val failedQueryIds = mutableListOf<Int>()
        // Only saved queries of type "Work Order" already flagged as downloaded are refreshed.
        val workOrdersQueriedTobeDownloaded = CWSavedQueries.findDownloadedQueriesByType("Work Order")
        workOrdersQueriedTobeDownloaded.forEach { cwSavedQuery ->
            val queryId = cwSavedQuery.id!!
            // A null result means the server call failed; the elvis branch then records the query
            // id, since also returns its non-null receiver on success.
            fetchWorkorderIdsForQueryId(cityworksAPI, employeeSid, queryId)?.also { workOrderIds ->
                val filteredWorkorderIdsForQuery = workOrderIds - unSyncedWorkorderDomainItemIds
                // Ids held by any earlier query in the map are dropped, so a work order shared by
                // several queries is fetched once, under the first one. Example: default returned
                // [5,6] and query 7 returns [6,8]: only 8 is fetched for query 7.
                allWorkorderDomainItems.addAll(
                    fetchAndPersistWorkorders(
                            cityworksAPI,filteredWorkorderIdsForQuery.filter { workOrderId ->
                                !queryWorkorderMap.values.flatten().contains(workOrderId)
                            }, userId, employeeSid, queryId
                    )
                )
                // The full id list is recorded, not the filtered one, so later queries skip these
                // ids as well.
                queryWorkorderMap[queryId] = workOrderIds
            } ?: failedQueryIds.add(queryId)
        }
//      Update the failed queryIds except the default with isDownloaded false.
        failedQueryIds.filter { it != -1 }.forEach { queryId ->
            CWSavedQueries.markNotDownloaded(queryId)
        }

        // Items of work orders skipped as duplicates or unsynced are not in this list.
        return allWorkorderDomainItems
    }

    /**
     * runBlocking makes the caller wait for the whole sync; also returns the same count while
     * clearing the ConfigData cache afterwards.
     */
    fun syncWorkorderForQueryIdAsync(queryId: Int) = runBlocking { syncWorkorderForQueryId(queryId) }.also {
        // Cache clearing in FilterConfigCache is paused only around the ConfigData clear.
        FilterConfigCache.setPauseClearCache(true)
        ConfigData.clearCache()
        FilterConfigCache.setPauseClearCache(false)
    }

    /**
     * Returns the number of work orders this query now covers: items fetched plus ids kept back as
     * unsynced. Example: the query returns [1,2,3], 2 is unsynced and both 1 and 3 are fetched, so
     * the result is 2 + 1 = 3.
     */
    internal suspend fun syncWorkorderForQueryId(queryId: Int): Int {
        // Builds its own API client and reads the current employee and user from State, so it
        // needs a signed-in session.
        val cityworksAPI = CityworksAPIService(BaseUrlHelper.getBaseUrl())
        val employeeSid = State.getInstance().currentCityworksEmployeeSid.toInt()
        val userId = State.getInstance().currentUserId

        // List of all the workOrders with sync status as UNSYNCED
        val unSyncedWorkorderDomainItemIds = getUnsyncedWorkorderDomainItems()
        // A failed request marks the query not downloaded and returns 0 without syncing.
        val workOrderIds = fetchWorkorderIdsForQueryId(cityworksAPI, employeeSid, queryId) ?: run {
            CWSavedQueries.markNotDownloaded(queryId)
            return 0
        }
        // Remove the UnSynced work orders from the downloaded workOrders list and fetch/updated for synched workOrders
        val filteredWorkorderIdsForQuery = workOrderIds - unSyncedWorkorderDomainItemIds
        val allWorkorderDomainItems = fetchAndPersistWorkorders(cityworksAPI, filteredWorkorderIdsForQuery, userId, employeeSid, queryId)

        val allDomainItems = mutableListOf<DomainItem>()
        allDomainItems.addAll(allWorkorderDomainItems)

        //fetch and persist unique Inspection/Workorder details
        val activityIds = ActivityIds(allWorkorderDomainItems.mapNotNull { domainItem -> domainItem.externalDomainItemId }.toMutableList(), mutableListOf(), mutableListOf())
        val activityLinks = ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf())
        // The returned model gives the linked activity ids that still need fetching and the links
        // used for relationships below.
        val activityIdLinkModel = AllActivitySync.fetchActivityLinksRecursively(activityIds, ActivityIdLinkModel(ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()), activityLinks), cityworksAPI, allWorkorderDomainItems)
        val activityLink = activityIdLinkModel.activityLinks
        val inspectionIds = activityIdLinkModel.unavailableActivityIds.inspectionActivityIds.map { inspectionActivityId -> inspectionActivityId.toInt() }
        // A null query id marks these linked records as not belonging to any query result.
        val otherUserRelatedInspectionDomainItems = InspectionSync.fetchAndPersistInspections(cityworksAPI, inspectionIds, userId, employeeSid, null)
        LogUtils.i("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedInspectionDomainItems)
        // With a null query id fetchAndPersistWorkorders skips its per-query row cleanup.
        val otherUserRelatedWorkorderDomainItems = fetchAndPersistWorkorders(
            cityworksAPI,
            activityIdLinkModel.unavailableActivityIds.workorderActivityIds,
            userId,
            employeeSid,
            null
        )
        LogUtils.i("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)
        val serviceRequestIds = activityIdLinkModel.unavailableActivityIds.serviceRequestActivityIds.map { serviceRequestId -> serviceRequestId.toInt() }
        val otherUserRelatedServiceRequestDomainItems = ServiceRequestSync.fetchAndPersistServiceRequests(cityworksAPI, serviceRequestIds, userId, employeeSid, null)
        LogUtils.i("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        //Relationship from unavailable activities to domain items
        val domainItemRelationship = AllActivitySync.createDomainItemRelationships(
            activityLink.inspectionActivityLinks + activityLink.workorderActivityLinks + activityLink.serviceRequestActivityLinks,
            allDomainItems
        )
        //Remove existing relationship from all workorders
        AllActivitySync.removeExistingRelationshipForActivities(allWorkorderDomainItems.plus(otherUserRelatedWorkorderDomainItems).map { workorderDomainItem -> workorderDomainItem.externalDomainItemId })
        //Store the relationship
        DomainItemRelationship.TABLE.bulkInsert(false, domainItemRelationship)
//      workOrder Attachments update
        LogUtils.i("Update Local WorkOrder Attachments")
        // Only the query's own work orders get their attachments refreshed, not the linked ones.
        fetchAndPersistAttachments(cityworksAPI, allWorkorderDomainItems)
        // The flag is set only after every step above has run, so a thrown error leaves the query
        // not downloaded.
        val contentValues = ContentValues().apply {
            put("isDownloaded", 1)
        }
        CWSavedQueries.TABLE.update(false, "id = ?", arrayOf(queryId.toString()), contentValues)
        // Unsynced ids from the query count as covered even though they were not fetched.
        return allWorkorderDomainItems.size + workOrderIds.intersect(unSyncedWorkorderDomainItemIds).size
    }

    /**
     * Returns the work order ids of a query as strings and writes them as CWWorkOrderQueryResults
     * rows under that query id. Null is returned only when a saved query request fails.
     */
    suspend fun fetchWorkorderIdsForQueryId(cityworksAPI: CityworksAPI, employeeSid: Int, queryId: Int): List<String>? =
            if (queryId == -1) {
                // Null when the status domain is not loaded; the status list then becomes empty.
                val workOrderStatuses = ConfigData.domainValues["city_works_workorder_status"]?.values?.map { domainValue -> domainValue.id.toString() }
//              Get the complete status
                val completeStatusJSON = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_cityworks_wo_end_status.name, "")
                var filteredWorkOrderStatuses = workOrderStatuses.orEmpty()
                // The end status is filtered out only when both the preference and the status list
                // exist. Example: statuses ["OPEN","INPROG","DONE"] with end code "DONE" leave
                // ["OPEN","INPROG"].
                if (completeStatusJSON.isNotEmpty() && workOrderStatuses != null) {
                    // Malformed preference JSON makes decodeFromString throw.
                    val completeStatusCodeDesc = Json.decodeFromString(CodeDesc.serializer(), completeStatusJSON)
                    filteredWorkOrderStatuses = workOrderStatuses.filter { it != completeStatusCodeDesc.code }
                }
                LogUtils.i("WorkOrder Ids")
                LogUtils.i("-----")
                //Default WorkOrder Query Result
                val workOrderIdsForDefaultUser = cityworksAPI.fetchDefaultWorkOrderQueryResponse(employeeSid, statusList = filteredWorkOrderStatuses).value?.value?.results?.map { workOrderQueryResult -> workOrderQueryResult.workOrderSid.toString() }.orEmpty()
                LogUtils.i(workOrderIdsForDefaultUser.joinToString(","))
                LogUtils.i("")
                // Each id is parsed with toInt, so a non-numeric id throws here.
                val cwWorkorderQueryResults = workOrderIdsForDefaultUser.map { workOrderId ->
                    CWWorkOrderQueryResults().apply {
                        this.queryId = -1
                        workOrderSid = workOrderId.toInt()
                    }
                }
                CWWorkOrderQueryResults.TABLE.bulkInsert(false, cwWorkorderQueryResults)
                workOrderIdsForDefaultUser
            } else {
                //WorkOrder User Query Result
                val workOrderQueryResult = cityworksAPI.fetchWorkOrderUserQueryResponse(queryId)
                // Failure yields null so callers can mark the saved query not downloaded.
                if (workOrderQueryResult.isFailure) {
                    LogUtils.i("Failed to Download WorkOrderIds for QueryId $queryId")
                    null
                }  else {
                    // The raw response is stored as text in CWQueryResults before the ids are
                    // extracted.
                    CWQueryResults().apply {
                        this.queryId = queryId
                        this.queryType = "Work Order"
                        this.resultJson = workOrderQueryResult.value.toString()
                    }.run {
                        CWQueryResults.TABLE.insert(false, this)
                    }
                    // Throws if any result row lacks a workOrderSid.
                    val workOrderIdsForDefaultUser = workOrderQueryResult.value?.value?.results?.map { workOrderUserQueryResult -> workOrderUserQueryResult.workOrderSid!!.toString() }.orEmpty()
                    val cwWorkOrderQueryResults = workOrderIdsForDefaultUser.map { workOrderId ->
                        CWWorkOrderQueryResults().apply {
                            this.queryId = queryId
                            workOrderSid = workOrderId.toInt()
                        }
                    }
                    CWWorkOrderQueryResults.TABLE.bulkInsert(false, cwWorkOrderQueryResults)
                    workOrderIdsForDefaultUser
                }
            }

    /**
     * Get all the workorder DomainItem ids with sync status as UNSYNCED
     */
    fun getUnsyncedWorkorderDomainItems(): List<String> {
        // Reads every Cityworks work order item and keeps the external ids of those whose
        // SYNC_STATUS is UNSYNCED; items with no external id are dropped.
        return WorkOrdersDomainItemUtil.findCityworksWorkOrders().filter { domainItem ->
            domainItem["SYNC_STATUS"] == "UNSYNCED"
        }.mapNotNull { domainItem -> domainItem.externalDomainItemId}
    }

    /**
     * Fetches the given work orders and everything attached to them, then writes them; the
     * returned items keep the order the converter produces. Work orders whose template the server
     * cannot supply are dropped before any detail is fetched. The steps run in a fixed order:
     * templates, instructions, comments, custom field categories, costs, custom field values,
     * entities and tasks, then work orders, then their asset children. Each API answer falls back
     * to empty when its value is null.
     */
    suspend fun fetchAndPersistWorkorders(
        cityworksAPI: CityworksAPI,
        workOrderIds: List<String>,
        userId: Long,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem> {
        //Fetch Workorders
        val workOrders = cityworksAPI.fetchWorkOrderByIds(workOrderIds).value.orEmpty().also {
            it.forEach { workOrderBase -> LogUtils.i("${workOrderBase.workOrderId}, ${workOrderBase.description}, ${workOrderBase.woTemplateId}, ${workOrderBase.status}")}
            LogUtils.i("")
        }.also {
            // With a query id, requested ids missing from the server payload are removed from that
            // query's result rows. Example: requested [1,2,3], payload sids [1,3]: the row for 2
            // under this query is deleted. Ids are parsed with toLong, so a non-numeric id throws.
            if (queryId != null) {
                //Delete workOrderSids from the TABLE which aren't part of new query execution
                val workOrderSidsFromEvoSoftware = workOrderIds.map { workOrderId -> workOrderId.toLong() }
                val workOrderSidsFromPayload= it.map { workOrderBase -> workOrderBase.workOrderSid }
                val workOrderSidsNotFromPayload = (workOrderSidsFromEvoSoftware - workOrderSidsFromPayload.toSet()).map { workOrderSid -> workOrderSid.toString() }
                CWWorkOrderQueryResults.TABLE.delete("queryId = $queryId AND workOrderSid IN (${DbUtils.getWhereTokens(workOrderSidsNotFromPayload.size)})", workOrderSidsNotFromPayload.toTypedArray())
            }
        }
        // Fetch/update WorkOrderTemplates basing on templateIds of workorders
        LogUtils.i("WorkOrder Templated Ids")
        LogUtils.i("-----")
        // Distinct template ids, so each template is requested at most once.
        val workOrderTemplateIds = workOrders.mapNotNull { workOrderBase -> workOrderBase.woTemplateId }.toSet().toList()
        workOrderTemplateIds.forEach { LogUtils.i(it) }
        LogUtils.i("-----")
        val downloadedTemplateIds = CWWOTemplateBase.findAllTemplates().map { woTemplateBase -> woTemplateBase.woTemplateId.toString() }
        // Only templates not already stored locally are downloaded.
        val templatesIdsToDownload = workOrderTemplateIds.minus(downloadedTemplateIds)
        // Mutable copy so work orders whose template is missing can be dropped while the original
        // list stays intact for the row cleanup below.
        val filteredWorkOrders = workOrders.toMutableList()
        var filteredWorkOrderIds = filteredWorkOrders.mapNotNull { workOrder -> workOrder.workOrderId }
        if (templatesIdsToDownload.isNotEmpty()) {
            LogUtils.i("New WorkOrder Templates Downloading")
            LogUtils.i("-----")
            val workOrderTemplatesResponse = cityworksAPI.fetchWoTemplateByIds(ByIds(templateIds = templatesIdsToDownload))
            val woTemplates = workOrderTemplatesResponse.value.orEmpty()
            // A short reply marks the missing templates. Example: requested [A,B] and only A
            // returned: work orders on template B are dropped and no detail for them is fetched.
            if (woTemplates.size != templatesIdsToDownload.size) {
                val woTemplatesToBeRemoved = templatesIdsToDownload - woTemplates.map {wo -> wo.woTemplateId}
                LogUtils.w("WorkOrder Templates are not found for templateIds - $woTemplatesToBeRemoved")
                filteredWorkOrders.removeIf { woTemplatesToBeRemoved.contains(it.woTemplateId) }
                filteredWorkOrderIds = filteredWorkOrders.mapNotNull { workOrder -> workOrder.workOrderId }
                // These rows are deleted by workOrderSid alone, so they go from every query, not
                // only this one.
                CWWorkOrderQueryResults.TABLE.delete(false, CWWorkOrderQueryResults.TABLE.getColumn("workOrderSid"), workOrders.filter { workOrder -> woTemplatesToBeRemoved.contains(workOrder.woTemplateId) }.map {workOrder -> workOrder.workOrderSid })
            }
            woTemplates.forEach { LogUtils.i("${it.woTemplateId}, ${it.description}") }
            // Templates are stored before the work orders that use them.
            WorkOrderTemplatesSync.persistWorkOrderTemplates(woTemplates, userId)
            LogUtils.i("")
        }
        // Fetch/update workOrder instructions
        LogUtils.i("Workorder Instructions")
        LogUtils.i("-----")
        // The answer maps work order id to instruction text.
        val instructionsResponse = cityworksAPI.fetchWorkOrderInstructions(filteredWorkOrderIds)
        val instructions = instructionsResponse.value.orEmpty()
        instructions.forEach { LogUtils.i("Id- ${it.key}, Instruction - ${it.value}") }
        LogUtils.i("")
        // Fetch/update workOrder comments
        LogUtils.i("Workorder Comments")
        LogUtils.i("-----")
        val commentsByIds = CommentsByIds(filteredWorkOrderIds, CommentActivityType.WorkOrder)
        val commentsResponse = cityworksAPI.fetchCommentsByIds(commentsByIds)
        val comments = mutableMapOf<String, String>()
        // Records are joined into one text per work order, each as "By author : date" then the
        // comment. Example: two non-empty records give "By A : d1\nc1\n\nBy B : d2\nc2\n". A work
        // order whose records all have empty comments still gets an empty string.
        commentsResponse.value?.forEach { (workOrderId, listOfCommentRecords) ->
            if( listOfCommentRecords.isNotEmpty() ) {
                var commentString = ""
                listOfCommentRecords.forEachIndexed { index, commentRecord ->
                    val subComment = commentRecord.comments.orEmpty()
                    if (subComment.isNotEmpty()){
                        // The separating newline is keyed to the record's index, not to whether
                        // text was already added, so an empty first record leaves the string
                        // starting with a newline.
                        commentString += if (index == 0) ""
                        else {
                            "\n"
                        }
                        commentString += "By ${commentRecord.authorName} : ${JsonUtils.convertFromCityworksGenericCommentsDateFormat(commentRecord.dateCreated)}\n$subComment\n"
                    }
                }
                comments[workOrderId] = commentString
            }
        }
        comments.forEach { LogUtils.i("Id- ${it.key}, Comment - ${it.value}") }
        LogUtils.i("")
        // Fetch/update Custom field Categories
        LogUtils.i("WorkOrder Custom Field Categories")
        LogUtils.i("-----")
        // Category id 0 is excluded and duplicates are removed before comparing with stored
        // categories.
        val newCustomFieldCategoryIDs = filteredWorkOrders.mapNotNull { wo -> wo.woCustFieldCatId?.toLong() }.filter { it != 0L }.toSet().toList()
        val downloadedCustomFieldCategoryIDs = CWCustomField.findAllCategoryIds()
        val categoryIDsToDownload = newCustomFieldCategoryIDs.minus(downloadedCustomFieldCategoryIDs)
        // Custom fields and their code types are downloaded only for categories not stored yet.
        if (categoryIDsToDownload.isNotEmpty()) {
            val customFields = CustomFieldConfig.fetchCustomFields(cityworksAPI, categoryIDsToDownload.map { it.toInt() }, false)
            if (customFields.isNotEmpty()){
                CommonConfigSync.fetchAndPersistCustomFieldsCodeTypes( cityworksAPI, customFields, listOf())
            }
        }
        // Fetch/update workOrder Cost Fields
        LogUtils.i("Workorder Labor Costs")
        LogUtils.i("-----")
        val laborCostsResponse = cityworksAPI.fetchWorkOrderLaborCosts(filteredWorkOrderIds)
        val laborCosts = laborCostsResponse.value.orEmpty()
        val laborCostMap = mutableMapOf<String, MutableList<WorkOrderLaborCost>>()
        laborCosts.forEach {
            LogUtils.i("${it.workOrderId}, ${it.laborName}")
            // Costs are grouped by work order id; a cost without an id falls into the "0" bucket.
            laborCostMap.getOrPut(it.workOrderId ?: "0"){ mutableListOf()}.add(it)
        }
        LogUtils.i("")
        LogUtils.i("Workorder Equipment Costs")
        LogUtils.i("-----")
        val equipmentCostsResponse = cityworksAPI.fetchWorkOrderEquipmentCost(filteredWorkOrderIds)
        val equipmentCosts = equipmentCostsResponse.value.orEmpty()
        val equipmentCostMap = mutableMapOf<String, MutableList<WorkOrderEquipmentCost>>()
        equipmentCosts.forEach {
            LogUtils.i("${it.workOrderId}, ${it.equipmentCostId}")
            equipmentCostMap.getOrPut(it.workOrderId ?: "0"){ mutableListOf()}.add(it)
        }
        LogUtils.i("")
        LogUtils.i("Workorder Material Costs")
        LogUtils.i("-----")
        val materialCostResponse = cityworksAPI.fetchWorkOrderMaterialCost(filteredWorkOrderIds)
        val materialCosts = materialCostResponse.value.orEmpty()
        val materialCostMap = mutableMapOf<String, MutableList<WorkOrderMaterialCost>>()
        materialCosts.forEach { LogUtils.i("${it.workOrderId}, ${it.materialCostId}")
            materialCostMap.getOrPut(it.workOrderId ?: "0"){ mutableListOf()}.add(it)
        }
        LogUtils.i("")
        // Fetch/update workOrder custom fields/values
        LogUtils.i("WorkOrder Custom Fields")
        LogUtils.i("-----")
        // toLongOrNull silently drops ids that are not numbers from the custom field and entity
        // requests.
        val workOrderSids = filteredWorkOrderIds.mapNotNull { workOrderId -> workOrderId.toLongOrNull() }
        val customFieldsResponse = cityworksAPI.fetchWorkOrderCustomFields(workOrderSids)
        val customFields = customFieldsResponse.value.orEmpty()
        LogUtils.i("-----")
        LogUtils.i("WorkOrder Entities")
        LogUtils.i("-----")
        val entitiesResponse = cityworksAPI.fetchWorkOrderEntitiesByWorkOrderIds(WorkOrderEntities(false, workOrderSids = workOrderSids))
        val entities = entitiesResponse.value.orEmpty()
        LogUtils.i("-----")
        LogUtils.i("WorkOrder Tasks")
        LogUtils.i("-----")
        val workorderTasksResponse = cityworksAPI.fetchWorkOrderTasks(filteredWorkOrderIds)
        val workorderTasks = workorderTasksResponse.value.orEmpty()
        // Task sids of null are left out of the template and code requests.
        val workorderTasksSids = workorderTasks.mapNotNull { it.taskSid }
        // Keys may be null and a repeated taskSid keeps its last code.
        val workorderTaskSidTaskCodeMap = workorderTasks.associate { it.taskSid to it.taskCode }
        LogUtils.i("WorkOrder Tasks Templates")
        LogUtils.i("-----")
        val workorderTasksTemplatesResponse = cityworksAPI.fetchWorkOrderTasksTemplates(workorderTasksSids)
        val workorderTasksTemplates = workorderTasksTemplatesResponse.value.orEmpty()
        LogUtils.i("WorkOrder Tasks Codes")
        LogUtils.i("-----")
        val workorderTasksCodesResponse = cityworksAPI.fetchWorkOrderTaskCodes(workorderTasksSids)
        // Task response domain values and default indexes are written before the work orders that
        // reference them.
        persistResponseCodeLabelAndValue(workorderTasksCodesResponse, workorderTasksTemplates, workorderTaskSidTaskCodeMap)
        val workorderTaskMap = mutableMapOf<String, MutableList<WOTask>>()
        workorderTasks.forEach { LogUtils.i("${it.workOrderId}, ${it.woTaskId}")
            // Tasks are grouped by work order id, with "0" for tasks lacking one.
            workorderTaskMap.getOrPut(it.workOrderId ?: "0"){ mutableListOf()}.add(it)
        }
        LogUtils.i("-----")
        LogUtils.i("Persist Cityworks Workorders")
        // Only the template-filtered work orders are written.
        val workOrdersDomainItems = persistWorkOrders(
            userId, filteredWorkOrders, instructions, comments, laborCostMap, equipmentCostMap, materialCostMap, workorderTaskMap, customFields, queryId
        )
//      Associate entities with workOrders
        LogUtils.i("Persist Citywork WorkOrder Entities")
        // Runs after the parents are written so each asset can be related to a stored parent id.
        persistWorkOrderChildItems(workOrdersDomainItems, entities, userId, queryId)
        return workOrdersDomainItems
    }

    /**
     * Turns work order entities into asset domain items under their work orders. Nothing is
     * written unless the classification form has an "assetToInspect" attribute; without it both
     * bulk inserts get empty lists.
     */
    private fun persistWorkOrderChildItems(
        parentDomainItems: List<DomainItem>,
        workOrderEntities: List<WorkOrderEntity>,
        userId: Long,
        queryId: Int?
    ) {
        val newChildDomainItems = mutableListOf<DomainItem>()
        val newDomainItemRelationships = mutableListOf<DomainItemRelationship>()
        val attributeDefinitions = ConfigData.getAttributeDefinitions(WorkOrderConfigurations.workorderClassificationFormDefinitionId)
        val childDomainItems = mutableListOf<DomainItem>()
        val assetAttributeDefinition = attributeDefinitions?.firstOrNull { it.columnName == "assetToInspect"}
        assetAttributeDefinition?.also {
            val domainItems = WorkOrdersDomainItemUtil.convertWorkOrderEntitiesToAssociatedAssets(
                userId, parentDomainItems, workOrderEntities, it, queryId
            )
            childDomainItems.addAll(domainItems)
        }

        // Every asset gets a fresh lastSyncedTime before the update attempt, so updated and
        // inserted assets alike carry it.
        childDomainItems.forEach { domainItem ->
            //Mark the assets as synced now
            domainItem.set("lastSyncedTime", System.currentTimeMillis())
        }
        //Only the assets which couldn't be updated are inserted and related
        childDomainItems.filter { !WorkData.updateWorkOrder(it) }.apply {
            // updateWorkOrder returning false means no stored row was updated; only those assets
            // get a new relationship. The parent is found by matching externalId, and the !!
            // throws if none matches.
            newDomainItemRelationships.addAll(map { domainItem ->
                val parentDomainItemId = parentDomainItems.firstOrNull { it.externalId == domainItem.externalId }?.id
                DomainItemRelationship().apply {
                    parentAttributeDefinition = assetAttributeDefinition?.id
                    parentDomainItem = parentDomainItemId!!
                    childDomainItem = domainItem.id
                    status = BaseDomainItem.Status.COMPLETE
                }
            })
            newChildDomainItems.addAll(this)
        }
        // Store the children
        WorkOrderTable.TABLE.bulkInsert(false, newChildDomainItems)
        // Relate child to parent
        DomainItemRelationship.TABLE.bulkInsert(false, newDomainItemRelationships)
    }

    private fun persistWorkOrders(
        userId: Long,
        workOrders: MutableList<WorkOrderBase>,
        instructions: Map<String, String>,
        comments: MutableMap<String, String>,
        laborCostMap: MutableMap<String, MutableList<WorkOrderLaborCost>>,
        equipmentCostMap: MutableMap<String, MutableList<WorkOrderEquipmentCost>>,
        materialCostMap: MutableMap<String, MutableList<WorkOrderMaterialCost>>,
        tasksMap: MutableMap<String, MutableList<WOTask>>,
        customFields: Map<String, List<WOCustField>>,
        queryId: Int?
    ): List<DomainItem> {
        // The ByIds endpoint URL is handed to the converter with the other data.
        val baseUrl = BaseUrlHelper.getBaseUrl() + "services/Ams/WorkOrder/ByIds"
        val newDomainItemsList = WorkOrdersDomainItemUtil
            .convertCityworksWorkorderToDomainItems(
                userId, workOrders, instructions, comments, baseUrl, laborCostMap, equipmentCostMap, materialCostMap, tasksMap, queryId
            )
        // Custom field values are applied to the items before they are written.
        WorkOrdersDomainItemUtil.persistWorkOrderCustomFields(newDomainItemsList, customFields)
        val newDomainItemsMap = mutableMapOf<Long, Long>() // Map of workOrderSid to DomainItem ID

        // Each item is first updated; only when no row was updated is it inserted, so re-syncing a
        // work order does not duplicate it.
        newDomainItemsList.forEach { domainItem ->
            newDomainItemsMap[domainItem.externalId.toLong()] = domainItem.id
            //Insert the workorder when it couldn't be updated
            if(!WorkData.updateWorkOrder(domainItem)) {
                WorkData.insertWorkOrder(domainItem)
            }
        }

        return newDomainItemsList
    }

    /**
    * Fetch/persist associated workOrder Attachments with workOrders
    */
    suspend fun fetchAndPersistAttachments(
        cityworksAPI: CityworksAPI,
        allWorkOrderDomainItems: List<DomainItem>
    ) {
        // The list may contain nulls for items without an external id.
        val workOrderIds = allWorkOrderDomainItems.map { workOrderDomainItem -> workOrderDomainItem.externalDomainItemId }
        LogUtils.i("WorkOrder Attachments")
        LogUtils.i("-----")
        val workOrderAttachmentsResponse = cityworksAPI.fetchWorkOrderAttachments(workOrderIds)
        val workOrderAttachments =  workOrderAttachmentsResponse.value.orEmpty()
        workOrderAttachments.forEach { LogUtils.i("${it.workOrderId}, ${it.attachment}")}
        LogUtils.i("")
        // Populate Attachment Jsons to save to local db
        val attachmentUrls = ArrayList<AvailableAttachmentJson>()
        val allDomainWorkOrderIds = allWorkOrderDomainItems.map { workOrderDomainItem -> workOrderDomainItem.id }
        // Global ids of attachments already stored for these items; after conversion the ones
        // still in this list are deleted from the database below.
        val domainItemsCurrentlyStoredAttachmentsGlobalIdsUrls = AttachmentDataUtils.findDomainItemsAttachmentGlobalIds(allDomainWorkOrderIds)
        // The stored id list is cast to MutableList so the converter can change it.
        AttachmentsSync.convertWorkOrderAttachmentsToAttachmentJson(
            attachmentUrls,
            workOrderAttachments,
            domainItemsCurrentlyStoredAttachmentsGlobalIdsUrls as MutableList<String>
        )
        // remove deleted attachments from db
        if (domainItemsCurrentlyStoredAttachmentsGlobalIdsUrls.isNotEmpty()){
                AttachmentDataUtils.removeAttachmentEntriesFromDatabase(domainItemsCurrentlyStoredAttachmentsGlobalIdsUrls)
        }

        LogUtils.i("Cityworks - Persist workOrder attachments size- ${attachmentUrls.size}" )

        AttachmentsSync.storeAttachmentsInDb(attachmentUrls)
    }

    /**
     * Builds a domain value list of response codes for each task template and merges each task's
     * label and current answer index into the "task_response" attribute definition.
     */
    private fun persistResponseCodeLabelAndValue(
        workorderTasksCodesResponse: Answer<List<WorkOrderTaskCodes>>,
        workorderTasksTemplates: List<WorkOrderTaskTemplate>,
        workorderTaskSidTaskCodeMap: Map<Int?, String?>
    ) {
        val workorderTasksCodes = workorderTasksCodesResponse.value.orEmpty()
        val responseLabelCodeMap = mutableMapOf<String, List<String>>()
        // Each template gets the response codes of its task in server order. Example: task 42 with
        // codes [Y,N] gives domain values "0"→Y and "1"→N in list cw_wot_task_response_42.
        workorderTasksTemplates.forEach { workorderTasksTemplate ->
            responseLabelCodeMap[workorderTasksTemplate.taskSid.toString()] =
                workorderTasksCodes.filter { workorderTasksCode -> workorderTasksCode.taskSid == workorderTasksTemplate.taskSid}.mapNotNull { workorderTasksCodes -> workorderTasksCodes.responseCode }
        }

        val domainValues = mutableListOf<DomainValue>()
        responseLabelCodeMap.forEach { entry ->
            entry.value.forEachIndexed { index, responseCode ->
                domainValues.add(DomainValue("cw_wot_task_response_"+entry.key, index.toString(), responseCode).apply {
                    // Sort order equals the index, so options keep server order.
                    sortOrder = index
                    keyType = DomainValue.KeyType.String
                })
                }
            }

        DomainValueTable.TABLE.bulkInsert(false, domainValues)
        // defaultValue is the index of the task's current code in its list. Example: list [Y,N]
        // with code N gives "1"; a code not in the list gives "-1". The !! throws for a template
        // with no taskSid.
        val taskParseValueRegexMap = workorderTasksTemplates.associateBy({ it.taskSid }, {
            val taskSid = responseLabelCodeMap[it.taskSid.toString()]?.indexOf(workorderTaskSidTaskCodeMap[it.taskSid!!])
            mapOf("responseLabel" to it.responseLabel, "defaultValue" to taskSid.toString())
        })

        val attributeDefinitions = AttributeDefinition.findMapByFormDefinitionId(false, WorkOrderConfigurations.workorderClassificationFormDefinitionId)?.values?.associateBy({it.columnName}, {it})
        // Applies only when the classification form has a "task_response" attribute. This call's
        // templates are added to the map already in its parseValueRegex, so a later pull of other
        // work orders (or of none) keeps the labels of the tasks pulled before.
        attributeDefinitions?.get("task_response")?. apply {
            val taskSidMap = parseValueRegex?.let { JsonUtils.getSharedObjectMapper().readValue(it, HashMap::class.java) as HashMap<String, Any?> } ?: hashMapOf()
            // Entries for the same taskSid are replaced; other keys stay.
            taskSidMap.putAll(taskParseValueRegexMap.mapKeys { it.key.toString() })
            val stringTaskParseValueRegexMap = JsonUtils.getSharedObjectMapper().writeValueAsString(taskSidMap)
            parseValueRegex = stringTaskParseValueRegexMap
            // The merged map is written back as JSON to the attribute definition row with this id.
            AttributeDefinition.TABLE.updateSingleItem(false, "id = ?", arrayOf(this.id.toString()), AttributeDefinition.TABLE.setItem(this@apply))
        }

    }

}
