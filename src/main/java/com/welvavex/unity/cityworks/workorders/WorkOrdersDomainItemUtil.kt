/*
 * Turns Cityworks work orders and their attached entities from the server into local DomainItem
 * records, and keeps the local store in line with what the server returns.
 * convertCityworksWorkorderToDomainItems builds parent items with geometry, status, comments,
 * numeric custom fields, costs and tasks. convertWorkOrderEntitiesToAssociatedAssets then builds
 * child asset items, matching each entity to a parent by serverId, and prunes stale local
 * children. validateAndRemoveWorkorders deletes synced local work orders the server no longer
 * lists. Local asset edits and deletions mark items UNSYNCED and record removed assets as JSON on
 * the parent so the change can be sent later.
 */
package com.welvavex.unity.cityworks.workorders

import android.content.ContentValues
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.WOTask
import com.welvavex.cityworks.api.models.WorkOrderBase
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.cityworks.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.cityworks.api.models.workorder.CommentsJson
import com.welvavex.cityworks.api.models.workorder.WOCustField
import com.welvavex.cityworks.api.models.workorder.WorkOrderEntity
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.UniversalCustomFieldsConfig
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes
import com.welvavex.unity.cityworks.costs.domainitem.setWorkOrderEquipmentCosts
import com.welvavex.unity.cityworks.costs.domainitem.setWorkorderLaborCosts
import com.welvavex.unity.cityworks.costs.domainitem.setWorkOrderMaterialCost
import com.welvavex.unity.cityworks.sql.config.CWEntity
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.AddressData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.work.Sequence
import com.welvavex.util.android.JsonUtils
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object WorkOrdersDomainItemUtil : CommonUtil() {

    @JvmStatic
    val WORKORDER_RELATED_ITEM_TYPE = "Classification:" + DomainItemClassification.ShortCodes.CWW

    /**
     * Decoded from the user pref on every access rather than cached; a missing or blank pref gives
     * null, while text that is not valid CodeDesc JSON makes decodeFromString throw.
     */
    val workOrderStartStatus: CodeDesc?
        get() {
            val startStatusJson = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_cityworks_wo_start_status.name, "")
            return if (startStatusJson.isNotBlank()) {
                Json.decodeFromString(CodeDesc.serializer(), startStatusJson)
            } else null
        }

    /**
     * Read the same way as the start status; saveNewWorkOrderDomainItem compares its code with the
     * item's status to decide whether to stamp the completing employee.
     */
    val workOrderEndStatus: CodeDesc?
        get() {
            val endStatusJson = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_cityworks_wo_end_status.name, "")
            return if (endStatusJson.isNotBlank()) {
                Json.decodeFromString(CodeDesc.serializer(), endStatusJson)
            } else null
        }


    /**
     * Names of all workorder attribute columns.
     */
    @JvmStatic
    fun getWorkorderAttributeColumns(): List<String> {
        // One entry per WorkorderAllAttributes constant, in declaration order.
        return WorkorderAllAttributes.values().map { it.name }
    }

    /**
     * Matches only rows carrying the work order marker that also have COMPLETE status; both values
     * are bound as query arguments rather than spliced into the SQL.
     */
    fun findCityworksWorkOrders(): List<DomainItem> {
        return WorkOrderTable.TABLE.query(
            WorkOrderTable.WorkOrderColumn.relatedItemType.toString() + " = ? AND status = ?",
            arrayOf(WORKORDER_RELATED_ITEM_TYPE, BaseDomainItem.Status.COMPLETE.toString())
        )
    }

    /**
     * Fills in a locally created work order before it is saved. The local id doubles as externalId
     * and workOrderId, and the coordinates come from the geometry's centre, so an item without
     * geometry gets null coordinates.
     */
    fun saveNewWorkOrderDomainItem(domainItem: DomainItem) {
        // If several templates share a workOrderTypeId, associate keeps the last one; a null
        // template id maps to null here and becomes an empty woTemplateId below.
        val domainItemTypeIdToTemplateId = CWWOTemplateBase.findAllTemplates().associate { it.workOrderTypeId to it.woTemplateId?.toString() }
        domainItem.externalId = domainItem.id.toString()
        domainItem.relatedItemType = WORKORDER_RELATED_ITEM_TYPE
        domainItem.externalDomainItemURL = BaseUrlHelper.getBaseUrl() + "services/Ams/WorkOrder/ByIds"
        domainItem.values["workOrderId"] = domainItem.id.toString()
        domainItem.values["description"] = ConfigData.getWorkOrderType(domainItem.workOrderTypeId).description ?: ""
        domainItem.values["woXCoordinate"] = domainItem.geometry?.centre?.x
        domainItem.values["woYCoordinate"] = domainItem.geometry?.centre?.y
        domainItem.values["woTemplateId"] = domainItemTypeIdToTemplateId[domainItem.workOrderTypeId] ?: ""
        // A missing status becomes an empty string. When no end status is configured, the compared
        // code is null and never equals this non-null string, so completedBySid stays unset.
        val statusCode = domainItem.values["status"] ?: ""
        if (statusCode == workOrderEndStatus?.code) {
            updateOnWorkOrderCompleteStatus(domainItem.values)
        }
    }


    /**
     * Writes into the caller's map in place; nothing is saved here.
     */
    fun updateOnWorkOrderCompleteStatus(values: MutableMap<String, Any>) {
        values["completedBySid"] = State.getInstance().currentCityworksEmployeeSid
    }

    /**
     * Builds one DomainItem per server work order. Every map argument is keyed by the workOrderId
     * string, and a work order absent from a map simply skips that step. If a COMPLETE local item
     * already exists for the same related id and base URL, its id is reused so a re-sync
     * overwrites it instead of adding a duplicate; otherwise a new id is drawn from Sequence.
     */
    fun convertCityworksWorkorderToDomainItems(
        userId: Long, workorders: List<WorkOrderBase>,
        instructions: Map<String, String>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<String, List<WorkOrderLaborCost>>,
        equipmentCostMap: Map<String, List<WorkOrderEquipmentCost>>,
        materialCostMap: Map<String, List<WorkOrderMaterialCost>>,
        workorderTaskMap: Map<String, List<WOTask>>,
        queryId: Int?
    ): List<DomainItem> {
        LogUtils.i("Converting cityworks workorder to domain items, totalWorkorders : ${workorders.size}")
        val domainItems: MutableList<DomainItem> = mutableListOf()
        // Resolution domain values, looked up below by description to turn the server's resolution
        // text into a stored id.
        val resolutionDomainValues = ConfigData.domainValues["cw_ct_woreso"].values
        // Reverse of the template lookup: a template with woTemplateId 12 and a null
        // workOrderTypeId yields the entry "12" to -1.
        val templateIdToDomainItemTypeId = CWWOTemplateBase.findAllTemplates().associate { it.woTemplateId.toString() to (it.workOrderTypeId ?: -1L) }
        for (workorder in workorders) {
            val workorderId = workorder.workOrderId
            // Missing coordinates become 0.0, so such a work order is placed at the origin of the
            // configured spatial reference.
            val x = workorder.woXCoordinate ?: 0.0
            val y = workorder.woYCoordinate ?: 0.0
            // The spatial reference id is read from prefs for each work order, defaulting to
            // 102100 when unset, and narrowed to Int for SpatialReference.create.
            val wkId = PrefUtils.getInstance().getLongPref(
                State.Prefs.pk_cityworks_spatial_reference_id.name, 102100L
            )
            val mapGeometry = MapGeometry.create(
                Point(x, y),
                SpatialReference.create(wkId.toInt())
            )
            val existingDomainItem =
                DomainItem.findByRelatedIdAndBaseUrl(workorderId, relatedBaseUrl, BaseDomainItem.Status.COMPLETE)
            // Jackson turns the bean into a map of its properties; the safe cast checks only the
            // raw HashMap type, not the key and value types.
            val valuesMap = JsonUtils.getSharedObjectMapper().convertValue(workorder, HashMap::class.java) as? HashMap<String, Any>

            val domainItem = DomainItem(
                existingDomainItem?.id ?: Sequence.getNextVal(),
                null,
                mapGeometry,
                templateIdToDomainItemTypeId[workorder.woTemplateId] ?: -1L,
                workorderId, valuesMap
            )
            domainItem.notes = workorder.text1
            domainItem.externalDomainItemId = workorderId
            domainItem.serverId = workorder.workOrderSid
            domainItem.externalDomainItemURL = relatedBaseUrl
            domainItem.assignedToUserId = userId
            // Each converted work order starts at the configured start status, whatever status the
            // server reports.
            domainItem.workOrderStatusId = WorkOrderConfigurations.startStatusId
            domainItem.relatedItemType = WORKORDER_RELATED_ITEM_TYPE
            // New only when there is no local copy and queryId is exactly -1; a null queryId or
            // any other id yields false.
            domainItem.isNew = existingDomainItem == null && queryId == -1
            // SYNCED items are the ones validateAndRemoveWorkorders may delete later when the
            // server stops listing them.
            domainItem.set("SYNC_STATUS", "SYNCED")
            domainItem.set("instruction", instructions[workorderId] ?: "")
            domainItem.set("submitToSid", workorder.submitToSid?.toString())
            domainItem.set("supervisorSid", workorder.supervisorSid?.toString())
            domainItem.set("projectSid", workorder.projectSid?.toString())

            // Stores the id of the first domain value whose description equals the server text, or
            // an empty string when none matches.
            val resolutionCode =
                resolutionDomainValues.find { it.description == workorder.resolution }?.id ?: ""
            domainItem.set("resolution", resolutionCode)

            val comment = comments[workorderId]
            // A blank or missing comment leaves cw_comments_json unset.
            if (!comment.isNullOrBlank()) {
                setWorkorderComments(domainItem, comment)
            }

            setUniversalCustomFieldsNumValues(domainItem, workorder)

            // The metadata JSON is built by string templating; x, y and the spatial reference id
            // are numbers, so they are inserted unquoted.
            val platformName = "Welvavex"
            domainItem.set(
                "metadata", """
                            {
                                "x": $x,
                                "y": $y,
                                "rawX": $x,
                                "rawY": $y,
                                "source": "${platformName}_Cityworks",
                                "spatialReference": $wkId
                            }
                        """.trimIndent()
            )

            val newDomainItem = domainItem
            // Each cost or task list is applied only when present and non-empty, so an empty list
            // from the server does not call the setter.
            laborCostMap[workorderId]?.takeIf { it.isNotEmpty() }?.let {
                newDomainItem.setWorkorderLaborCosts(it)
            }
            equipmentCostMap[workorderId]?.takeIf { it.isNotEmpty() }?.let {
                newDomainItem.setWorkOrderEquipmentCosts(it)
            }
            materialCostMap[workorderId]?.takeIf { it.isNotEmpty() }?.let {
                newDomainItem.setWorkOrderMaterialCost(it)
            }
            workorderTaskMap[workorderId]?.takeIf { it.isNotEmpty() }?.let {
                newDomainItem.setWorkOrderTask(it)
            }
            domainItems.add(newDomainItem)
        }
        return domainItems
    }

    /**
     * Builds child asset items for the given parents. Entities are kept when featureId is null or
     * non-zero and featureType is not blank; so an entity with featureId 0 is dropped while one
     * with a null featureId is kept. Survivors are grouped by workOrderSid and matched to a parent
     * whose serverId equals it; groups with no matching parent produce nothing. The child type is
     * the first one configured for the parent's type under the asset-to-inspect attribute.
     */
    fun convertWorkOrderEntitiesToAssociatedAssets(
        userId: Long,
        parentDomainItems: List<DomainItem>,
        workOrderEntities: List<WorkOrderEntity>,
        assetToInspectAttribute: AttributeDefinition,
        queryId: Int?
    ): List<DomainItem> {
        val domainItems: MutableList<DomainItem> = mutableListOf()
        val filteredEntities = workOrderEntities.filter {
            (it.featureId == null || it.featureId != 0) && !it.featureType.isNullOrBlank()
        }
        val woSidToWorkOrderAssets = filteredEntities.groupBy { it.workOrderSid }

        // Loaded once here and passed down so each child lookup does not query the entity table
        // again.
        val allEntities = CWEntity.findAllEntityTypesWithLayerName()
        for ((workOrderSid, entities) in woSidToWorkOrderAssets) {
            // If several parents share a serverId, only the first one receives the children.
            parentDomainItems.firstOrNull {
                it.serverId == workOrderSid
            }?.let { parentDomainItem ->
                val childDomainItemTypeId =
                    DomainItem.getChildDomainItemTypeIds(
                        parentDomainItem.workOrderTypeId,
                        assetToInspectAttribute.id
                    ).firstOrNull() ?: return@let

                entities.forEach { entity ->
                    domainItems += makeChildDomainItem(
                        childDomainItemTypeId,
                        entity,
                        parentDomainItem,
                        userId, allEntities
                    )
                }
            }
        }
        // Pruning runs even when no children were built, and it is given the filtered list, so
        // local children of dropped entities count as removed.
        validateAndRemoveChildItems(filteredEntities, assetToInspectAttribute.id, queryId)
        return domainItems
    }

    /**
     * Builds one asset item under a parent. The values map uses WorkOrderEntity property names as
     * keys, which the sync, status and delete helpers read back by the same names; null fields
     * become "", 0L or false. An existing GeoServices child of the same parent with the same
     * entitySid keeps its id, so repeated syncs update it in place.
     */
    private fun makeChildDomainItem(
        childDomainItemTypeId: Long,
        entity: WorkOrderEntity,
        parentDomainItem: DomainItem,
        userId: Long,
        allEntities: List<CWEntity>
    ): DomainItem {

        val mapGeometry = MapGeometry.create(
            Point(
                entity.x ?: 0.0,
                entity.y ?: 0.0
            ),
            SpatialReference.create(
                PrefUtils.getInstance().getLongPref(
                    State.Prefs.pk_cityworks_spatial_reference_id.name, 102100L
                ).toInt()
            )

        )

        val valuesMap = mapOf(
            WorkOrderEntity::entityUid.name to (entity.entityUid ?: ""),
            WorkOrderEntity::entitySid.name to (entity.entitySid ?: ""),
            WorkOrderEntity::entityType.name to (entity.entityType ?: ""),
            WorkOrderEntity::featureUid.name to (entity.featureUid ?: ""),
            WorkOrderEntity::featureId.name to (entity.featureId ?: ""),
            WorkOrderEntity::featureType.name to (entity.featureType ?: ""),
            WorkOrderEntity::workOrderSid.name to (entity.workOrderSid ?: 0L),
            WorkOrderEntity::workCompleted.name to (entity.workCompleted ?: false),
            "parentDomainItemTypeId" to parentDomainItem.workOrderTypeId,
            "ASSET_SYNC_STATUS" to "SYNCED"
        )
        LogUtils.i("MakeChildDomainItem WorkOrderId - ${entity.workOrderSid} - ParentDomainItem $parentDomainItem")

        // An empty or null child list leaves existingDomainItem null, which leads to a fresh id.
        val existingDomainItem = DomainItem.findChildren(parentDomainItem.id)?.takeIf {
            it.isNotEmpty()
        }?.find {
            it.relatedItemType == "GeoServices" && it[WorkOrderEntity::entitySid.name] == entity.entitySid
        }
        val newDomainItemId = existingDomainItem?.id ?: Sequence.getNextVal()
        // The map layer is found through the CWEntity whose code equals the entity type; no match
        // leaves it null and selects the NOTFOUND form of relatedItemId1 below.
        val mapLayerEntry = allEntities.find { it.code == entity.entityType }?.mapLayerName?.let {
            CommonUtil.findMapLayer(it)
        }
        val assetDomainItem = DomainItem(
            newDomainItemId,
            null,
            mapGeometry,
            childDomainItemTypeId,
            entity.workOrderId,
            valuesMap
        )

        // Every asset gets an empty address with id -1 and no server id.
        assetDomainItem.setAddressData(AddressData().apply {
            serverId = null
            id = -1L
        })
        // For workOrderId 1001, entityType MAIN and entitySid 5 this gives "1001 : MAIN : 5".
        assetDomainItem.externalDomainItemId = "${entity.workOrderId} : ${entity.entityType} : ${entity.entitySid}"
        assetDomainItem.externalDomainItemURL = entity.featureType
        assetDomainItem.assignedToUserId = userId
        // A null workCompleted counts as not completed.
        assetDomainItem.workOrderStatusId = if (entity.workCompleted == true) {
            WorkOrderConfigurations.assetWorkCompleteStatusId
        } else WorkOrderConfigurations.assetWorkNotCompletedStatusId

        assetDomainItem.displayType = entity.entityType
        assetDomainItem.displayName = "Feature ${entity.entitySid}"
        assetDomainItem.relatedItemType = "GeoServices"
        assetDomainItem.relatedItemId1 = mapLayerEntry?.let {
            "$it/${entity.entitySid}"
        } ?: "NOTFOUND:${entity.entityType}/${entity.entitySid}"
        return assetDomainItem
    }

    /**
     * Each of num1 to num5 goes through validateAndSetNumFieldValue before it is stored, so stored
     * values are whatever that check returns.
     */
    private fun setUniversalCustomFieldsNumValues(
        domainItem: DomainItem,
        workorder: WorkOrderBase
    ) {
        domainItem.set(
            "num1",
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num1)
        )
        domainItem.set(
            "num2",
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num2)
        )
        domainItem.set(
            "num3",
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num3)
        )
        domainItem.set(
            "num4",
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num4)
        )
        domainItem.set(
            "num5",
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num5)
        )
    }

    /**
     * Wraps the single server comment in a one-element list marked SYNCED and stores it as JSON,
     * replacing any list already on the item.
     */
    private fun setWorkorderComments(
        domainItem: DomainItem,
        comment: String
    ) {
        val commentsJsonList: MutableList<CommentsJson> = mutableListOf()
        CommentsJson().let {
            it.comment = comment
            it.commentStatus = CommentsStatus.SYNCED.toString()
            commentsJsonList.add(it)
        }
        val serializer = ListSerializer(CommentsJson.serializer())
        domainItem.set(
            "cw_comments_json", Json.encodeToString(serializer, commentsJsonList)
        )
    }

    /**
     * Deletes local Cityworks work orders that are no longer listed on the server, given as
     * external ids. Items whose SYNC_STATUS is UNSYNCED are never deleted, so local edits survive.
     * An empty list deletes every other local work order. Example: local A, B and C with C
     * UNSYNCED and server list [A] deletes only B.
     */
    fun validateAndRemoveWorkorders(workorders: List<String>) {
        val localDomainItems = findCityworksWorkOrders()
        val localWorkorderIds = localDomainItems.filter {
            // Items with no SYNC_STATUS at all are treated as synced.
            it["SYNC_STATUS"] != "UNSYNCED"
        }.mapNotNull { it.externalDomainItemId }

        val deletableWorkorderIds = if (workorders.isEmpty()) {
            localWorkorderIds
        } else localWorkorderIds.minus(workorders)

        if (deletableWorkorderIds.isNotEmpty()) {
            // Every local item sharing a deletable external id is removed, not just the first.
            val deletableParentDomainItemIds =
                localDomainItems.filter { deletableWorkorderIds.contains(it.externalDomainItemId) }
                    .map { it.id }
            deletableParentDomainItemIds.forEach {
                // Related activities are removed before the parent row itself.
                DomainItem.deleteCityworksActivityByParent(it)
                DomainItem.delete(it, BaseDomainItem.Status.COMPLETE)
            }
        }
    }

    /**
     * Deletes local asset children whose feature is no longer among the incoming entities. With a
     * queryId, only parents whose work order sid appears in that query's results and in no other
     * query's results are checked. Without one, only COMPLETE parents whose sid appears in no
     * stored query result are checked. Each checked child is then compared, per work order, with
     * the featureIds of the incoming entities.
     */
    private fun validateAndRemoveChildItems(
        workOrderEntities: List<WorkOrderEntity>,
        assetToInspectAttribute: Long,
        queryId: Int?
    ) {
        val parentChildIds = DomainItemRelationship.getChildIdsByParentAttributeDefinitionId(
            listOf(assetToInspectAttribute)
        )

        val parentChildIdsFiltered = if (queryId != null) {
            val queryString =
                "SELECT * from CWWorkOrderQueryResults where queryId = ? AND workOrderSid NOT IN (SELECT workOrderSid from CWWorkOrderQueryResults where queryId != ?)"
            val workOrderSidOfOtherUser = CWWorkOrderQueryResults.TABLE.rawQuery(
                ArrayList<CWWorkOrderQueryResults>(),
                false,
                queryString,
                arrayOf(queryId.toString(), queryId.toString())
            ).map { it.workOrderSid }

            val localParentDomainItems =
                DomainItem.findByIds(parentChildIds.map { it.parentDomainItem }).filter {
                    // The parent's sid is serverId, or else externalDomainItemId, parsed as Int;
                    // text that is not a number, or too large for Int, parses to null.
                    workOrderSidOfOtherUser.contains((it.serverId?.toString() ?: it.externalDomainItemId)?.toIntOrNull())
                }

            val localParentDomainItemIds = localParentDomainItems.map { it.id }
            parentChildIds.filter { localParentDomainItemIds.contains(it.parentDomainItem) }
        } else {
            val queryString =
                "SELECT * from CWWorkOrderQueryResults"
            val workOrderSidOfCurrentUser = CWWorkOrderQueryResults.TABLE.rawQuery(
                ArrayList<CWWorkOrderQueryResults>(),
                false,
                queryString,
                emptyArray<String>()
            ).map { it.workOrderSid }

            val localParentDomainItems =
                DomainItem.findByIds(parentChildIds.map { it.parentDomainItem }).filter {
                    it.status == BaseDomainItem.Status.COMPLETE
                }.filter { !workOrderSidOfCurrentUser.contains((it.serverId?.toString() ?: it.externalDomainItemId)?.toIntOrNull()) }

            val localParentDomainItemIds = localParentDomainItems.map { it.id }
            parentChildIds.filter { localParentDomainItemIds.contains(it.parentDomainItem) }
        }

        val childDomainItems =
            DomainItem.findByIds(parentChildIdsFiltered.map { it.childDomainItem })

        val woIdToChildDomainItems = childDomainItems.groupBy {
            // Children are grouped by their stored workOrderSid parsed as Long, with -1 when it is
            // missing.
            it[WorkOrderEntity::workOrderSid.name]?.toString()?.toLong() ?: -1L
        }
        val newWOIdToEntities = workOrderEntities.groupBy { it.workOrderSid ?: -1L }
        val deletableIds: MutableList<Long> = mutableListOf()

        for ((woId, childDomainItems) in woIdToChildDomainItems) {
            if (woId != -1L) { //-1 would be cityworks wo domain item
                // A work order with no incoming entities yields an empty list, so every one of its
                // checked children is deleted.
                val woEntityFeatureIds =
                    newWOIdToEntities[woId]?.mapNotNull { it.featureId } ?: emptyList()
                childDomainItems.forEach {
                    // A missing, empty or non-numeric stored featureId becomes 0; the caller
                    // already dropped entities with featureId 0, so such a child never matches and
                    // is deleted.
                    val childFeatureId =
                        it[WorkOrderEntity::featureId.name].toString().toIntOrNull() ?: 0
                    if (!woEntityFeatureIds.contains(childFeatureId)) {
                        deletableIds.add(it.id)
                    }
                }
            }
        }
        LogUtils.i("Cityworks WorkOrder Child deletable ids $deletableIds")

        if (deletableIds.isNotEmpty()) {
            deletableIds.forEach {
                // The child row and its relationship row are both removed so no dangling parent
                // link remains.
                DomainItem.delete(
                    it,
                    BaseDomainItem.Status.COMPLETE
                )
                DomainItemRelationship.TABLE.delete(
                    "childDomainItem = ?",
                    arrayOf(it.toString())
                )
            }
        }
    }


    /**
     * Copies server custom field values onto matching items, keyed by externalDomainItemId. This
     * changes only the in-memory values map; saving is left to the caller. Coded fields use
     * custFieldValue when it is not blank, otherwise defaultValue. When useCodeForDisplay is true
     * the value is stored as is. Otherwise it is replaced by the id of the domain value whose
     * description matches, or an empty string. Example: codeType "ST" reads domain "cw_ct_st".
     */
    fun persistWorkOrderCustomFields(
        domainItems: List<DomainItem>,
        workOrderCustomFields: Map<String, List<WOCustField>>
    ) {
        workOrderCustomFields.filter { it.value.isNotEmpty() }.run {
            domainItems.filter { this.keys.contains(it.externalDomainItemId) }.forEach { domainItem ->
                this[domainItem.externalDomainItemId]?.forEach { woCustomField ->
                    val columnName = CustomFieldConfig.getCustomFieldColumnName(
                        woCustomField.custFieldId,
                        woCustomField.custFieldName ?: ""
                    )
                    if (!woCustomField.codeType.isNullOrEmpty()) {
                        val resolutionDomainValues = ConfigData.domainValues["cw_ct_${woCustomField.codeType?.lowercase()}"].values
                        val fieldValue = if (woCustomField.custFieldValue.isNullOrBlank().not()) woCustomField.custFieldValue else woCustomField.defaultValue
                        if (woCustomField.useCodeForDisplay == true) {
                            domainItem.values[columnName] = fieldValue
                        } else {
                            domainItem.values[columnName] =
                                resolutionDomainValues.find { it.description == fieldValue }?.id ?: ""
                        }
                    } else {
                        // Uncoded fields store the raw value, with no fallback to the default.
                        domainItem.values[columnName] =
                            woCustomField.custFieldValue
                    }
                }
            }
        }
    }

    @JvmStatic
    fun updateAssetAndParentStatus(assetId: Long, toStatusId: Long, parentWorkOrderId: Long) {
        val assetDomainItem = DomainItem.findById(assetId)
        val isWorkCompleted = WorkOrderConfigurations.assetWorkCompleteStatusId == toStatusId
        assetDomainItem.values[WorkOrderEntity::workCompleted.name] = isWorkCompleted

        val currentStatus = assetDomainItem.values["ASSET_SYNC_STATUS"]
        if (currentStatus == "ADDED" || currentStatus == "ADDED_UNSYNCED")
            assetDomainItem.values["ASSET_SYNC_STATUS"] = "ADDED_UNSYNCED"
        else
            assetDomainItem.values["ASSET_SYNC_STATUS"] = "UNSYNCED"

        WorkData.updateWorkOrder(
            assetDomainItem
        )
        WorkData.updateCityworksDomainItemStatus(parentWorkOrderId)
    }

    @JvmStatic
    fun markCityworksAssetForDelete(assetListItem: AssetListItem) {
        val childDomainItem = assetListItem.domainItem
        val parentId = DomainItemRelationship.getParentId(childDomainItem.id)

        val parentDomainItem = DomainItem.findById(parentId)
        val currentStatus = childDomainItem.values["ASSET_SYNC_STATUS"]
        if (currentStatus != "ADDED" && currentStatus != "ADDED_UNSYNCED") {
            try {
                val deletedAssetsString = parentDomainItem.values["deleted_assets"]?.toString()
                val entityType = childDomainItem.get(WorkOrderEntity::entityType.name)?.toString()
                val entityUId = childDomainItem.get(WorkOrderEntity::entityUid.name)?.toString()
                // With no existing list a one-element list is started; an entity missing its type
                // or uid is not recorded, though the parent is still marked UNSYNCED below.
                if (deletedAssetsString.isNullOrBlank()) {
                    if (!entityType.isNullOrEmpty() && !entityUId.isNullOrEmpty()) {
                        val deletedAssets = mutableListOf(
                            DeletedAssetModel(
                                entityUId,
                                entityType
                            )
                        )
                        val deletedAssetsJson = Json.encodeToString(
                            ListSerializer(DeletedAssetModel.serializer()),
                            deletedAssets
                        )
                        parentDomainItem.values["deleted_assets"] = deletedAssetsJson
                    }
                } else {
                    val existingDeletedAssets =
                        Json.decodeFromString(
                            ListSerializer(DeletedAssetModel.serializer()),
                            deletedAssetsString
                        ).toMutableList()
                    if (!entityType.isNullOrEmpty() && !entityUId.isNullOrEmpty()) {
                        existingDeletedAssets.add(
                            DeletedAssetModel(
                                entityUId,
                                entityType
                            )
                        )
                        val deletedAssetsJson = Json.encodeToString(
                            ListSerializer(
                                DeletedAssetModel.serializer()
                            ), existingDeletedAssets
                        )
                        parentDomainItem.values["deleted_assets"] = deletedAssetsJson
                    }
                }
            } catch (e: SerializationException) {
                LogUtils.e("Unable to track deleted Assets - SerializationException")
                LogUtils.e(e.message, e)
            }
            parentDomainItem.values["SYNC_STATUS"] = "UNSYNCED"
            updateDomainItemValuesJson(parentDomainItem)
            State.getInstance().addToCityworksModifiedIds(parentDomainItem.id)
        }
        WorkData.deleteAsset(childDomainItem.id)
    }

    /**
     * Rewrites only the VALUES_JSON column of the COMPLETE row with this id, leaving the other
     * columns as they are in the table.
     */
    fun updateDomainItemValuesJson(parentDomainItem: DomainItem) {
        val whereString = "id = ? AND status = ?"
        val whereArgs = arrayOf(
            parentDomainItem.id.toString(),
            BaseDomainItem.Status.COMPLETE.name
        )
        val values = ContentValues()
        DbUtils.put(
            values,
            WorkOrderTable.WorkOrderColumn.VALUES_JSON,
            parentDomainItem.valuesAsJsonString
        )
        WorkOrderTable.TABLE.updateSingleItem(
            false, whereString, whereArgs, values
        )
    }
}
