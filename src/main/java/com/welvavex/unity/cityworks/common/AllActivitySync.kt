/*
 * Keeps local inspections, work orders and service requests in step with a Cityworks server. push
 * sends locally created items first and then locally updated ones, choosing the push helper for
 * each item from the source configured for its work order type. sync refreshes saved queries,
 * downloads the user's activity, and follows activity links round by round into one shared
 * ActivityIdLinkModel until no new linked activity turns up. It then downloads those linked
 * activities, prunes each type, fetches attachments and swaps the relationship rows for ones built
 * from the links. clearWorkActivityForQueryId separately removes the items that only one saved
 * query still refers to.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.ActivityLink
import com.welvavex.cityworks.api.models.ActivityLinkActivityType
import com.welvavex.cityworks.api.models.ActivityLinkType
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.cityworks.inspections.InspectionPush
import com.welvavex.unity.cityworks.inspections.InspectionSync
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestDomainItemUtil
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestPush
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestSync
import com.welvavex.unity.cityworks.sql.work.CWInspectionQueryResults
import com.welvavex.unity.cityworks.sql.work.CWQueryResults
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries
import com.welvavex.unity.cityworks.sql.work.CWServiceRequestQueryResults
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults
import com.welvavex.unity.cityworks.workorders.WorkOrderPush
import com.welvavex.unity.cityworks.workorders.WorkOrderSync
import com.welvavex.unity.cityworks.workorders.WorkOrdersDomainItemUtil
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.common.db.DbUtils

object AllActivitySync {

    /**
     * These strings are sent as the query types when saved queries are requested, and they are
     * compared with the stored queryType to choose which results table to clear.
     */
    const val INSPECTION_QUERY_TYPE = "Inspection"
    const val WORKORDER_QUERY_TYPE = "Work Order"
    const val SERVICE_REQUEST_QUERY_TYPE = "Service Request"

    const val DEFAULT_USER_QUERY_ID = -1

    var downloadingQueryId: Int? = null

    /**
     * Runs in two passes: creates first, then updates. Every branch casts the service to
     * CityworksAPI, so a service of another class throws ClassCastException as soon as an item
     * reaches a non-empty branch.
     */
    suspend fun push(cityworksAPI: CityworksAPIService) {
        // 1. Push the new inspections and work orders and update them locally
        val pushNewDomainItems = (InspectionPush.getNewDomainItems() + WorkOrderPush.getNewDomainItems()).sortedByDescending { it.id }
        for (pushNewDomainItem in pushNewDomainItems) {
            // An item whose type source is anything other than inspection or work order falls into
            // the empty else branch and is not pushed.
            when (CityworksConfig.getWorkOrderTypeSource(pushNewDomainItem.workOrderTypeId)) {
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION ->
                    InspectionPush.instance.pushNewInspectionAndUpdateLocal(cityworksAPI as CityworksAPI, pushNewDomainItem)
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER ->
                    WorkOrderPush.instance.pushNewWorkOrderAndUpdateLocal(cityworksAPI as CityworksAPI, pushNewDomainItem)
                else -> {
                }
            }
        }

        // 2. Push the updated inspections, work orders and service requests
        val domainItems = InspectionPush.getUpdatedDomainItems() + WorkOrderPush.getUpdatedDomainItems() + ServiceRequestPush.getUpdatedDomainItems()
        // Updated items from all three helpers are pushed in list order, inspections first, with
        // no sorting.
        for (domainItem in domainItems) {
            // A type whose source matches none of the three branches is skipped without an error.
            when (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId)) {
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION ->
                    InspectionPush.instance.updateInspection(cityworksAPI as CityworksAPI, domainItem)
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER ->
                    WorkOrderPush.instance.updateWorkOrder(cityworksAPI as CityworksAPI, domainItem)
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST ->
                    ServiceRequestPush.instance.updateServiceRequest(cityworksAPI as CityworksAPI, domainItem)
                else -> {
                }
            }
        }
    }

    /**
     * Saved queries are refreshed first, then the user's own items of each type are downloaded.
     * The links reached from those items decide which other items are fetched, related, pruned and
     * given attachments.
     */
    suspend fun sync(cityworksAPI: CityworksAPI, userId: Long, employeeSid: Int) {
        syncSavedQueries(cityworksAPI)

        val inspectionDomainItems = InspectionSync.sync(cityworksAPI, userId, employeeSid)

        val workOrderDomainItems = WorkOrderSync.sync(cityworksAPI, userId, employeeSid)

        val serviceRequestDomainItems = ServiceRequestSync.sync(cityworksAPI, userId, employeeSid)

        // Mutable because the linked work orders and service requests are appended further down.
        val allDomainItems = (inspectionDomainItems + workOrderDomainItems + serviceRequestDomainItems).toMutableList()

        // Seeds the link search with the external ids of the user's own items; mapNotNull drops
        // items that have no external id.
        val activityIds = ActivityIds(
                inspectionActivityIds = inspectionDomainItems.mapNotNull { it.externalDomainItemId }.toMutableList(),
                workorderActivityIds = workOrderDomainItems.mapNotNull { it.externalDomainItemId }.toMutableList(),
                serviceRequestActivityIds = serviceRequestDomainItems.mapNotNull { it.externalDomainItemId }.toMutableList()
        )

        // An empty accumulator. The recursion appends to these mutable lists and returns this same
        // object.
        val activityIdLinks = ActivityIdLinkModel(
                activityLinks = ActivityLinks(mutableListOf(), mutableListOf(), mutableListOf()),
                unavailableActivityIds = ActivityIds(mutableListOf(), mutableListOf(), mutableListOf())
        )

        // The returned unavailableActivityIds hold every linked activity that has no downloaded
        // item with a matching serverId, grouped by type.
        val recursiveActivityIdLinks = fetchActivityLinksRecursively(activityIds, activityIdLinks, cityworksAPI, allDomainItems)
        val allInspectionActivityIds = recursiveActivityIdLinks.unavailableActivityIds.inspectionActivityIds
        // Inspection and service request ids are converted with toInt before they are fetched,
        // while work order ids are passed on as strings.
        val otherUserRelatedInspectionActivityIds = allInspectionActivityIds.map { it.toInt() }

        val otherUserRelatedInspectionDomainItems = InspectionSync.fetchAndPersistInspections(
                cityworksAPI,
                otherUserRelatedInspectionActivityIds,
                userId,
                employeeSid,
                null
        )
        LogUtils.i("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")

        val allWorkorderActivityIds = recursiveActivityIdLinks.unavailableActivityIds.workorderActivityIds

        val otherUserRelatedWorkorderDomainItems = WorkOrderSync.fetchAndPersistWorkorders(cityworksAPI, allWorkorderActivityIds, userId, employeeSid, null)
        LogUtils.i("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        // Appended so that the relationship building and pruning below also see the linked work
        // orders.
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        val allServiceRequestActivityIds = recursiveActivityIdLinks.unavailableActivityIds.serviceRequestActivityIds
        val otherUserRelatedServiceRequestActivityIds = allServiceRequestActivityIds.map { it.toInt() }
        val otherUserRelatedServiceRequestDomainItems = ServiceRequestSync.fetchAndPersistServiceRequests(cityworksAPI, otherUserRelatedServiceRequestActivityIds, userId, employeeSid, null)
        LogUtils.i("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        val allActivityLinks = recursiveActivityIdLinks.activityLinks
        val allActivityLinksList = allActivityLinks.inspectionActivityLinks + allActivityLinks.workorderActivityLinks + allActivityLinks.serviceRequestActivityLinks

        // The list used both to build relationships and to pick the types whose relationships are
        // cleared.
        val allDownloadedDomainItems = allDomainItems + otherUserRelatedInspectionDomainItems + otherUserRelatedWorkorderDomainItems + otherUserRelatedServiceRequestDomainItems

        // Built now, but written only at the very end, after the old rows for the affected
        // attributes are cleared.
        val allDomainItemRelationships = createDomainItemRelationships(allActivityLinksList, allDownloadedDomainItems)

        // Each validateAndRemove helper is called for every sync, with an empty list when no item
        // of its type came back. Inspection and service request ids are passed as Int, work order
        // ids unchanged.
        val inspectionDomainItemId = inspectionDomainItems + otherUserRelatedInspectionDomainItems
        if (inspectionDomainItemId.isEmpty()) {
            InspectionsDomainItemUtil.validateAndRemoveInspections(emptyList())
            LogUtils.i("No Inspections Found")
        } else {
            InspectionsDomainItemUtil.validateAndRemoveInspections(inspectionDomainItemId.map { it.externalDomainItemId.toInt() })
        }

        val workOrderDomainItemId = workOrderDomainItems + otherUserRelatedWorkorderDomainItems
        if (workOrderDomainItemId.isEmpty()) {
            WorkOrdersDomainItemUtil.validateAndRemoveWorkorders(emptyList())
            LogUtils.i("No Workorders Found")
        } else {
            WorkOrdersDomainItemUtil.validateAndRemoveWorkorders(workOrderDomainItemId.map { it.externalDomainItemId })
        }

        val serviceRequestDomainItemId = serviceRequestDomainItems + otherUserRelatedServiceRequestDomainItems
        if (serviceRequestDomainItemId.isEmpty()) {
            ServiceRequestDomainItemUtil.validateAndRemoveServiceRequests(emptyList())
            LogUtils.i("No ServiceRequest Found")
        } else {
            ServiceRequestDomainItemUtil.validateAndRemoveServiceRequests(serviceRequestDomainItemId.map { it.externalDomainItemId.toInt() })
        }

        // Attachments are fetched for both the user's own items and the linked ones of every type.
        fetchAndPersistAttachments(cityworksAPI, inspectionDomainItems + otherUserRelatedInspectionDomainItems, workOrderDomainItemId, serviceRequestDomainItems + otherUserRelatedServiceRequestDomainItems)

        // Replace the existing activity relationships with the newly built ones
        clearExistingRelationships(allDownloadedDomainItems)
        DomainItemRelationship.TABLE.bulkInsert(false, allDomainItemRelationships)
    }

    /**
     * Calls the three attachment helpers in turn, inspections first; a call that throws stops the
     * ones after it.
     */
    private suspend fun fetchAndPersistAttachments(cityworksAPI: CityworksAPI, inspectionDomainItems: List<DomainItem>, workorderDomainItems: List<DomainItem>, serviceRequestsDomainItems: List<DomainItem>) {
        LogUtils.i("Fetch and Persist Inspection Attachments")
        InspectionSync.persistInspectionAttachments(cityworksAPI, inspectionDomainItems)
        LogUtils.i("Fetch and Persist WorkOrder Attachments")
        WorkOrderSync.fetchAndPersistAttachments(cityworksAPI, workorderDomainItems)
        LogUtils.i("Persist ServiceRequest Attachments...")
        ServiceRequestSync.fetchAndPersistAttachments(cityworksAPI, serviceRequestsDomainItems)
    }

    /**
     * Maps every activity id at either end of the given links to its type, and returns only the
     * ids that match no downloaded item. Source entries are added after destination entries, so a
     * shared id takes its source type. Example: link sourceId "12" (Inspection) to destId "40"
     * (WorkOrder) with downloaded serverIds [12] gives {"40": WorkOrder}.
     */
    private fun fetchOtherUsersRelatedDomainItemIds(activityLinks: List<ActivityLink>, allDomainItems: List<DomainItem>): Map<String?, ActivityLinkActivityType?> {

        val activityDomainItemIds = activityLinks.associate { it.destId to it.destType }.toMutableMap()
        activityDomainItemIds.putAll(activityLinks.associate { it.sourceId to it.sourceType })

        // These serverIds are compared with each key parsed by toLongOrNull in the filter below.
        val availableDomainItemIds = allDomainItems.map { it.serverId }

        // Keeps only ids whose numeric value matches no downloaded serverId. A non-numeric id
        // matches none and is kept. A null key is kept here and dropped later by
        // filterNotNull.
        return activityDomainItemIds.filter { !availableDomainItemIds.contains(it.key?.toLongOrNull()) }
    }

    /**
     * This method deletes the activity link relationships in which any of the given ids
     * is the parent or the child domain item.
     */
    fun removeExistingRelationshipForActivities(activityIds: List<String>) {

        // Runs one delete per id; an empty list deletes nothing.
        for (activityId in activityIds) {

            // The id is bound twice, once for each column. Only rows that have a link type are
            // removed, as createDomainItemRelationships always sets one.
            val whereClause = "(linkType NOTNULL) AND (parentDomainItem = ? OR childDomainItem = ?)"
            val selectionArguments = arrayOf(activityId, activityId)
            DomainItemRelationship.TABLE.delete(whereClause, selectionArguments)
        }
    }

    /**
     * This method will be used to clear the existing field related relationships.
     * This will be used after downloading the activity during sync.
     */
    private fun clearExistingRelationships(allDomainItems: List<DomainItem>) {
        // Distinct, so the attribute definitions of each type are looked up and cleared once.
        val domainItemTypeIds = allDomainItems.map { it.workOrderTypeId }.distinct()

        for (domainItemTypeId in domainItemTypeIds) {
            // A type with no attribute definitions is skipped.
            val formAttributes = CommonUtil.getAttributeDefinitionsByDomainItemType(domainItemTypeId)
            if (null != formAttributes) {
                // Only the related-activity attributes that the type defines are cleared; an
                // absent key is left alone.
                val inspectionAttributeId = formAttributes["cw_inspections"]?.id
                if (inspectionAttributeId != null) {
                    WorkData.deleteCityworksDomainItemRelationship(inspectionAttributeId)
                }

                val workOrderAttributeId = formAttributes["cw_workorders"]?.id
                if (workOrderAttributeId != null) {
                    WorkData.deleteCityworksDomainItemRelationship(workOrderAttributeId)
                }

                val serviceRequestAttributeId = formAttributes["cw_servicerequests"]?.id
                if (serviceRequestAttributeId != null) {
                    WorkData.deleteCityworksDomainItemRelationship(serviceRequestAttributeId)
                }
            }
        }
    }

    /**
     * Each round fetches the links of the given ids and keeps the linked ids that are neither
     * downloaded nor already recorded. It appends the links and those ids to the model, then
     * recurses on the new ids only. Example: round 1 finds work order "40"; round 2 queries "40"
     * and finds service request "77"; round 3 queries "77", finds only known ids and stops.
     * allDomainItems never grows during the search, so the recorded-id filter is what prevents
     * re-querying.
     */
    suspend fun fetchActivityLinksRecursively(
        activityIds: ActivityIds,
        activityLinkModel: ActivityIdLinkModel,
        cityworksAPI: CityworksAPI,
        allDomainItems: List<DomainItem>): ActivityIdLinkModel {

        val activityLinks = fetchActivityLinks(activityIds, cityworksAPI)

        val unavailableActivityIds = fetchUnAvailableActivities(activityLinks, allDomainItems)

        // The three filters drop ids recorded in earlier rounds, so no id is queued twice and the
        // recursion can end.
        val unAvailableInspectionActivityIds = unavailableActivityIds.inspectionActivityIds.filter { !activityLinkModel.unavailableActivityIds.inspectionActivityIds.contains(it) }
        val unAvailableWorkorderActivityIds = unavailableActivityIds.workorderActivityIds.filter { !activityLinkModel.unavailableActivityIds.workorderActivityIds.contains(it) }
        val unAvailableServiceRequestActivityIds = unavailableActivityIds.serviceRequestActivityIds.filter { !activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.contains(it) }

        val ActivityIds = ActivityIds(
                inspectionActivityIds = unAvailableInspectionActivityIds.toMutableList(),
                workorderActivityIds = unAvailableWorkorderActivityIds.toMutableList(),
                serviceRequestActivityIds = unAvailableServiceRequestActivityIds.toMutableList()
        )

        // Links are appended as fetched, so a link reached from both of its ends can be stored
        // twice. createDomainItemRelationships removes repeated rows.
        activityLinkModel.activityLinks.inspectionActivityLinks.addAll(activityLinks.inspectionActivityLinks)
        activityLinkModel.activityLinks.workorderActivityLinks.addAll(activityLinks.workorderActivityLinks)
        activityLinkModel.activityLinks.serviceRequestActivityLinks.addAll(activityLinks.serviceRequestActivityLinks)

        activityLinkModel.unavailableActivityIds.inspectionActivityIds.addAll(ActivityIds.inspectionActivityIds)
        activityLinkModel.unavailableActivityIds.workorderActivityIds.addAll(ActivityIds.workorderActivityIds)
        activityLinkModel.unavailableActivityIds.serviceRequestActivityIds.addAll(ActivityIds.serviceRequestActivityIds)

        if (ActivityIds.inspectionActivityIds.isNotEmpty() ||
                ActivityIds.workorderActivityIds.isNotEmpty() ||
                ActivityIds.serviceRequestActivityIds.isNotEmpty()) {

            // The result is discarded because the recursive call fills the same model object in
            // place.
            activityLinkModel.run { fetchActivityLinksRecursively(ActivityIds, activityLinkModel, cityworksAPI, allDomainItems) }
        }

        return activityLinkModel
    }

    /**
     * Makes three API calls, one per activity type, and each call passes that type's ids.
     */
    private suspend fun fetchActivityLinks(unavailableActivityIds: ActivityIds, cityworksAPI: CityworksAPI): ActivityLinks {

        val inspectionActivityLinks = fetchActivityLinksForActivityIds(cityworksAPI, unavailableActivityIds.inspectionActivityIds, ActivityLinkActivityType.Inspection
        )

        val workorderActivityLinks = fetchActivityLinksForActivityIds(cityworksAPI, unavailableActivityIds.workorderActivityIds, ActivityLinkActivityType.WorkOrder
        )

        val serviceRequestActivityLinks = fetchActivityLinksForActivityIds(cityworksAPI, unavailableActivityIds.serviceRequestActivityIds, ActivityLinkActivityType.ServiceRequest
        )

        return ActivityLinks(
                inspectionActivityLinks = inspectionActivityLinks.toMutableList(),
                workorderActivityLinks = workorderActivityLinks.toMutableList(),
                serviceRequestActivityLinks = serviceRequestActivityLinks.toMutableList()
        )
    }

    /**
     * Merges the unavailable ids from all three link lists into one map, in which a later list
     * overrides the type of a shared id. It then splits the map by type. Keys with a null or
     * unmatched type fall into no group, and null keys are dropped.
     */
    private fun fetchUnAvailableActivities(activityLinks: ActivityLinks, allDomainItems: List<DomainItem>): ActivityIds {

        val unavailableDomainItemIdMap = fetchOtherUsersRelatedDomainItemIds(activityLinks.inspectionActivityLinks, allDomainItems).toMutableMap()

        unavailableDomainItemIdMap.putAll(fetchOtherUsersRelatedDomainItemIds(activityLinks.workorderActivityLinks, allDomainItems))

        unavailableDomainItemIdMap.putAll(fetchOtherUsersRelatedDomainItemIds(activityLinks.serviceRequestActivityLinks, allDomainItems))

        val unavailableInspectionIdMap = unavailableDomainItemIdMap.filter { it.value == ActivityLinkActivityType.Inspection }

        val unavailableWorkorderIdMap = unavailableDomainItemIdMap.filter { it.value == ActivityLinkActivityType.WorkOrder }

        val unavailableServiceRequestMap = unavailableDomainItemIdMap.filter { it.value == ActivityLinkActivityType.ServiceRequest }

        return ActivityIds(
                inspectionActivityIds = unavailableInspectionIdMap.keys.filterNotNull().toMutableList(),
                workorderActivityIds = unavailableWorkorderIdMap.keys.filterNotNull().toMutableList(),
                serviceRequestActivityIds = unavailableServiceRequestMap.keys.filterNotNull().toMutableList()
        )
    }

    /**
     * Returns the links that the server answer holds for the given ids of one type.
     */
    private suspend fun fetchActivityLinksForActivityIds(cityworksAPI: CityworksAPI, activityIds: List<String>, activityLinkType: ActivityLinkActivityType): List<ActivityLink> {

        LogUtils.i("Fetching Activity Links...")

        val activityLinksAnswer = cityworksAPI.fetchActivityLinks(activityIds, activityLinkType)
        // An answer with a null value yields no links, so those ids add nothing to the search.
        return activityLinksAnswer.value ?: return emptyList()
    }

    /**
     * Rebuilds the local saved-query table from the server list. It keeps each query's downloaded
     * flag, clears the results of queries the server no longer returns, and then deletes those
     * query rows.
     */
    suspend fun syncSavedQueries(cityworksAPI: CityworksAPI) {

        val cwExistingSavedQueries = CWSavedQueries.queryAllSavedQueries()
        // Used to carry the downloaded flag over by id. Example: local query 7 is downloaded and
        // the server still returns 7, so the new row for 7 is also marked downloaded.
        val alreadyDownloadedQueryIds = cwExistingSavedQueries.filter { it.isDownloaded }.map { it.id }
        val queryTypes = listOf(INSPECTION_QUERY_TYPE, WORKORDER_QUERY_TYPE, SERVICE_REQUEST_QUERY_TYPE)
        val answerSavedQueries = cityworksAPI.savedQueries(false, true, queryTypes)
        val cwSavedQueries: MutableList<CWSavedQueries> = ArrayList()
        (answerSavedQueries.value ?: return).let {
            for (sq in it) {
                val cwSavedQuery = CWSavedQueries()
                cwSavedQuery.createdBySid = sq.createdBySid
                cwSavedQuery.id = sq.id
                cwSavedQuery.name = sq.name
                cwSavedQuery.query = sq.query
                cwSavedQuery.queryType = sq.queryTypes
                cwSavedQuery.isDownloaded = alreadyDownloadedQueryIds.contains(sq.id)
                cwSavedQueries.add(cwSavedQuery)
            }
        }
        // These are local query ids missing from the server answer. An answer without a value
        // returns above, so local queries and their results are kept.
        val deletedSavedQueryIds = cwExistingSavedQueries.map { it.id } - cwSavedQueries.map { it.id }.toSet()

        // delete query results on the client for query id's deleted server side
        for (queryIdToDelete in deletedSavedQueryIds) {
            val cwDeletedQuery = cwExistingSavedQueries.firstOrNull { it.id == queryIdToDelete }
            LogUtils.i("Query deleted in cityworks server id: ${cwDeletedQuery?.id} type ${cwDeletedQuery?.queryType}")
            // Results are cleared only for the three known query types; the query row itself is
            // deleted below in every case.
            when (cwDeletedQuery?.queryType) {
                SERVICE_REQUEST_QUERY_TYPE -> CWServiceRequestQueryResults.TABLE.delete(false, "queryId = ?", arrayOf("${cwDeletedQuery.id}"))
                INSPECTION_QUERY_TYPE -> CWInspectionQueryResults.TABLE.delete(false, "queryId = ?", arrayOf("${cwDeletedQuery.id}"))
                WORKORDER_QUERY_TYPE -> CWWorkOrderQueryResults.TABLE.delete(false, "queryId = ?", arrayOf("${cwDeletedQuery.id}"))
            }
        }

        // Query rows are deleted after their results, and then the full server list is inserted.
        for (deletedSavedQueryId in deletedSavedQueryIds) {
            CWSavedQueries.TABLE.delete(false, "id = ?", arrayOf("$deletedSavedQueryId"))
        }
        CWSavedQueries.TABLE.bulkInsert(false, cwSavedQueries)
    }

    /**
     * Each link can produce up to two rows, one for each downloaded item at either end, with the
     * other end as the child. Example: link source 12 (item 5, inspection) to dest 40 (item 9,
     * work order), type Parent. Item 5 gets child 9 under cw_workorders, labelled Child; item 9
     * gets child 5 under cw_inspections, labelled Parent.
     */
    fun createDomainItemRelationships(activityLinks: List<ActivityLink>, allDomainItems: List<DomainItem>): List<DomainItemRelationship> {

        val domainItemRelationShips = mutableListOf<DomainItemRelationship>()

        for (activityLink in activityLinks) {

            // getParentActivityId falls back to destSid when the item is not the source, so this
            // keeps the items at either end of the link.
            val parentDomainItems = allDomainItems.filter { it.serverId == getParentActivityId(activityLink, it) }

            for (parentDomainItem in parentDomainItems) {

                // The attribute holding the relationship is taken from the parent's type; without
                // definitions the link yields no row for this parent.
                val formAttributes = CommonUtil.getAttributeDefinitionsByDomainItemType(parentDomainItem.workOrderTypeId)

                if (formAttributes != null) {

                    val childInspectionId = getChildActivityId(activityLink, parentDomainItem)

                    val childDomainItem = allDomainItems.firstOrNull { it.serverId == childInspectionId }

                    val relatedItemType = childDomainItem?.relatedItemType

                    // The child's related item type chooses which of the parent's three attributes
                    // the row belongs to; an unknown type yields none.
                    val relatedDomainItemTableName = when (relatedItemType) {
                        WorkOrdersDomainItemUtil.WORKORDER_RELATED_ITEM_TYPE ->
                            formAttributes["cw_workorders"]?.id

                        InspectionsDomainItemUtil.INSPECTION_RELATED_ITEM_TYPE ->
                            formAttributes["cw_inspections"]?.id

                        ServiceRequestDomainItemUtil.SERVICEREQUEST_RELATED_ITEM_TYPE ->
                            formAttributes["cw_servicerequests"]?.id
                        else -> null
                    }

                    // A row needs both a downloaded child and a matching attribute on the parent's
                    // type; otherwise this direction of the link is dropped.
                    if (childDomainItem != null && relatedDomainItemTableName != null) {
                        val newDomainItemRelationship = DomainItemRelationship().apply {
                            this.parentDomainItem = parentDomainItem.id
                            parentAttributeDefinition = relatedDomainItemTableName
                            this.childDomainItem = childDomainItem.id
                            status = BaseDomainItem.Status.COMPLETE
                            linkType = getActivityLinkType(activityLink, parentDomainItem).ordinal
                        }
                        // Repeated rows, for example from a link fetched from both ends, are
                        // skipped by the equals used in contains.
                        if (!domainItemRelationShips.contains(newDomainItemRelationship)) {
                            domainItemRelationShips.add(newDomainItemRelationship)
                        }
                    }
                }
            }
        }

        return domainItemRelationShips
    }

    /**
     * Links whose type is not Parent become Related. For Parent links, the item at the source end
     * is labelled Child and the item at the other end is labelled Parent.
     */
    private fun getActivityLinkType(activityLink: ActivityLink, parentDomainItem: DomainItem): UnityActivityLinkType {
        var type = UnityActivityLinkType.Related

        if (activityLink.linkType == ActivityLinkType.Parent) {
            type = if (parentDomainItem.serverId == activityLink.sourceSid?.toLong()) {
                UnityActivityLinkType.Child
            } else {
                UnityActivityLinkType.Parent
            }
        }

        return type
    }

    /**
     * Returns sourceSid when the item's serverId equals it, and destSid otherwise, so the filter
     * that calls it matches an item at either end.
     */
    private fun getParentActivityId(activityLink: ActivityLink, parentDomainItem: DomainItem): Long? {
        var parentActivityId = activityLink.sourceSid?.toLong()
        if (parentDomainItem.serverId != parentActivityId) {
            parentActivityId = activityLink.destSid?.toLong()
        }

        return parentActivityId
    }

    /**
     * Returns the end of the link opposite to the given item; an item at neither end gets destSid.
     */
    private fun getChildActivityId(activityLink: ActivityLink, parentDomainItem: DomainItem): Long? {
        return if (parentDomainItem.serverId == activityLink.destSid?.toLong()) {
            activityLink.sourceSid?.toLong()
        } else {
            activityLink.destSid?.toLong()
        }
    }

    /**
     * clearWorkActivityForQueryId
     *
     *
     * This method is used to remove "Work Activity Domain Items" for a query in locally, if those items are only related to
     * the query (In this case deleted query).
     */
    @Synchronized
    fun clearWorkActivityForQueryId(queryId: Int) {
        // When there are no results for the query, nothing happens, and the query is not marked as
        // not downloaded.
        val cwQueryResults = CWQueryResults.findResultsForQueryId(queryId)
        if (!cwQueryResults.isNullOrEmpty()) {
            // The type of the first result decides which branch runs.
            val queryType = cwQueryResults[0].queryType
            LogUtils.i("Clearing work activity for queryId $queryId")
            if(queryType == INSPECTION_QUERY_TYPE) {
                // Selects only the inspections of this query that no other query lists. Example:
                // query 3 has inspections 10 and 11, and query 5 has 11, so only 10 is deleted.
                val sqlQuery = "SELECT * from CWInspectionQueryResults where queryId = ? AND inspectionId NOT IN (SELECT inspectionId from CWInspectionQueryResults where queryId != ?)"
                val selectionArgs = arrayOf(queryId.toString(), queryId.toString())

                val inspectionsToBeDeleted = CWInspectionQueryResults.TABLE.rawQuery(ArrayList<CWInspectionQueryResults>(), false, sqlQuery, selectionArgs)
                val serverIdList = inspectionsToBeDeleted.map { "${it.inspectionId}" }

                LogUtils.i("Deleting inspections $serverIdList")

                val inspectionBaseUrl = BaseUrlHelper.getBaseUrl() + "services/Ams/Inspection/ByIds"
                // The ids are matched together with the inspection service URL built from the base
                // URL, so each lookup stays within one activity type.
                val parentInspectionDomainItemsId = DomainItem.findIdsByExternalDomainItemIdsAndBaseURL(serverIdList, inspectionBaseUrl)

                for (parentInspectionDomainItemId in parentInspectionDomainItemsId) {
                    // An item's children are deleted before the item itself.
                    DomainItem.deleteByParent(parentInspectionDomainItemId,false)
                    DomainItem.delete(parentInspectionDomainItemId, BaseDomainItem.Status.COMPLETE)
                }

                // All result rows of this query are removed, including the ones kept above because
                // another query shares them.
                CWInspectionQueryResults.TABLE.delete("queryId = ?", arrayOf("$queryId"))
            }
            if(queryType == WORKORDER_QUERY_TYPE) {
                // Same rule as for inspections: work orders listed by another query are kept.
                val sqlQuery = "SELECT * from CWWorkOrderQueryResults where queryId = ? AND workOrderSid NOT IN (SELECT workOrderSid from CWWorkOrderQueryResults where queryId != ?)"
                val selectionArgs = arrayOf(queryId.toString(), queryId.toString())

                val workOrdersToBeDeleted = CWWorkOrderQueryResults.TABLE.rawQuery(ArrayList<CWWorkOrderQueryResults>(), false, sqlQuery, selectionArgs)
                val serverIdList = workOrdersToBeDeleted.map { "${it.workOrderSid}" }

                LogUtils.i("Deleting workorders $serverIdList")

                val workOrderBaseUrl = BaseUrlHelper.getBaseUrl() + "services/Ams/WorkOrder/ByIds"
                // The results hold sids: a work order's sid is its serverId, or, for one created on
                // the device, its externalDomainItemId (see WorkOrdersDomainItemUtil).
                val parentWorkOrderDomainItemsIds = WorkOrderTable.TABLE.rawQueryIds(false,
                    "SELECT id FROM workorder WHERE CAST(COALESCE(server_id, externalDomainItemId) AS TEXT) IN (${DbUtils.getWhereTokens(serverIdList.size)}) AND externalDomainItemUrl = ?",
                    DbUtils.getSelectionArgs(serverIdList, listOf(workOrderBaseUrl)))

                // As with inspections, children are deleted before the work order itself.
                for (parentWorkOrderDomainItemsId in parentWorkOrderDomainItemsIds) {
                    DomainItem.deleteByParent(parentWorkOrderDomainItemsId, false)
                    DomainItem.delete(parentWorkOrderDomainItemsId, BaseDomainItem.Status.COMPLETE)
                }

                // Removes every result row of this query, after its work orders have been handled.
                CWWorkOrderQueryResults.TABLE.delete("queryId = ?", arrayOf("$queryId"))
            }
            if(queryType == SERVICE_REQUEST_QUERY_TYPE) {
                // As above: service requests also returned by another query are kept.
                val sqlQuery = "SELECT * from CWServiceRequestQueryResults where queryId = ? AND requestId NOT IN (SELECT requestId from CWServiceRequestQueryResults where queryId != ?)"
                val selectionArgs = arrayOf(queryId.toString(), queryId.toString())

                val serviceRequestsToBeDeleted = CWServiceRequestQueryResults.TABLE.rawQuery(ArrayList<CWServiceRequestQueryResults>(), false, sqlQuery, selectionArgs)
                val serverIdList = serviceRequestsToBeDeleted.map { "${it.requestId}" }

                val serviceRequestBaseUrl = BaseUrlHelper.getBaseUrl() + "services/Ams/ServiceRequest/ByIds"
                // The service request URL keeps the id match within service requests.
                val parentServiceRequestDomainItemsIds = DomainItem.findIdsByExternalDomainItemIdsAndBaseURL(serverIdList, serviceRequestBaseUrl)

                for (parentServiceRequestDomainItemId in parentServiceRequestDomainItemsIds) {
                    DomainItem.deleteByParent(parentServiceRequestDomainItemId, false)
                    DomainItem.delete(parentServiceRequestDomainItemId, BaseDomainItem.Status.COMPLETE)
                }

                // Removes every result row of this query once the unshared items are gone.
                CWServiceRequestQueryResults.TABLE.delete("queryId = ?", arrayOf("$queryId"))
            }
            // Runs after whichever branch matched, and also when the stored type matches none of
            // them.
            CWSavedQueries.markNotDownloaded(queryId)
        }
    }
}
