/*
 * Pulls Cityworks service requests into the local database and returns them as DomainItems. sync
 * collects request ids from the user's default query (id -1) and from each saved query marked
 * downloaded. It leaves out requests with unsynced local edits. fetchAndPersistServiceRequests
 * then loads details, missing templates, comments, custom field categories, labor costs and custom
 * field values, and persistServiceRequests writes the converted items. Attachments are fetched
 * last, for everything collected. syncServiceRequestForQueryId does the same for one saved query,
 * then follows activity links to related inspections, work orders and requests and rebuilds their
 * relationships. CWServiceRequestQueryResults rows, keyed by queryId and requestId, are the shared
 * state linking queries to requests.
 */
package com.welvavex.unity.cityworks.servicerequests

import android.content.ContentValues

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.ReqCustField
import com.welvavex.cityworks.api.models.RequestBase
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import com.welvavex.cityworks.api.models.inspection.CommentActivityType
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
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
import com.welvavex.unity.cityworks.common.MapLayerEntry
import com.welvavex.unity.cityworks.inspections.InspectionSync
import com.welvavex.unity.cityworks.sql.config.CWCustomField
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.cityworks.sql.work.CWQueryResults
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries
import com.welvavex.unity.cityworks.sql.work.CWServiceRequestQueryResults
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig
import com.welvavex.unity.cityworks.workorders.WorkOrderSync
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.AttachmentDataUtils
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.json.work.AvailableAttachmentJson
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.util.android.JsonUtils

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

object ServiceRequestSync {

    /*
     * Service Request Syncing flow will be as follows:
     * 
     * 1. Fetch ServiceRequest Ids for logged in user
     * 2. Fetch Service Request Details by Ids
     *      a) Service Request Templates missing on tab will be fetched
     *      b) Universal Crew Cost, Materials and Equipments IDs and Activity lookup tables will be fetched
     * 
     * 3. Other tab details will be fetched against ServiceRequest Ids
     *      a) Comments
     *      b) CustomField
     *      c) Labor Cost
     */
    suspend fun sync(cityworksAPI: CityworksAPI, userId: Long, employeeSid: Int): List<DomainItem> {
        // Maps each query id to every id the server returned for it, unfiltered, with -1 for the
        // default query; later saved queries skip any id already present here so a request is
        // fetched only once per sync.
        val queryServiceRequestMap = mutableMapOf<Int, List<Int>>()

        val allServiceRequestDomainItems = mutableListOf<DomainItem>()
        // Query-result rows are cleared for every request except those with unsynced local edits,
        // so those requests keep their query membership while the rest is rebuilt below.
        val unSyncedServiceRequestDomainItemIds = getUnSyncedSRDomainItems()
        CWServiceRequestQueryResults.TABLE.delete(
            "requestId NOT IN (${DbUtils.getWhereTokens(unSyncedServiceRequestDomainItemIds.size)})",
            unSyncedServiceRequestDomainItemIds.map { it.toString() }.toTypedArray()
        )


        // The default query never returns null from the fetch; the fallback only guards the type.
        val serviceRequestIdsForDefaultUser = fetchServiceRequestIdsForQueryId(cityworksAPI, employeeSid, -1) ?: listOf()
        queryServiceRequestMap[-1] = serviceRequestIdsForDefaultUser
        // Unsynced requests are removed so server copies never overwrite local edits, e.g. server
        // ids [5, 7, 9] with 7 unsynced leaves [5, 9].
        val filteredServiceRequestIds = serviceRequestIdsForDefaultUser.minus(unSyncedServiceRequestDomainItemIds)

        allServiceRequestDomainItems.addAll(fetchAndPersistServiceRequests(cityworksAPI, filteredServiceRequestIds, userId, employeeSid, -1))

        val failedQueryIds = mutableListOf<Int>()
        // Only saved queries of type "Service Request" that are currently marked downloaded are
        // refreshed.
        val requestQueriesTobeDownloaded = CWSavedQueries.findDownloadedQueriesByType("Service Request")
        requestQueriesTobeDownloaded.forEach { cwSavedQuery ->
            cwSavedQuery.id!!.let { id ->
                val requestIds = fetchServiceRequestIdsForQueryId(cityworksAPI, employeeSid, id)
                requestIds?.let {
                    val filteredRequestIdsForQuery= requestIds.minus((unSyncedServiceRequestDomainItemIds))
                    // An id already returned by the default query or an earlier saved query is not
                    // fetched again, e.g. default [5, 9] and this query [9, 12] fetches only 12.
                    val requestIdsNotFromEarlierQueries= filteredRequestIdsForQuery.filterNot { it in queryServiceRequestMap.values.flatten() }

                    // The saved query's id is passed so rows for requests the server did not
                    // return are cleaned up for that query.
                    allServiceRequestDomainItems.addAll(fetchAndPersistServiceRequests(cityworksAPI, requestIdsNotFromEarlierQueries, userId, employeeSid, id))
                    queryServiceRequestMap[id] = requestIds
                } ?: failedQueryIds.add(id)
            }
        }

        // Only saved query ids are ever added here, so excluding -1 just keeps the default query
        // out of the saved-query table update.
        failedQueryIds
            .filter { it != -1 }
            .forEach { CWSavedQueries.markNotDownloaded(it) }

        // Fetch Attachments for service requests and store in db.
        LogUtils.i("Persist ServiceRequest Attachments...")
        fetchAndPersistAttachments(cityworksAPI, allServiceRequestDomainItems)

        return allServiceRequestDomainItems
    }

