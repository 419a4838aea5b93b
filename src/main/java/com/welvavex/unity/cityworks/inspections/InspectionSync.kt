/*
 * Downloads Cityworks inspections and stores them locally as domain items, along with their
 * templates, comments, labor and equipment costs, answers, asset child items and relationships.
 * `sync` handles the default query (-1) and then each saved "Inspection" query marked as
 * downloaded. It skips inspections that still have unsynced local changes and any id already
 * returned by an earlier query. `syncInspectionForQueryId` handles a single query, then follows
 * activity links to pull in related inspections, work orders and service requests, writes the
 * relationships, marks the query downloaded and stores attachments. Both paths first record
 * (queryId, inspectionId) rows through `fetchInspectionIdsForQueryId` and then call
 * `fetchAndPersistInspections`, which prunes those rows and rebuilds the shared
 * `assetTypeToMapLayerMap` on every call.
 */
package com.welvavex.unity.cityworks.inspections

import android.content.ContentValues
import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.CityworksAPIService
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.InspectionBase
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.cityworks.api.models.entity.AssetAlias
import com.welvavex.cityworks.api.models.form.InspectionAnswer
import com.welvavex.cityworks.api.models.inspection.CommentActivityType
import com.welvavex.cityworks.api.models.inspection.CommentRecord
import com.welvavex.cityworks.api.models.inspection.CommentsByIds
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
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.MapLayerEntry
import com.welvavex.unity.cityworks.inspections.observations.ObservationDefinitions
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestSync
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate
import com.welvavex.unity.cityworks.sql.work.CWInspectionQueryResults
import com.welvavex.unity.cityworks.sql.work.CWQueryResults
import com.welvavex.unity.cityworks.sql.work.CWSavedQueries
import com.welvavex.unity.cityworks.sql.work.CityworksInspectionAnswers
import com.welvavex.unity.cityworks.workorders.WorkOrderSync
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.AttachmentDataUtils
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.json.work.AvailableAttachmentJson
import com.welvavex.util.android.JsonUtils
import com.welvavex.common.db.DbUtils
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * A singleton with no per-call instance state, so `assetTypeToMapLayerMap` is shared by every
 * caller and holds whatever the most recent `fetchAndPersistInspections` call resolved.
 */
object InspectionSync {

  /**
   * Tag Inspection DomainItems with mapLayerEntry -> AssetAliases
   */
  var assetTypeToMapLayerMap: Map<String, MapLayerEntry> = HashMap()

   /**
   * This function will perform sync operations related with fetching the inspections
   * for both default query and other queries which is marked as downloaded.
   * Output from this function is list of inspection domain items which are downloaded recently.
   */
  suspend fun sync(
    cityworksAPI: CityworksAPI,
    userId: Long,
    employeeSid: Int
  ): List<DomainItem> {
    // Maps each query id to the full id list it returned. Later saved queries check every list
    // stored here, so an inspection is fetched at most once per `sync` run, under the first query
    // that returned it.
    val mutableMapOfInspectionIds = mutableMapOf<Int, List<Int>>()
    val allInspectionDomainItems = mutableListOf<DomainItem>()
    // External ids of local inspections whose SYNC_STATUS is "UNSYNCED". These ids are removed
    // from every download list, so the server copy never replaces a locally edited inspection that
    // has not been sent yet.
    val unSyncedInspectionDomainItemIds = getUnSyncedInspectionDomainItems()

    // Cleanup operation: keep only the query results of unsynced inspections
    val whereCondition = "inspectionId NOT IN (${DbUtils.getWhereTokens(unSyncedInspectionDomainItemIds.size)})"
    // Clears all stored query-result rows except those belonging to unsynced inspections. Unsynced
    // inspections are not refetched, so their rows would not otherwise be written again.
    CWInspectionQueryResults.TABLE.delete(whereCondition, unSyncedInspectionDomainItemIds.map { it.toString() }.toTypedArray())

    // Fetch and Process the default inspections (query id -1)
    val defaultInspectionIds = fetchInspectionIdsForQueryId(
      cityworksAPI,
      employeeSid,
      -1
    ) ?: listOf()

    // The default list is stored before filtering, so saved queries below also skip default ids,
    // including unsynced ones.
    mutableMapOfInspectionIds[-1] = defaultInspectionIds

    // For example, default ids [10, 11, 12] with unsynced [11] leave [10, 12] to download.
    val filteredDefaultInspectionIds = defaultInspectionIds.minus(unSyncedInspectionDomainItemIds)

    val defaultInspectionDomainItems: List<DomainItem> =
      fetchAndPersistInspections(cityworksAPI, filteredDefaultInspectionIds, userId, employeeSid, -1)
    allInspectionDomainItems.addAll(defaultInspectionDomainItems)

    // Collects saved query ids whose id fetch returned null, which happens only when the user
    // query request fails.
    val listOfFailedQueryIds = mutableListOf<Int>()

    // Query for those queries which is marked as downloaded.
    val queriesTobeDownloaded = CWSavedQueries.findDownloadedQueriesByType("Inspection")

    // Fetch and Process other queries inspections
    queriesTobeDownloaded.forEach { savedQuery ->
      val inspQueryId = savedQuery.id!!
      // A null result means the request failed. An empty list is a successful query with no
      // results and is handled like any other list.
      val queryInspectionIds = fetchInspectionIdsForQueryId(cityworksAPI, employeeSid, inspQueryId)
      if (queryInspectionIds != null) {
        // For example, query ids [12, 13, 14], unsynced [14] and default ids [12] leave [13]. The
        // stored lists are flattened again for each candidate id.
        val filteredQueryInspectionIds =
          queryInspectionIds.minus(unSyncedInspectionDomainItemIds).filter { queryInspId ->
            !mutableMapOfInspectionIds.values.flatten().contains(queryInspId)
          }
        val queryInspDomainItems: List<DomainItem> = fetchAndPersistInspections(
          cityworksAPI,
          filteredQueryInspectionIds,
          userId,
          employeeSid,
          inspQueryId
        )
        allInspectionDomainItems.addAll(queryInspDomainItems)
        // Add current query entry to mutableMapOfInspectionIds
        mutableMapOfInspectionIds[inspQueryId] = queryInspectionIds
      } else {
        // The query is skipped and nothing is recorded for it in `mutableMapOfInspectionIds`.
        listOfFailedQueryIds.add(inspQueryId)
      }
    }

    // Mark the saved queries which failed to download as not downloaded
    listOfFailedQueryIds.filter { it != -1 }.forEach { failedQueryId ->
      CWSavedQueries.markNotDownloaded(failedQueryId)
    }
    // Contains only inspections downloaded directly by a query. Unlike `syncInspectionForQueryId`,
    // this path does not follow linked activities or store attachments.
    return allInspectionDomainItems
  }