    /**
     * Fetches details for the given request ids, gathers their supporting data and persists them;
     * a null queryId skips the query-result cleanup, which is how linked requests from other users
     * are loaded.
     */
    suspend fun fetchAndPersistServiceRequests(cityworksAPI: CityworksAPI,
                                               filteredServiceRequestIds: List<Int>,
                                               userId: Long,
                                               employeeSid: Int,
                                               queryId: Int?): List<DomainItem> {

        LogUtils.i("Service Requests")
        LogUtils.i("-----")
        // Fetch Service Requests for query ids
        val serviceRequestResults = cityworksAPI.fetchServiceRequestByIds(filteredServiceRequestIds)
        // A failed fetch yields an empty list, so nothing is persisted and every requested id
        // counts as not returned in the cleanup below.
        val serviceRequests = serviceRequestResults.value ?: listOf()

        serviceRequests.forEach {
            LogUtils.i("${it.requestId}, ${it.problemSid}, ${it.status}")
        }
        LogUtils.i("")

        // Rows for requested ids missing from the response are deleted for this query only, e.g.
        // requested [5, 9] and returned [5] deletes the row for 9.
        queryId?.let {
            // Remove results of this query whose requests were not returned
            val deletedResults: List<String> = filteredServiceRequestIds
                .minus(serviceRequests.map { it.requestId }.toSet())
                .map { it.toString() }

            CWServiceRequestQueryResults.TABLE.delete(
                "queryId = $queryId AND requestId IN (${DbUtils.getWhereTokens(deletedResults.size)})",
                deletedResults.toTypedArray()
            )
        }


        LogUtils.i("Service Requests Template Ids")
        LogUtils.i("-----")
        // ProblemSids (ServiceRequest Template Ids) of the fetched requests
        val serviceRequestTemplateIds = serviceRequests.mapNotNull { it.problemSid }.toSet().toList()
        serviceRequestTemplateIds.forEach { LogUtils.i(it.toString()) }
        LogUtils.i("")


        // Fetch Service Request Templates for above ids
        var filteredServiceRequests = serviceRequests
        var filteredRequestIds = filteredServiceRequests.mapNotNull { it.requestId }

        var downloadedTemplateIds = CWServiceRequestTemplate.findAllTemplates().map { it.problemSid }
        // Only templates not already stored locally are requested from the server.
        var serviceRequestTemplateToDownload = serviceRequestTemplateIds.minus(downloadedTemplateIds)

        if (serviceRequestTemplateToDownload.isNotEmpty()) {
            LogUtils.i("Service Request Templates")
            LogUtils.i("-----")
            // Fetch ServiceRequestTemplates not yet stored locally
            val serviceRequestTemplateResult =
                cityworksAPI.fetchServiceRequestTemplateByIds(serviceRequestTemplateToDownload)
            val serviceRequestTemplates = serviceRequestTemplateResult.value ?: listOf()

            // A size mismatch means some templates could not be found; requests using them are
            // dropped from persistence and their query-result rows are removed for every query,
            // e.g. requesting [3, 4] and getting only 3 drops all requests with problemSid 4.
            if (serviceRequestTemplates.size != serviceRequestTemplateToDownload.size) {
                // Some template types are missing so removing these Request ids too
                val missingServiceRequestTemplateIds = serviceRequestTemplateToDownload.minus(serviceRequestTemplates.map { it.problemSid })
                LogUtils.w("Service request templates not found for template Ids $missingServiceRequestTemplateIds")
                filteredServiceRequests = filteredServiceRequests.filter { it.problemSid !in (missingServiceRequestTemplateIds)  }
                filteredRequestIds = filteredServiceRequests.mapNotNull { it.requestId }

                val serviceRequestIdsToBeDeletedFromQueryResults = serviceRequests
                    .filter { it.problemSid in missingServiceRequestTemplateIds }
                    .map { it.requestId }
                CWServiceRequestQueryResults.TABLE.delete(
                    false,
                    CWServiceRequestQueryResults.TABLE.getColumn("requestId"),
                    serviceRequestIdsToBeDeletedFromQueryResults
                )
            }

            // Crew cost, material, equipment and activity lookups are refreshed only when new
            // templates arrived; the empty list takes the place of another template kind handled
            // by the same shared routine.
            if (serviceRequestTemplates.isNotEmpty()) {
                serviceRequestTemplates.forEach {
                    LogUtils.i("${it.problemSid}, ${it.problemCode}")
                }

                // Fetch Universal crew cost, materials and equipments details
                val universalCustomFields = CommonConfigSync.fetchUniversalCustomFields(cityworksAPI)
                CommonConfigSync.fetchAndPersistCrewCostAndActivityTemplates(cityworksAPI, employeeSid, userId, emptyList(), serviceRequestTemplates, universalCustomFields)
                LogUtils.i("")
            }
        }

        LogUtils.i("Service Request Comments")
        LogUtils.i("-----")

        // Fetch ServiceRequest Comments
        val serviceRequestCommentsResult = cityworksAPI.fetchCommentsByIds(
            CommentsByIds(filteredServiceRequestIds.map { it.toString() },
                CommentActivityType.Request)
        )
        val comments = mutableMapOf<Int, String>()
        serviceRequestCommentsResult.value?.forEach { (requestId, commentRecordList) ->
            if (commentRecordList.isNotEmpty()) {
                // All comment records of one request are joined into a single text block stored
                // per request id.
                var formattedComments = ""
                commentRecordList.forEachIndexed { index, commentRecord ->
                    val commentsString = commentRecord.comments ?: ""
                    if (commentsString.isNotEmpty()) {
                        // The separator depends on the record's position in the list, not on
                        // whether an earlier record was written, so an empty first record leaves a
                        // leading newline before the second, e.g. "\nBy A : date\ntext\n".
                        val newLine = if (index == 0) "" else "\n"
                        formattedComments += "$newLine" +
                                "By ${commentRecord.authorName} : ${JsonUtils.convertFromCityworksGenericCommentsDateFormat(commentRecord.dateCreated)}" +
                                "\n$commentsString\n"
                    }
                }
                // Response keys are request ids as strings; empty keys are skipped, and a
                // non-numeric key would make parseInt throw.
                if (requestId.isNotEmpty()) {
                    comments[Integer.parseInt(requestId)] = formattedComments
                }
            }
        }
        comments.forEach {
            LogUtils.i("Id- ${it.key}, Comment - ${it.value}")
        }
        LogUtils.i("")

        LogUtils.i("Service Request Custom Field Categories")
        LogUtils.i("-----")
        // Fetch Service Request Custom Field categories
        val newCustomFieldCategoryIDs = filteredServiceRequests.mapNotNull { it.reqCustFieldCatId?.toLong() }.filter { it != 0L }.toSet().toList()

        val downloadedCustomFieldCategoryIDs = CWCustomField.findAllCategoryIds()
        // Only categories with no locally stored fields are fetched, along with the code types
        // those fields use.
        val customFieldCategoryToDownload = newCustomFieldCategoryIDs.minus(downloadedCustomFieldCategoryIDs)
        if (customFieldCategoryToDownload.isNotEmpty()) {
            // Fetch Service Request Custom Fields
            val customFields = CustomFieldConfig.fetchCustomFields(cityworksAPI, customFieldCategoryToDownload as List<Int>, false)
            if (customFields.isNotEmpty()) {
                CommonConfigSync.fetchAndPersistCustomFieldsCodeTypes(cityworksAPI, customFields, listOf())
            }
        }


        LogUtils.i("")
        LogUtils.i("Service Request Labor Costs")
        LogUtils.i("-----")
        // Fetch Service Request Labor Cost
        val laborCostResult = cityworksAPI.fetchRequestLaborCosts(filteredRequestIds)
        val laborCostList = laborCostResult.value ?: listOf()
        val laborCostMap = mutableMapOf<Int, MutableList<RequestLaborCost>>()
        laborCostList.forEach {
            LogUtils.i("${it.requestId}, ${it.laborName}")
            // Costs are grouped per request id, and a cost without a requestId falls under key 0,
            // e.g. costs for 5, 5 and 9 give {5: [a, b], 9: [c]}.
            if (laborCostMap[it.requestId ?: 0] == null) {
                laborCostMap[it.requestId ?: 0] = mutableListOf(it)
            } else {
                laborCostMap[it.requestId ?: 0]?.add(it)
            }
        }

        LogUtils.i("")
        LogUtils.i("Service Request Custom Fields")
        LogUtils.i("-----")


        // Fetch ServiceRequest Custom Fields
        val serviceRequestCustomFieldsResult = cityworksAPI.fetchServiceRequestCustomFields(filteredRequestIds)
        // A failed fetch yields an empty map, so no custom field values are stored for these
        // requests.
        val serviceRequestCustomFields = serviceRequestCustomFieldsResult.value ?: mapOf()


        LogUtils.i("-----")
        LogUtils.i("")
        LogUtils.i("Persist Service Requests...")
        // The equipment cost and asset-type-to-layer maps are passed empty because service
        // requests are persisted here without them.
        return persistServiceRequests(userId, filteredServiceRequests, comments, laborCostMap, mapOf(), mapOf(), serviceRequestCustomFields, queryId)
    }