  /**
   * Runs `syncInspectionForQueryId` inside `runBlocking`, so the calling thread waits until the
   * whole sync, including attachments, finishes. It then clears the `ConfigData` memory cache and
   * returns the count.
   */
  fun syncInspectionForQueryIdAsync(queryId: Int): Int {
    var result = 0
        runBlocking {
          result = syncInspectionForQueryId(queryId)
        }
    // Remove all resources from memory cache
    ConfigData.clearCache()
    return result
  }

  /**
   * This method will perform both activity linking, attachment and inspection, workorder, service request
   * download operations for this particular query.
   */
  internal suspend fun syncInspectionForQueryId(
    queryId: Int
  ): Int {
    // The API client, employee sid and user id come from the current base URL and `State`, not
    // from parameters; the sid and user id are converted with `toInt` and `toLong`.
    val baseUrl = BaseUrlHelper.getBaseUrl()
    val cityworksAPI = CityworksAPIService(baseUrl)
        val employeeInfoEmpSid = State.getInstance().currentCityworksEmployeeSid.toInt()
        val employeeInfoUserId = State.getInstance().currentUserId.toLong()

        // Only unsynced ids are filtered here. Ids that other queries also return are downloaded
        // again and persisted with this `queryId`.
        val unSyncedInspectionDomainItemIds = getUnSyncedInspectionDomainItems()
        val queryInspectionIds =
          fetchInspectionIdsForQueryId(cityworksAPI, employeeInfoEmpSid, queryId) ?: run {
            // A failed id fetch marks the query not downloaded and returns 0 without syncing.
            CWSavedQueries.markNotDownloaded(queryId)
            // This `return` leaves `syncInspectionForQueryId` itself from inside the `run` block,
            // so no sync, linking or attachment work happens for a failed query.
            return 0
          }
        val filteredQueryInspectionIds = queryInspectionIds.minus(unSyncedInspectionDomainItemIds)

        // These are the inspections this query downloaded. Their external ids seed the
        // activity-link search below.
        val allInspectionDomainItems = fetchAndPersistInspections(
          cityworksAPI,
          filteredQueryInspectionIds,
          employeeInfoUserId,
          employeeInfoEmpSid,
          queryId
        )

        val allDomainItems= mutableListOf<DomainItem>()
        allDomainItems.addAll(allInspectionDomainItems)

        // Activity Linking
        val initialActivities = ActivityIds(
          allInspectionDomainItems.mapNotNull { it.externalDomainItemId }.toMutableList(),
          mutableListOf(),
          mutableListOf()
        )
        // Starts with empty link lists for inspections, work orders and service requests.
        val initialActivityLinks = ActivityLinks(
          mutableListOf(),
          mutableListOf(),
          mutableListOf()
        )

        // The starting result has empty unavailable ids and empty links. Only `initialActivities`
        // carries the ids to begin from.
        val initialResult = ActivityIdLinkModel(
          ActivityIds(mutableListOf(), mutableListOf(), mutableListOf()),
          initialActivityLinks
        )

    // The returned model supplies both the links between activities and, for each activity type,
    // the ids reported as unavailable. Both are used below.
    val aggregatedActivityLinks =
      AllActivitySync.fetchActivityLinksRecursively(initialActivities, initialResult, cityworksAPI, allInspectionDomainItems)

    val activityLinks: ActivityLinks = aggregatedActivityLinks.activityLinks

        // Inspections that linked activities point to but the result reports as unavailable. They
        // are fetched with a null `queryId`, so they are not tied to this query and no
        // query-result rows are pruned for them.
        val unAvailableInspectionIds = aggregatedActivityLinks.unavailableActivityIds.inspectionActivityIds.map { it.toInt() }
        val otherUserRelatedInspectionDomainItems = fetchAndPersistInspections(
          cityworksAPI,
          unAvailableInspectionIds,
          employeeInfoUserId,
          employeeInfoEmpSid,
          null
        )
        LogUtils.i("otherUserRelatedInspectionDomainItems $otherUserRelatedInspectionDomainItems ${otherUserRelatedInspectionDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedInspectionDomainItems)

        //  --------- Fetch Related workOrders and ServiceRequests --------
       val unAvailableWorkOrderIds = aggregatedActivityLinks.unavailableActivityIds.workorderActivityIds
        // Related work orders are fetched the same way, with a null `queryId`. Their ids are
        // passed as they are, while inspection and service request ids are converted to `Int`
        // first.
        val otherUserRelatedWorkorderDomainItems = WorkOrderSync.fetchAndPersistWorkorders(cityworksAPI, unAvailableWorkOrderIds, employeeInfoUserId, employeeInfoEmpSid, null)
        LogUtils.i("otherUserRelatedWorkorderDomainItems $otherUserRelatedWorkorderDomainItems ${otherUserRelatedWorkorderDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedWorkorderDomainItems)

        val unAvailableServiceRequestIds = aggregatedActivityLinks.unavailableActivityIds.serviceRequestActivityIds.map { it.toInt() }
        // Related service requests, converted to `Int` ids, are also fetched without a query id.
        val otherUserRelatedServiceRequestDomainItems = ServiceRequestSync.fetchAndPersistServiceRequests(
          cityworksAPI,
          unAvailableServiceRequestIds,
          employeeInfoUserId,
          employeeInfoEmpSid,
          null
        )
        LogUtils.i("otherUserRelatedServiceRequestDomainItems $otherUserRelatedServiceRequestDomainItems ${otherUserRelatedServiceRequestDomainItems.size}")
        allDomainItems.addAll(otherUserRelatedServiceRequestDomainItems)

        // Create Relationship
        val allActivityLinks = activityLinks.inspectionActivityLinks +
                activityLinks.workorderActivityLinks +
                activityLinks.serviceRequestActivityLinks

        val domainItemRelationship =
          AllActivitySync.createDomainItemRelationships(allActivityLinks, allDomainItems)

        // Manage and persist relationships
        val allUserRelatedInspectionDomainItems = allInspectionDomainItems + otherUserRelatedInspectionDomainItems
        // Existing relationships are removed only for this query's inspections and the related
        // inspections, before the newly built relationships are inserted.
        AllActivitySync.removeExistingRelationshipForActivities(allUserRelatedInspectionDomainItems.map { it.externalDomainItemId })

        DomainItemRelationship.TABLE.bulkInsert(false, domainItemRelationship)

        // Update Queries table to indicate which query the inspections are downloaded
        val contentValues = ContentValues()
        // `isDownloaded` is set to 1 on the saved query row whose id matches `queryId`.
        contentValues.put("isDownloaded", 1)
        // Set only after the items and relationships above are stored.
        CWSavedQueries.TABLE.update(false, "id = ?", arrayOf(queryId.toString()), contentValues)

        // Sync Attachments for inspection
        LogUtils.i("Persist Inspection Attachments...")
        // Attachments are stored only for inspections, both query and related. Related work orders
        // and service requests get none here.
        persistInspectionAttachments(cityworksAPI, allUserRelatedInspectionDomainItems)
        // Counts downloaded query inspections plus unsynced local matches. For example, query ids
        // [1, 2, 3, 4], unsynced [4], and id 3 not returned by the inspection fetch give 2 + 1 =
        // 3. Related items are not counted.
        return allInspectionDomainItems.size + queryInspectionIds.intersect(unSyncedInspectionDomainItemIds).size
  }

  /**
   * Query -1 builds the default request from the inspection status domain and never returns null.
   * Any other id runs the saved user query, stores its raw result, and returns null on failure.
   * Both paths insert (queryId, inspectionId) rows into `CWInspectionQueryResults`.
   */
  suspend fun fetchInspectionIdsForQueryId(cityworksAPI: CityworksAPI, employeeSid: Int, queryId: Int): List<Int>? {
    if (queryId == -1) {
      // Get all available status list from domain
      val statusDomainValues = ConfigData.domainValues["city_works_inspection_status"]?.values
      val statusList = statusDomainValues?.map { it.id.toString() }
     val statusCodeDescJson = PrefUtils.getLocalInstance().getStringPref(
        State.UserSpecificPrefs.pk_cityworks_insp_end_status.name, ""
      )
      // If the domain is missing, the status list is empty. The end-status preference is applied
      // only when both the preference and the domain list exist. For example, statuses [A, B] with
      // a stored end code B send [A].
      var filteredInspectionStatusList = statusList ?: listOf()
      if (statusCodeDescJson.isNotEmpty() && statusList != null) {
        // The preference holds a serialized `CodeDesc`. Malformed JSON makes `decodeFromString`
        // throw, which ends this call.
        val codeDescription = Json.decodeFromString(CodeDesc.serializer(), statusCodeDescJson)
        filteredInspectionStatusList = statusList.filter { it -> it != codeDescription.code }
      }
      LogUtils.i("Inspection Ids")
      LogUtils.i("-----")
      val inspectionQueryResponse =
        cityworksAPI.fetchDefaultInspectionQueryResponse(
          employeeSid,
          statusList = filteredInspectionStatusList
        )
      val defaultInspectionIds =
        inspectionQueryResponse.value?.value?.results?.map { it.inspectionId!!.toInt() } ?: listOf()
      defaultInspectionIds.forEach { inspectionId -> LogUtils.i("$inspectionId") }
      LogUtils.i("")

      // Persist the inspection ids of the query
      val inspectionQueryResultTableObjects: List<CWInspectionQueryResults> =
        defaultInspectionIds.map { inspectionId ->
          val cwInspectionQueryResultTableObject = CWInspectionQueryResults()
          cwInspectionQueryResultTableObject.queryId = -1
          cwInspectionQueryResultTableObject.inspectionId = inspectionId
          cwInspectionQueryResultTableObject
        }
      CWInspectionQueryResults.TABLE.bulkInsert(false, inspectionQueryResultTableObjects)
      return defaultInspectionIds
    } else {
      val inspectionUserQueryResponse =
        cityworksAPI.fetchInspectionUserQueryResponse(queryId)
      // This failure is the only null return. Both callers respond by marking the query not
      // downloaded.
      if (inspectionUserQueryResponse.isFailure) {
        LogUtils.i("Failed to Download InspectionIds for QueryId $queryId")
        return null
      }
      // Persist query response into Local DB
      val cwTblQueryResultsInstance = CWQueryResults()
      cwTblQueryResultsInstance.queryId = queryId
      cwTblQueryResultsInstance.queryType = "Inspection"
      // The raw response's `toString` form is stored with the query id and the type "Inspection".
      cwTblQueryResultsInstance.resultJson = inspectionUserQueryResponse.value.toString()
      CWQueryResults.TABLE.insert(false, cwTblQueryResultsInstance)
      val queryInspectionIds =
        inspectionUserQueryResponse.value?.value?.results?.map { it.inspectionId!!.toInt() } ?: listOf()

      // Persist the inspection ids of the query
      val inspectionQueryResultTableObjects: List<CWInspectionQueryResults> =
        queryInspectionIds.map { inspectionId ->
          val cwInspectionQueryResultTableObject = CWInspectionQueryResults()
          cwInspectionQueryResultTableObject.queryId = queryId
          cwInspectionQueryResultTableObject.inspectionId = inspectionId
          cwInspectionQueryResultTableObject
        }
      CWInspectionQueryResults.TABLE.bulkInsert(false, inspectionQueryResultTableObjects)
      // The unfiltered ids are returned. Callers remove unsynced ids themselves.
      return queryInspectionIds
    }
  }

  /**
   * Reads every stored Cityworks inspection, keeps those with SYNC_STATUS "UNSYNCED", and returns
   * their external ids as `Int`. Items with no external id are dropped.
   */
  private fun getUnSyncedInspectionDomainItems() : List<Int>{
    return InspectionsDomainItemUtil.findAllCityworksInspections()
        .filter { it.get("SYNC_STATUS") == "UNSYNCED" }
        .mapNotNull { it.externalDomainItemId?.toInt() }
  }


 /**
  * The shared download pipeline runs inspections, query-result pruning, missing templates, entity
  * types, asset aliases, comments, costs, persistence and answers, in that order. A null `queryId`
  * marks related items and skips all query-result pruning.
  */
 suspend fun fetchAndPersistInspections(
    cityworksAPI: CityworksAPI,
    inspectionIds: List<Int>,
    userId: Long,
    employeeSid: Int,
    queryId : Int?
  ): List<DomainItem> {
    // fetch inspection
    LogUtils.i("Inspections")
    LogUtils.i("-----")
    // All ids go in one request. A missing response value gives an empty list, so with a non-null
    // `queryId` every requested id is then pruned below.
    val inspectionsResponse = cityworksAPI.fetchInspections(inspectionIds)
    val inspections = inspectionsResponse.value?: listOf()
    inspections.forEach { inspection ->
      LogUtils.i("${inspection.inspectionId}, ${inspection.inspTemplateName}, ${inspection.inspTemplateId}, ${inspection.status}")
    }
    LogUtils.i("")

    if(queryId != null) {
      // Insp Ids retrieved from InspQueryResults which are not found from inspections query are must be deleted from queryResults
      val inspectionIdsToBeDeleted = inspectionIds.minus(inspections.mapNotNull { it.inspectionId }.toSet())
        .map { it ->
          it.toString()
        }
      val whereCondition = "queryId = $queryId AND inspectionId IN (${DbUtils.getWhereTokens(inspectionIdsToBeDeleted.size)})"
      CWInspectionQueryResults.TABLE.delete(whereCondition, inspectionIdsToBeDeleted.toTypedArray())
    }
    // Distinct template ids of the returned inspections, used both for downloading missing
    // templates and for the entity-type lookup.
    val inspectionTemplateIds = inspections.mapNotNull { it.inspTemplateId }.toSet().toList()

    // fetch inspection template
    LogUtils.i("Inspection Template Ids")
    LogUtils.i("-----")

    inspectionTemplateIds.forEach { inspTemplateId -> LogUtils.i("$inspTemplateId") }
    LogUtils.i("")

    // Templates already stored locally. Only ids missing from this list are requested.
    val downloadedInspectionTemplateIds = CWInspectionTemplate.findAllTemplates().map { it.inspTemplateId }

    val inspectionTemplateIdToDownload =
      inspectionTemplateIds.minus(downloadedInspectionTemplateIds)

    // These start as every returned inspection and are narrowed only when some requested templates
    // cannot be fetched.
    var filteredInspections = inspections
    var filteredInspectionIds = inspections.mapNotNull { it.inspectionId }

    /**
     * fetch inspection template for inspection which is not previously downloaded
     */
    if (inspectionTemplateIdToDownload.isNotEmpty()) {
      LogUtils.i("Inspection Templates")
      LogUtils.i("-----")
      val inspectionTemplatesResponse =
        cityworksAPI.fetchInspectionTemplates(inspectionTemplateIdToDownload)
      val inspectionTemplates = inspectionTemplatesResponse.value ?: listOf()

      // For example, needing [T1, T2] and receiving only T1 drops every inspection using T2 from
      // persistence, comments, costs and answers.
      if (inspectionTemplates.size != inspectionTemplateIdToDownload.size) {
       val inspectionTemplateToBeRemoved = inspectionTemplateIdToDownload.minus(inspectionTemplates.map { it.inspTemplateId })
        LogUtils.w("Inspection templates not found for template Ids $inspectionTemplateToBeRemoved")
        filteredInspections = inspections.filter { !inspectionTemplateToBeRemoved.contains(it.inspTemplateId) }
        filteredInspectionIds = filteredInspections.mapNotNull { it.inspectionId }

        if (queryId != null) {
          val inspectionIdsToBeDeletedFromQueryResults = inspections.filter { inspectionTemplateToBeRemoved.contains(it.inspTemplateId) }.map { it.inspectionId }
          // These rows are matched on the `inspectionId` column alone, not on `queryId`.
          CWInspectionQueryResults.TABLE.delete(false, CWInspectionQueryResults.TABLE.getColumn("inspectionId"), inspectionIdsToBeDeletedFromQueryResults)
        }
      }

      // Universal custom fields, crew costs and activity templates are fetched only when new
      // templates actually arrived.
      if (inspectionTemplates.isNotEmpty()) {
        inspectionTemplates.forEach { inspectionTemplate ->
          LogUtils.i("${inspectionTemplate.inspTemplateId}, ${inspectionTemplate.inspTemplateName}")
        }

        val universalCustomFieldsMap = CommonConfigSync.fetchUniversalCustomFields(cityworksAPI)
        CommonConfigSync.fetchAndPersistCrewCostAndActivityTemplates(
          cityworksAPI,
          employeeSid,
          userId,
          inspectionTemplates,
          emptyList(),
          universalCustomFieldsMap
        )
        LogUtils.i("")
      }
    }

    // fetch inspection template entity
    LogUtils.i("Inspection Templates Entities")
    LogUtils.i("-----")
    // Entity types are requested for all template ids, including templates already stored, because
    // the alias map below is rebuilt on every call.
    val inspectionEntitiesTypesResponse =
      cityworksAPI.fetchInspectionTemplatesEntityTypes(inspectionTemplateIds)
    val inspectionEntitiesTypes = inspectionEntitiesTypesResponse.value ?: listOf()
    inspectionEntitiesTypes.forEach { inspectionEntityType ->
      LogUtils.i("${inspectionEntityType.inspTemplateId}, ${inspectionEntityType.applyToEntity}")
    }
    LogUtils.i("")

    // fetch asset aliases
    LogUtils.i("Asset Aliases")
    LogUtils.i("-----")
    // Names of the entities the templates apply to. Only aliases for these names are kept.
    val requiredApplyToEntities = inspectionEntitiesTypes.map { it.applyToEntity }.toSet()
    val assetAliasesResponse = cityworksAPI.fetchEntityAliases()
    val assetAliases = assetAliasesResponse.value ?: listOf()
    val assetAliasesFilteredResponse =
      assetAliases.filter { requiredApplyToEntities.contains(it.assetName) }
    assetAliasesFilteredResponse.forEach { assetAlias ->
      LogUtils.i("Asset Name: ${assetAlias.assetName} ->")
      assetAlias.aliasNames?.forEach { aliasName ->
        LogUtils.i("  Alias Name: $aliasName")
      }
      LogUtils.i("-----")
    }


    // Resolve AssetAlias map to appropriate mapLayer
    assetTypeToMapLayerMap = resolveMapLayers(assetAliasesFilteredResponse)
    //fetch inspectionComments
    LogUtils.i("Inspection Comments")
    LogUtils.i("-----")
    // Comments are requested only for inspections that survived the template check.
    val commentsByIds = CommentsByIds(filteredInspectionIds.map { it.toString() }, CommentActivityType.Inspection)
    val inspectionCommentsResponse = cityworksAPI.fetchCommentsByIds(commentsByIds)
    val inspectionIdToCommentListMap = mutableMapOf<String, String>()
    val inspectionsIdsWithCommentsListMap : Map<String, List<CommentRecord>>? = inspectionCommentsResponse.value
    if (inspectionsIdsWithCommentsListMap != null) {
      // Only inspections with a non-empty comment list get an entry.
      inspectionsIdsWithCommentsListMap.forEach { (inspectionId, commentList) ->
        if (commentList.isNotEmpty()) {
          var comment = ""
          // Each non-empty comment adds "By author : date", a newline, the text and a newline.
          // Every entry except index 0 is prefixed with a newline, so if the first comment is
          // empty the text starts with a newline. If all comments are empty, an empty string is
          // still stored.
          commentList.forEachIndexed { index, commentRecord ->
            val concatenatedComment = commentRecord.comments ?: ""
            if (concatenatedComment.isNotEmpty()) {
              comment += "${if (index == 0) "" else "\n"}By ${commentRecord.authorName} : ${JsonUtils.convertFromCityworksGenericCommentsDateFormat(commentRecord.dateCreated)}\n${concatenatedComment}\n"
            }
          }
          inspectionIdToCommentListMap[inspectionId] = comment
        }
      }
    }

    inspectionIdToCommentListMap.forEach { (id, comment) ->
      LogUtils.i("Id- $id, Comment - $comment")
    }

    LogUtils.i("")
    //fetch inspectionLabourCost
    LogUtils.i("Inspection Labor Costs")
    LogUtils.i("-----")
    val inspectionLabourCostResponse = cityworksAPI.fetchInspectionLaborCosts(filteredInspectionIds)
    val inspectionLabourCosts = inspectionLabourCostResponse.value ?: listOf()
    val inspectionIdToLabourCostMap = mutableMapOf<Int, MutableList<InspectionLaborCost>>()
    inspectionLabourCosts.forEach { inspectionLabourCost ->
      LogUtils.i("${inspectionLabourCost.inspectionId}, ${inspectionLabourCost.laborName}")
      // Labor costs are grouped by inspection id, and costs with a null inspection id are grouped
      // under 0.
      inspectionIdToLabourCostMap.getOrPut(inspectionLabourCost.inspectionId ?: 0) { mutableListOf() }.add(inspectionLabourCost)
    }
    LogUtils.i("")

    //fetch inspectionEquipmentCost
    LogUtils.i("Inspection Equipment Costs")
    LogUtils.i("-----")
    val inspectionEquipmentCostResponse = cityworksAPI.fetchInspectionEquipmentCosts(filteredInspectionIds)
    val inspectionEquipmentCosts = inspectionEquipmentCostResponse.value ?: listOf()
    val inspectionIdToEquipmentCostMap = mutableMapOf<Int, MutableList<InspectionEquipmentCost>>()
    inspectionEquipmentCosts.forEach { inspectionEquipmentCost ->
      LogUtils.i("${inspectionEquipmentCost.inspectionId}, ${inspectionEquipmentCost.equipmentCostId}")
      // Equipment costs are grouped the same way, with a null id grouped under 0.
      inspectionIdToEquipmentCostMap.getOrPut(inspectionEquipmentCost.inspectionId ?: 0) { mutableListOf() }.add(inspectionEquipmentCost)
    }
    LogUtils.i("")

    // save or update in DB.
    LogUtils.i("Persist Inspection...")
    // The comment and cost maps are keyed by inspection id and joined to the inspections during
    // conversion. `queryId` is passed through so the domain items can be tagged with it.
    val inspectionDomainItems =
      persistInspections(
        userId,
        filteredInspections,
        inspectionIdToCommentListMap,
        inspectionIdToLabourCostMap,
        inspectionIdToEquipmentCostMap,
        assetTypeToMapLayerMap, queryId
      )

    // fetch Inspection Answers
    LogUtils.i("Inspection Answers...")
    // Answers are fetched after the domain items are stored, because `persistInspectionAnswers`
    // reads the stored inspections.
    val inspectionAnswersResponse = cityworksAPI.fetchInspectionAnswers(filteredInspectionIds)
    val inspectionAnswers = inspectionAnswersResponse.value ?: listOf()
    LogUtils.i("Received ${inspectionAnswers.size} Inspection Answers")

    persistInspectionAnswers(inspectionAnswers)

    return inspectionDomainItems
  }

  /**
   * For each asset, it looks for a map layer by asset name, then by the first alias name that has
   * one. Every alias name, but not the asset name itself, maps to that layer. For example, asset X
   * with aliases [a, b], no layer for X and layer L for b gives a→L and b→L. Assets with no layer
   * found add nothing.
   */
  private fun resolveMapLayers(assetAliases: List<AssetAlias>): Map<String, MapLayerEntry> {
    val mapLayersMap = mutableMapOf<String, MapLayerEntry>()
    assetAliases.forEach { assetAlias ->
      val assetName = assetAlias.assetName ?: ""
      val aliasNames = assetAlias.aliasNames ?: listOf()
      val mapLayerForSelfName = CommonUtil.findMapLayer(assetName)
      val assetMapLayer = mapLayerForSelfName ?: aliasNames.firstNotNullOfOrNull { aliasName ->
        CommonUtil.findMapLayer(aliasName)
      }
      if (assetMapLayer != null) {
        aliasNames.forEach { aliasName ->
          mapLayersMap[aliasName] = assetMapLayer
        }
      }
    }
    return mapLayersMap
  }

  /**
   * Converts and upserts the inspection domain items, then builds asset child items for each
   * template and links each new child to its parent inspection.
   */
  private fun persistInspections(
    employeeUserId: Long,
    inspections: List<InspectionBase>,
    inspectionIdToCommentListMap: Map<String, String>,
    inspectionIdToLabourCostMap: Map<Int, List<InspectionLaborCost>>,
    inspectionIdToEquipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
    tagsMap: Map<String, MapLayerEntry>,
    qryId : Int?
  ): List<DomainItem> {

    // A related URL built from the base URL and handed to the domain-item converters.
    val relatedBaseUrl = BaseUrlHelper.getBaseUrl()+ "services/Ams/Inspection/ByIds"
    val inspectionDomainItems: List<DomainItem> =
      InspectionsDomainItemUtil.convertCityworksInspectionsToDomainItems(
        employeeUserId,
        inspections,
        inspectionIdToCommentListMap,
        relatedBaseUrl,
        inspectionIdToLabourCostMap,
        inspectionIdToEquipmentCostMap, qryId
      )

    val inspectionIdToDomainItemIdMap = mutableMapOf<Long, Long>()

    val newAssociatedDomainItems = mutableListOf<DomainItem>()
    val newDomainItemRelationships = mutableListOf<DomainItemRelationship>()

    inspectionDomainItems.forEach { domainItem ->
      inspectionIdToDomainItemIdMap[domainItem.externalId!!.toLong()] = domainItem.id
      domainItem.set("lastSyncedTime", System.currentTimeMillis())
      if (!WorkData.updateWorkOrder(domainItem)) {
        WorkData.insertWorkOrder(domainItem)
      }
    }

    val templateWiseInspectionDomainItem: List<DomainItem> =
      inspectionDomainItems.distinctBy { it.get("inspTemplateId") }
    templateWiseInspectionDomainItem.forEach() {
      val attributeDefinitions =
        CommonUtil.getAttributeDefinitionsByDomainItemType(it.workOrderTypeId)?.values
      val assetAttributeDefinition =
        attributeDefinitions?.firstOrNull { attrib ->
          attrib.columnName == "assetToInspect"
        }

      // External ids of every inspection sharing the representative's template. Only those
      // inspections are converted into asset items.
      val templateInspectionIds = inspectionDomainItems
        .filter { item -> item.get("inspTemplateId") == it.get("inspTemplateId") }
        .mapNotNull { item -> item.externalId?.toString() }
      val attributeBasedDomainItems: List<DomainItem> =
        InspectionsDomainItemUtil.convertCityworksInspectionsToAssociatedAssets(
          employeeUserId,
          inspections.filter { insp -> templateInspectionIds.contains(insp.inspectionId?.toString()) },
          assetAttributeDefinition,
          relatedBaseUrl,
          tagsMap,  qryId
        )
      attributeBasedDomainItems.forEach { domainItem ->
        domainItem.set("lastSyncedTime", System.currentTimeMillis())
      }

      // `updateWorkOrder` runs on every asset item here. Items it updates already exist, and only
      // the ones it does not update are treated as new, receiving relationships and the bulk
      // insert below.
      val attributeBasedDomainItemsNotInDb =
        attributeBasedDomainItems.filter { !WorkData.updateWorkOrder(it) }

      attributeBasedDomainItemsNotInDb.forEach() { childDomainItem ->

        val inspectionAssetDomainItemRelationship = DomainItemRelationship()
        inspectionAssetDomainItemRelationship.setParentAttributeDefinition(assetAttributeDefinition?.id)
        inspectionAssetDomainItemRelationship.setParentDomainItem(
          inspectionIdToDomainItemIdMap[childDomainItem.externalId!!.toLong()] ?: -1L
        )
        inspectionAssetDomainItemRelationship.setChildDomainItem(childDomainItem.id)
        inspectionAssetDomainItemRelationship.setStatus(BaseDomainItem.Status.COMPLETE)
        newDomainItemRelationships.add(inspectionAssetDomainItemRelationship)

      }
      newAssociatedDomainItems.addAll(attributeBasedDomainItemsNotInDb)
    }

    // persist asset domain items
    WorkOrderTable.TABLE.bulkInsert(false, newAssociatedDomainItems)
    // New asset items and their relationships are inserted together after all templates are
    // processed.
    DomainItemRelationship.TABLE.bulkInsert(false, newDomainItemRelationships)


    return inspectionDomainItems
  }

  /**
   * Returns early when no Cityworks inspections are stored. Otherwise it converts the answers
   * against all stored inspections, not only the ones just downloaded. External ids that are not
   * numeric become 0 in the emptiness check.
   */
  fun persistInspectionAnswers(inspectionAnswers: List<InspectionAnswer>, isNewInspection: Boolean = false) {
    //Observation values sync
    val inspectionDomainItems = InspectionsDomainItemUtil.findAllCityworksInspections()
    val inspectionIds =
      inspectionDomainItems.mapNotNull { it.externalDomainItemId }.map {
        it.toIntOrNull() ?: 0
      }
    if (inspectionIds.isEmpty()) {
      return
    }
    val cityworksAnswerList =
      ObservationDefinitions.convertInspectionAnswersToValuesJson(inspectionAnswers, inspectionDomainItems)
    CityworksInspectionAnswers.TABLE.bulkInsert(false, cityworksAnswerList)
  }

  suspend fun persistInspectionAttachments(cityworksAPI: CityworksAPI, allInspectionDomainItems: List<DomainItem>) {

    // These are external inspection ids for the attachment request. Items without an external id
    // are skipped.
    val inspectionIds =
      allInspectionDomainItems.mapNotNull { it.externalDomainItemId?.toInt() }
    LogUtils.i("Inspection Attachments")
    LogUtils.i("-----")
    val inspectionAttachmentsResponse = cityworksAPI.fetchInspectionAttachments(inspectionIds)
    val inspectionAttachments = inspectionAttachmentsResponse.value ?: listOf()
    inspectionAttachments.forEach { inspectionAttachment ->
      LogUtils.i("${inspectionAttachment.inspectionId}, ${inspectionAttachment.attachment}")
    }
    LogUtils.i("")

    val persistAttachments: MutableList<AvailableAttachmentJson> = ArrayList()
    val inspectionDomainItemIds: List<Long> = allInspectionDomainItems.map { it.id }
    // Global ids of the attachments currently stored for these items. The conversion call receives
    // this list, and whatever is left in it afterward is deleted from the database.
    val deleteAttachments =
      AttachmentDataUtils.findDomainItemsAttachmentGlobalIds(inspectionDomainItemIds)
    AttachmentsSync.convertInspectionAttachmentsToAttachmentJson(
      persistAttachments,
      inspectionAttachments,
      deleteAttachments as MutableList<String>
    )
    if (deleteAttachments.isNotEmpty()) {
      AttachmentDataUtils.removeAttachmentEntriesFromDatabase(deleteAttachments)
    }
    LogUtils.i("Cityworks - Persist inspection attachments size- ${persistAttachments.size}")
    // The converted attachment entries are stored after any deletions.
    AttachmentsSync.storeAttachmentsInDb(persistAttachments)
  }

}