    /**
     * Blocks the calling thread until the single-query sync finishes, then clears the
     * configuration cache so later reads see the new data; returns the request count from
     * syncServiceRequestForQueryId.
     */
    fun syncSRForQueryIdAsync(queryId: Int): Int {
        var result = 0
        runBlocking {
            result = syncServiceRequestForQueryId(queryId)
        }
        ConfigData.clearCache()
        return result
    }

    internal suspend fun syncServiceRequestForQueryId(queryId: Int): Int {
        // The API client, employee and user come from the stored base URL and the current app
        // state instead of from parameters.
        val baseUrl = BaseUrlHelper.getBaseUrl()
        val cityworksAPI = CityworksAPIService(baseUrl)
        val employeeSid = State.getInstance().currentCityworksEmployeeSid.toInt()
        val userId = State.getInstance().currentUserId

        val unSyncedSRDomainItemIds = getUnSyncedSRDomainItems()
        // A failed id fetch marks the query not downloaded and returns 0 without syncing.
        val requestIds = fetchServiceRequestIdsForQueryId(cityworksAPI, employeeSid, queryId) ?: run {
            CWSavedQueries.markNotDownloaded(queryId)
            return 0
        }
        val filteredRequestIdsForQuery= requestIds.minus((unSyncedSRDomainItemIds))

        val allRequestDoaminItems  = fetchAndPersistServiceRequests(cityworksAPI, filteredRequestIdsForQuery, userId, employeeSid, queryId)
        val allDomainItems = mutableListOf<DomainItem>()
        allDomainItems.addAll(allRequestDoaminItems)

        // The persisted requests' external ids seed the walk over linked activities.
        val requestIdsStrings = allRequestDoaminItems.mapNotNull { it.externalDomainItemId }
        val activityIds = ActivityIds(requestIdsStrings.toMutableList(), mutableListOf(), mutableListOf())
        // The walk starts from empty accumulators and returns every link found plus the ids of
        // linked inspections, work orders and requests that are not yet available locally.
        val activityLinkModel = AllActivitySync
            .fetchActivityLinksRecursively(activityIds, ActivityIdLinkModel(ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()), ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf())), cityworksAPI, allRequestDoaminItems)


        // Logic to fetch other users related Inspection details
        val otherUserRelatedInspectionDomainItems = InspectionSync.fetchAndPersistInspections(
            cityworksAPI,
            activityLinkModel.unavailableActivityIds.inspectionActivityIds.map { it.toInt() },
            userId,
            employeeSid,
            null
        )
        LogUtils.i("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedInspectionDomainItems)

        // Logic to fetch other users related Workorder details
        val workorderActivityIds = activityLinkModel.unavailableActivityIds.workorderActivityIds
        val otherUserRelatedWorkorderDomainItems = WorkOrderSync.fetchAndPersistWorkorders(
            cityworksAPI,
            workorderActivityIds,
            userId,
            employeeSid,
            null
        )
        LogUtils.i("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        // Logic to fetch other users related ServiceRequest details
        val otherUserRelatedServiceRequestDomainItems = fetchAndPersistServiceRequests(
            cityworksAPI, activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.map { it.toInt() }, userId, employeeSid, null
        )
        LogUtils.i("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        // Relationships are built from all links across every item gathered here, so both ends of
        // a link can be resolved to local DomainItems.
        val serviceRequestDomainItemRelationship = AllActivitySync.createDomainItemRelationships(
            activityLinkModel.activityLinks.inspectionActivityLinks + activityLinkModel.activityLinks.workorderActivityLinks + activityLinkModel.activityLinks.serviceRequestActivityLinks,
            allDomainItems
        )
        // Old relationships are cleared only for this query's requests and the work orders just
        // fetched, then the new set is inserted.
        AllActivitySync.removeExistingRelationshipForActivities((allRequestDoaminItems + otherUserRelatedWorkorderDomainItems).map { it.externalDomainItemId })
        DomainItemRelationship.TABLE.bulkInsert(false, serviceRequestDomainItemRelationship)


        // The query is marked downloaded only after every fetch and write above has completed.
        val contentValues = ContentValues()
        contentValues.put("isDownloaded", 1)
        CWSavedQueries.TABLE.update(
            false, "id = ?", arrayOf("$queryId"), contentValues
        )

        // Unsynced requests the server still returns are counted though they were not refetched,
        // e.g. server [5, 7, 9] with 7 unsynced and 5 and 9 persisted returns 2 + 1 = 3.
        return allRequestDoaminItems.size + requestIds.intersect(unSyncedSRDomainItemIds).size
    }


    /**
     * Returns the request ids for a query and records them as CWServiceRequestQueryResults rows;
     * null is returned only when a saved query's request fails.
     */
    private suspend fun fetchServiceRequestIdsForQueryId(cityworksAPI: CityworksAPI, employeeSid: Int, queryId: Int): List<Int>? {
        if (queryId == -1) {
            // The status filter starts from every service request status in the configured domain
            // values.
            val statusColumn = ConfigData.domainValues["city_works_service_request_status"]
            val statusList = statusColumn?.values?.map { (it as DomainValue).id.toString() }

            val completeStatusJSON = PrefUtils.getLocalInstance()
                .getStringPref(State.UserSpecificPrefs.pk_cityworks_service_request_complete_status.name, "")
            var filteredStatusList = statusList ?: listOf()
            // The stored complete status, kept as CodeDesc JSON, is removed from the filter so
            // completed requests are not downloaded; with no stored status the full list is used,
            // and missing domain values give an empty list.
            if (completeStatusJSON.isNotEmpty() && statusList != null) {
                val completeStatusCodeDesc  = Json.decodeFromString<CodeDesc>(CodeDesc.serializer(), completeStatusJSON)
                filteredStatusList = statusList.filter { it != completeStatusCodeDesc.code }
            }

            LogUtils.i("ServiceRequest Ids")
            LogUtils.i("-----")
            // Fetch Default query results for logged in user
            val serviceRequestIdsResult = cityworksAPI.fetchDefaultServiceRequestQueryResponse(employeeSid, "RequestId", false, 0, 0, filteredStatusList)
            // A result without a requestId makes the !! throw and aborts the sync.
            val serviceRequestIds = serviceRequestIdsResult.value?.value?.results?.map { it.requestId?.toInt()!! } ?: listOf()

            serviceRequestIds.forEach { LogUtils.i("$it") }
            LogUtils.i("")
            val cwServiceRequestQueryResults = serviceRequestIds.map { id ->
                CWServiceRequestQueryResults().apply {
                    // Default query results are stored under query id -1, the same key sync uses
                    // in its map.
                    this.queryId = -1
                    this.requestId = id
                }
            }
            CWServiceRequestQueryResults.TABLE.bulkInsert(false, cwServiceRequestQueryResults)

            return serviceRequestIds
        } else {
            // Fetch User defined query results
            val srQueryResponse = cityworksAPI.fetchServiceRequestUserQueryResponse(queryId)
            // Returning null signals the caller to mark this saved query not downloaded.
            if (srQueryResponse.isFailure) { // If failure return null
                return null
            }
            // Update CWQueryResults
            CWQueryResults().apply {
                this.queryId = queryId
                this.queryType = "Service Request"
                this.resultJson = "${srQueryResponse.value}"
            }.let {
                CWQueryResults.TABLE.insert(false, it)
            }
            // A result without a requestId makes the !! throw, as on the default path.
            val serviceRequestIds = srQueryResponse.value?.value?.results?.map { it.requestId?.toInt()!! } ?: listOf()
            val cwInspectionQueryResults = serviceRequestIds.map { requestId ->
                CWServiceRequestQueryResults().apply {
                    this.queryId = queryId
                    this.requestId = requestId
                }
            }
            CWServiceRequestQueryResults.TABLE.bulkInsert(false, cwInspectionQueryResults)

            return serviceRequestIds
        }
    }

    /**
     * Ids of local requests whose SYNC_STATUS is "UNSYNCED"; items whose external id is null are
     * skipped.
     */
    private fun getUnSyncedSRDomainItems(): List<Int> {
        return ServiceRequestDomainItemUtil.findAllCityworksServiceRequests().filter {
            it["SYNC_STATUS"] == "UNSYNCED"
        }.mapNotNull { it.externalDomainItemId?.toInt() }
    }

    /**
     * Converts the fetched requests with their comments, costs and custom fields into DomainItems,
     * stores them, and returns the converted items.
     */
    private fun persistServiceRequests(userId: Long,
                                       serviceRequests: List<RequestBase>,
                                       comments: Map<Int, String>,
                                       laborCostMap: Map<Int, List<RequestLaborCost>>,
                                       equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
                                       assetTypeToMapLayerMap: Map<String, MapLayerEntry>,
                                       serviceRequestCustomFields: Map<Int, List<ReqCustField>>,
                                       queryId: Int?): List<DomainItem> {

        // The request endpoint URL is recorded on each converted item as its source.
        val cityworksAPIURL = "${BaseUrlHelper.getBaseUrl()}services/Ams/ServiceRequest/ByIds"
        val convertedDomainItems = ServiceRequestDomainItemUtil.convertCityworksServiceRequestToDomainItems(userId, serviceRequests, comments, cityworksAPIURL, laborCostMap, equipmentCostMap, queryId)

        // Custom field values are persisted against the converted items before the items
        // themselves are written.
        ServiceRequestDomainItemUtil.persistServiceRequestCustomFields(convertedDomainItems, serviceRequestCustomFields)

        val newIds = mutableMapOf<Long, Long>()
        convertedDomainItems.forEach {
            newIds[it.externalId.toLong()] = it.id
            // The sync time is set on each item before it is written, so the stored row carries
            // it.
            it["lastSyncedTime"] = System.currentTimeMillis()
            // An existing row is updated; only when the update reports no match is a new row
            // inserted.
            if (!WorkData.updateWorkOrder(it)) {
                WorkData.insertWorkOrder(it)
            }
        }

        return convertedDomainItems
    }

    /**
     * Fetches attachment records for the given requests in one call and replaces their stored
     * attachment entries.
     */
    suspend fun fetchAndPersistAttachments(cityworksAPI: CityworksAPI, allServiceRequestDomainItems: List<DomainItem>) {
        // Items without an external id are left out of the attachment request.
        val requestIds = allServiceRequestDomainItems.mapNotNull { it.externalDomainItemId?.toInt() }

        LogUtils.i("ServiceRequest Attachments")
        LogUtils.i("-----")

        // Fetch ServiceRequest Attachments
        val serviceRequestAttachmentsResult = cityworksAPI.fetchServiceRequestAttachments(requestIds)
        val attachments = serviceRequestAttachmentsResult.value ?: listOf()
        attachments.forEach {
            LogUtils.i("${it.requestId}, ${it.attachment}")
        }
        LogUtils.i("")

        // Store attachments in database.
        val availableAttachments = mutableListOf<AvailableAttachmentJson>()
        val serviceRequestDomainItemIds = allServiceRequestDomainItems.map { it.id }
        // Global ids of attachments already stored for these items are handed to the conversion
        // step as a mutable list, and whatever remains in it afterwards is deleted.
        val attachmentsToDelete = AttachmentDataUtils.findDomainItemsAttachmentGlobalIds(serviceRequestDomainItemIds)
        AttachmentsSync.convertSRAttachmentsToAttachmentJson(availableAttachments, attachments, attachmentsToDelete as MutableList<String>)

        // The delete runs only when ids remain, so no delete is issued with an empty id list.
        if (attachmentsToDelete.isNotEmpty()) {
            AttachmentDataUtils.removeAttachmentEntriesFromDatabase(attachmentsToDelete)
        }
        LogUtils.i("Cityworks - Persist ServiceRequest attachments size- ${availableAttachments.size}")
        AttachmentsSync.storeAttachmentsInDb(availableAttachments)
    }
}
