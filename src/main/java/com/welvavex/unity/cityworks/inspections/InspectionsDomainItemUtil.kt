/*
 * Keeps Cityworks inspections as local DomainItems tagged with INSPECTION_RELATED_ITEM_TYPE, and
 * links the asset features under them as child items. Server InspectionBase records become parent
 * items through convertCityworksInspectionsToDomainItems and asset children through
 * convertCityworksInspectionsToAssociatedAssets. Local parents and children that the server no
 * longer returns are pruned. For local work, saveNewInspectionDomainItem fills a new inspection's
 * fields, and submitInspectionChildDomainItems builds draft parents with their child assets from
 * map features inside a sync-safe operation. Shared state is read from preferences: the start and
 * complete status JSON and the spatial reference id. Status text is mapped to status groups and
 * icon names by matching keywords.
 */
package com.welvavex.unity.cityworks.inspections

import com.esri.core.geometry.Envelope
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.google.common.collect.LinkedListMultimap
import com.google.common.collect.Multimap
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.InspectionBase
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.cityworks.api.models.workorder.CommentsJson
import com.welvavex.common.Platform
import com.welvavex.common.db.DataStoreException
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.BaseUrlHelper
import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.InspectionAllAttributes
import com.welvavex.unity.cityworks.common.MapLayerEntry
import com.welvavex.unity.cityworks.common.UniversalCustomFieldsConfig
import com.welvavex.unity.cityworks.costs.domainitem.setInspectionEquipmentCosts
import com.welvavex.unity.cityworks.costs.domainitem.setInspectionLaborCosts
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate
import com.welvavex.unity.cityworks.sql.work.CWInspectionQueryResults
import com.welvavex.unity.cityworks.workorders.CommentsStatus
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.RelatedFeatureListItem
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.AddressData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.ChildDomainItemListManager
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.text
import com.welvavex.unity.ws.SyncInProgressException
import com.welvavex.unity.ws.SyncManager
import com.welvavex.util.android.JsonUtils
import java.util.Date
import kotlin.jvm.JvmStatic
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stateless singleton extending CommonUtil; every function reads or writes DomainItem storage,
 * preferences or ConfigData directly rather than holding state here.
 */
object InspectionsDomainItemUtil : CommonUtil() {
    /**
     * Tag formed as "Classification:" followed by the CWI short code. It is written into
     * relatedItemType whenever an inspection item is built, and findAllCityworksInspections
     * queries for it, so both sides must use this same value.
     */
    @JvmStatic
    val INSPECTION_RELATED_ITEM_TYPE = StringBuilder().append("Classification:").append(DomainItemClassification.ShortCodes.CWI.shortCode).toString()


    /**
     * Reads the user-specific start status preference and decodes it as a CodeDesc JSON object. A
     * blank or unset preference yields null, while malformed JSON makes decodeFromString throw
     * rather than return null.
     */
    fun getInspectionStartStatus(): CodeDesc? {
        val inspectionStatus = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_cityworks_insp_start_status.name, "")
        return if (inspectionStatus.isNotBlank()) {
            Json.decodeFromString(CodeDesc.serializer(), inspectionStatus)
        } else {
            null
        }
    }

    /**
     * Same as getInspectionStartStatus but for the end status preference;
     * saveNewInspectionDomainItem compares its code with the item's status to decide whether to
     * stamp inspector details.
     */
    fun getInspectionCompleteStatus(): CodeDesc? {
        val inspectionStatus = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_cityworks_insp_end_status.name, "")
        return if (inspectionStatus.isNotBlank()) {
            Json.decodeFromString(CodeDesc.serializer(), inspectionStatus)
        } else {
            null
        }
    }
    /**
     * Names of all InspectionAllAttributes constants in declaration order; they count as built-in
     * inspection columns, so getTemplateAttributeColumns removes them and the parent property
     * update receives them.
     */
    @JvmStatic
    fun getInspectionAttributeColumns(): List<String> {
        return InspectionAllAttributes.values().map  {it.name}
    }

    /**
     * Returns stored items whose relatedItemType equals the inspection tag and whose status column
     * is COMPLETE; items in other statuses, such as drafts, are not returned.
     */
    fun findAllCityworksInspections(): List<DomainItem> {
        val columnName = WorkOrderTable.WorkOrderColumn.relatedItemType.toString()
        val whereClause = "$columnName = ? AND status = ?"
        val args = arrayOf(INSPECTION_RELATED_ITEM_TYPE, BaseDomainItem.Status.COMPLETE.toString())
        return WorkOrderTable.TABLE.query(whereClause, args)
    }

    /**
     * Status of the item's first parent when any parent exists, read from its "status" value and
     * converted to a string, with "" when that value is null. Without a parent it falls back to
     * the code of the stored start status, or "" when that preference is empty.
     */
    @JvmStatic
    fun getParentInspectionStatus(asset: DomainItem): String {
        val parentDomainItem = DomainItem.findParents(asset.id)
        if (parentDomainItem.isNotEmpty()) {
            val inspectionItem = parentDomainItem.first()
            return inspectionItem.get("status")?.toString() ?: ""
        }
        var startStatusJSON = PrefUtils.getLocalInstance().getStringPref(State.UserSpecificPrefs.pk_cityworks_insp_start_status.name, "")
        if(startStatusJSON.isNotEmpty()) {
            var startStatusCodeDesc = Json.decodeFromString(CodeDesc.serializer(), startStatusJSON)
            return startStatusCodeDesc.code ?: ""
        } else {
            return ""
        }
    }

    /**
     * Maps the status group to an icon name; MOBILE_FAILED and any other group not listed fall to
     * the not-started icon, so a failed inspection shows the same icon as an open one.
     */
    @JvmStatic
    fun getCityworksInspectionStatusImageFilename(inspectionStatus: String?): String {
        return when (getCityworksInspectionStatusGroup(inspectionStatus)) {
            WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED -> "asset_status_notstarted"
            WorkOrderStatusGroupData.Name.MOBILE_STARTED -> "asset_status_inprogress"
            WorkOrderStatusGroupData.Name.MOBILE_COMPLETED -> "asset_status_completed"
            else -> "asset_status_notstarted"
        }
    }

    /**
     * Classifies free-form status text by keyword after trimming and upper-casing. "Completed"
     * contains COMP and maps to MOBILE_COMPLETED, "Failed" maps to MOBILE_FAILED, and "In
     * Progress" matches nothing and maps to MOBILE_STARTED. Checks run in order, so "REOPEN FAIL"
     * hits OPEN first and is not started. Null or empty text also gives MOBILE_STARTED.
     */
    @JvmStatic
    fun getCityworksInspectionStatusGroup(statusCode: String?): WorkOrderStatusGroupData.Name {
        return if (!statusCode.isNullOrEmpty()) {
            val statusDescription = statusCode.trim().uppercase()
            when {
                statusDescription.contains("OPEN") -> WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED
                statusDescription.contains("COMP") || statusDescription.contains("FINISH") -> WorkOrderStatusGroupData.Name.MOBILE_COMPLETED
                statusDescription.contains("FAIL") -> WorkOrderStatusGroupData.Name.MOBILE_FAILED
                else -> WorkOrderStatusGroupData.Name.MOBILE_STARTED
            }
        } else {
            WorkOrderStatusGroupData.Name.MOBILE_STARTED
        }
    }

    /**
     * Fills the Cityworks fields of a newly created local inspection in place before it is saved.
     * The local id is reused as the external and inspection id, the current employee sid serves as
     * both submitter and initiator, and the template name comes from the work order type
     * description.
     */
    fun saveNewInspectionDomainItem(domainItem: DomainItem) {
        domainItem.externalId = domainItem.id.toString()
        domainItem.relatedItemType = INSPECTION_RELATED_ITEM_TYPE
        domainItem.externalDomainItemURL = "${BaseUrlHelper.getBaseUrl()}services/Ams/Inspection/ByIds"

        val values = domainItem.values
        values["inspectionId"] = domainItem.id.toString()
        values["submitToEmployeeSid"] = State.getInstance().getCurrentCityworksEmployeeSid().toString()
        values["initiatedBySid"] = State.getInstance().getCurrentCityworksEmployeeSid().toString()
        val workOrderType: String = ConfigData.getWorkOrderType(domainItem.workOrderTypeId).description ?: ""
        values["inspTemplateName"] = workOrderType
        val mapGeometry: MapGeometry? = domainItem.geometry
        // X and Y come from the item's own geometry centre, taken before a child asset's geometry
        // may replace it below.
        values["inspX"] = mapGeometry?.centre?.x
        values["inspY"] = mapGeometry?.centre?.y

        // Entity type selected in the form is applied first; a child asset found below overwrites
        // it with the asset's own entityType.
        if (!selectedEntityType.isBlank()) {
            values["entityType"] = selectedEntityType
        }

        // children stored under the fixed placeholder parent id
        var childDomainItems =
            DomainItem.findChildren(Long.MIN_VALUE + 120)
        // When no child sits under the placeholder parent, children of this item linked through
        // its assetToInspect attribute definition are used; if the type has no such definition, -1
        // is passed as the attribute id.
        if (childDomainItems.isEmpty()) {
            val assetToInspect = getAttributeDefinitionsByDomainItemType(domainItem.workOrderTypeId)
                ?.get("assetToInspect")?.id
                ?: -1L
            childDomainItems =
                DomainItem.findChildren(domainItem.id, assetToInspect)
        }
        // Only the first child is used: its six entity and feature identifiers and its geometry
        // are copied onto the inspection.
        if (childDomainItems.isNotEmpty()) {
            val childAsset = childDomainItems.first()
            values["entitySid"] = childAsset["entitySid"]
            values["entityUid"] = childAsset["entityUid"]
            values["entityType"] = childAsset["entityType"]
            values["featureType"] = childAsset["featureType"]
            values["featureUid"] = childAsset["featureUid"]
            values["featureId"] = childAsset["featureId"]
            domainItem.geometry = childAsset.geometry
        }

        // status is stored as Any, so the match holds only when it equals the configured complete
        // code. A missing status becomes "", and a null code from an unset preference never equals
        // it, so the stamp is skipped.
        val statusCode: Any = domainItem.values["status"] ?: ""
        val inspectionCompleteStatus = getInspectionCompleteStatus();
        if (statusCode == inspectionCompleteStatus?.code) {
            updateOnInspectionCompleteStatus(domainItem.values)
        }
    }

    /**
     * Stamps the current Cityworks login name, employee sid and the present time, formatted for
     * Cityworks, into the given value map.
     */
    fun updateOnInspectionCompleteStatus(valueJson: MutableMap<String, Any?>) {
        valueJson["inspectedBy"] = State.getInstance().getCurrentCityworksLoginName()
        valueJson["inspectedBySid"] = State.getInstance().getCurrentCityworksEmployeeSid()
        valueJson["inspDate"] =
            JsonUtils.changeToCityworksFormat(Date())
    }

    /**
     * Keeps only the template-specific observation columns. For example, ["ob_depth", "status",
     * "ob_note"] gives ["ob_depth", "ob_note"] when status is a built-in attribute; a non-built-in
     * column without the "ob_" prefix is also dropped.
     */
    fun getTemplateAttributeColumns(formAttributeColumns: List<String>): List<String> {
        val inspectionAttributeColumns = getInspectionAttributeColumns()
        return formAttributeColumns
            .minus(inspectionAttributeColumns)
            .filter { it.startsWith("ob_") }
    }

    /**
     * Builds one parent DomainItem per server inspection. The item's id is reused when a COMPLETE
     * local item has the same related id and base URL, and otherwise comes from the sequence.
     * Comments, universal numeric fields, metadata and labor and equipment costs are attached to
     * each item. The items are returned without being saved.
     */
    fun convertCityworksInspectionsToDomainItems(
        userId: Long,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int?,
    ): List<DomainItem> {
        LogUtils.i("Converting cityworks inspections to domain items, totalInspections : ${inspections.size}")

        val domainItems: MutableList<DomainItem> = mutableListOf()

        // Template id to work order type id lookup, built once per call; if two templates share an
        // id, toMap keeps the last one.
        val templateIdToDomainItemTypeId =
            CWInspectionTemplate.findAllTemplates()
                .map { it.inspTemplateId to it.workOrderTypeId }
                .toMap()

        // Resolution choices used further down to turn the server's resolution description into a
        // local domain value id.
        val resolutionDomainValues = ConfigData.domainValues.get("cw_ct_inspreso").values

        inspections.forEach { inspection ->
            val relatedId: String = inspection.inspectionId.toString()
            val x = inspection.inspX ?: 0.0
            val y = inspection.inspY ?: 0.0
            // Spatial reference id preference, defaulting to 102100 when unset. Missing inspX or
            // inspY become 0.0, so such an inspection is placed at 0,0.
            val wkId: Long = PrefUtils.getInstance().getLongPref(State.Prefs.pk_cityworks_spatial_reference_id.name, 102100L)
            val geometry = MapGeometry.create(
                Point(x, y),
                SpatialReference.create(wkId.toInt())
            )
            // This server date value is treated as no date and stored as an empty string.
            if (inspection.inspDate == "0001-01-01T00:00:00") {
                inspection.inspDate = ""
            }
            //check if domain item exists for Inspection
            val existingDomainItem =
                DomainItem.findByRelatedIdAndBaseUrl(relatedId , relatedBaseUrl,  BaseDomainItem.Status.COMPLETE)
            // Jackson converts the inspection bean into a property map, and these become the
            // item's values; the safe cast yields null if the result is not a HashMap.
            val values = JsonUtils.getSharedObjectMapper().convertValue(inspection, HashMap::class.java) as? HashMap<String, Any?>
            val item = com.welvavex.unity.db.work.DomainItem(
                //new domain item id or retain the existing domain item id (if already exists)
                existingDomainItem?.id ?: Sequence.getNextVal(),
                null,
                geometry,
                templateIdToDomainItemTypeId[inspection.inspTemplateId] ?: -1,
                relatedId,
                values
            ).apply {
                setAddressData(AddressData().apply {
                    serverId = null
                    id = -1
                })
                notes = inspection.text1
                externalDomainItemId = relatedId
                // Server id is parsed from the inspection id string, so it always holds that
                // numeric id.
                serverId = relatedId.toLong()
                externalDomainItemURL =  relatedBaseUrl
                assignedToUserId = userId
                workOrderStatusId = InspectionConfigurations.startStatusId
                relatedItemType = INSPECTION_RELATED_ITEM_TYPE
                // Marked new only when no local copy exists and queryId is exactly -1; a null
                // queryId or any other query id leaves it not new.
                setNew((existingDomainItem == null) && queryId == -1)
                set("inspectionTemplate", inspection.inspTemplateId)
                set("SYNC_STATUS", "SYNCED")
                set("submitToEmployeeSid", inspection.submitToEmployeeSid?.toString())
                set("initiatedBySid", inspection.initiatedBySid?.toString())
                // Matches the server's resolution text against domain value descriptions and
                // stores the matching id, or "" when nothing matches or the text is null and no
                // description is null.
                val value = resolutionDomainValues.firstOrNull { it.description == inspection.resolution }
                set("resolution", value?.id ?: "")
            }

            // Comments are keyed by the inspection id as a string; a null or blank comment leaves
            // cw_comments_json unset.
            val comment = comments[relatedId]
            if (!comment.isNullOrBlank())
                item.setInspectionComments(comment)

            item.setUniversalCustomFieldsNumValues(inspection)

            // When the server sends no metadata, a position record is synthesised from the same x,
            // y and spatial reference. For example, on Windows the source becomes
            // "Windows_Cityworks", and rawX and rawY repeat x and y.
            if (inspection.metadata.isNullOrBlank()) {
                val source = when {
                    Platform.isMacOS() -> "IOS"
                    Platform.isWindows() -> "Windows"
                    else -> "Android"
                }
                item.set("metadata", """
                            {
                                "x": $x,
                                "y": $y,
                                "rawX": $x,
                                "rawY": $y,
                                "source": "${source}_Cityworks",
                                "spatialReference": $wkId
                            }
                        """.trimIndent())
            }

            // Cost maps are keyed by the integer inspection id; absent or empty lists leave the
            // item's cost fields untouched.
            laborCostMap[inspection.inspectionId]?.let { laborCosts ->
                if(laborCosts.isNotEmpty()){
                    item.setInspectionLaborCosts(laborCosts)
                }
            }

            equipmentCostMap[inspection.inspectionId]?.let { equipmentCosts ->
                if(equipmentCosts.isNotEmpty()){
                    item.setInspectionEquipmentCosts(equipmentCosts)
                }
            }

            domainItems.add(item)
        }

       return domainItems
    }

    /**
     * Wraps a single comment in a one-element list marked SYNCED and stores it as JSON in
     * cw_comments_json, replacing any earlier comment list on the item.
     */
    private fun DomainItem.setInspectionComments(comment: String){
        val commentsJsonList = arrayListOf<CommentsJson>()
        val commentsJson = CommentsJson()
        commentsJson.comment = comment
        commentsJson.commentStatus = CommentsStatus.SYNCED.toString()
        commentsJsonList.add(commentsJson)
        var jsonText = Json.encodeToString(ListSerializer(CommentsJson.serializer()), commentsJsonList)
        set("cw_comments_json", jsonText)
    }

    /**
     * Builds one GeoServices child item per inspection that names a usable asset. It then prunes
     * stored children whose inspections are gone. A null attribute definition returns an empty
     * list and skips pruning entirely.
     */
    fun convertCityworksInspectionsToAssociatedAssets(
        userId: Long,
        inspections: List<InspectionBase>,
        assetToInspectAttribute: AttributeDefinition?,
        relatedBaseUrl: String,
        assetTypeToMapLayerMap: Map<String, MapLayerEntry>,
        queryId: Int?): List<DomainItem> {

        val assetDomainItems: MutableList<DomainItem> = mutableListOf()

        assetToInspectAttribute?.let{
            // Keeps inspections with a non-blank feature type, a featureId other than 0, and an
            // entity type matching a map layer key regardless of case; only these count as still
            // present when pruning.
            val inspectionsWithChildAsset = inspections
                .filter { !it.featureType.isNullOrBlank() }
                .filter { it.featureId != 0 }
                .filter { inspection -> assetTypeToMapLayerMap.keys.any { it.equals(inspection.entityType, true) } }

            val templateIdToDomainItemTypeId =
                CWInspectionTemplate.findAllTemplates()
                    .map { it.inspTemplateId to it.workOrderTypeId }
                    .toMap()

            inspectionsWithChildAsset.forEach { inspection ->
                val domainItemTypeId = templateIdToDomainItemTypeId[inspection.inspTemplateId] ?: -1
                // Only the first child type configured for the parent type and attribute is used;
                // when none exists, the inspection produces no child.
                val childDomainItemId = DomainItem.getChildDomainItemTypeIds(domainItemTypeId, assetToInspectAttribute.id).firstOrNull()
                childDomainItemId?.let{
                    val childDomainItem = makeChildDomainItem(domainItemTypeId, userId, inspection, relatedBaseUrl, it, assetTypeToMapLayerMap)
                    assetDomainItems.add(childDomainItem)
                }
            }

            validateAndRemoveChildItems(inspectionsWithChildAsset, assetToInspectAttribute.id, queryId)
        }
        return assetDomainItems
    }

    /**
     * Creates the asset child for one inspection, reusing the id of an existing GeoServices child
     * of the stored parent inspection so that repeated downloads update rather than duplicate it.
     */
    private fun makeChildDomainItem(
        parentDomainItemTypeId: Long,
        userId: Long,
        inspection: InspectionBase,
        relatedBaseUrl: String,
        childDomainItemTypeId: Long,
        assetTypeToMapLayerMap: Map<String, MapLayerEntry>): DomainItem {
        val relatedId: String = inspection.inspectionId.toString()
        val x = inspection.inspX ?: 0.0
        val y = inspection.inspY ?: 0.0
        val wkId: Long = PrefUtils.getInstance().getLongPref(State.Prefs.pk_cityworks_spatial_reference_id.name, 102100L)
        val geometry = MapGeometry.create(
            Point(x, y),
            SpatialReference.create(wkId.toInt())
        )
        // Missing entity and feature fields are stored as "", and the parent's type id is stored
        // alongside so the child records which inspection type owns it.
        val values = mapOf(
            "entityUid" to (inspection.entityUid ?: ""),
            "entitySid" to (inspection.entitySid ?: ""),
            "entityType" to (inspection.entityType ?: ""),
            "featureUid" to (inspection.featureUid ?: ""),
            "featureId" to (inspection.featureId ?: ""),
            "featureType" to (inspection.featureType ?: ""),
            "parentDomainItemTypeId" to parentDomainItemTypeId
        )

        // Parent lookup by related id and base URL, with no status filter; its id is then used to
        // search the parent's children.
        val parentInspectionDomainItem = DomainItem.findByRelatedIdAndBaseUrl(relatedId, relatedBaseUrl)
        LogUtils.i("MakeChildDomainItem InspectionId - ${relatedId} - ParentDomainItem ${parentInspectionDomainItem}")
        val existingDomainItem =
            DomainItem.findChildren(parentInspectionDomainItem.id)
                .find { it.relatedItemType == "GeoServices" }

        return  com.welvavex.unity.db.work.DomainItem(
            //new domain item id or retain the existing domain item id (if already exists)
            existingDomainItem?.id ?: Sequence.getNextVal(),
            null,
            geometry,
            childDomainItemTypeId,
            relatedId,
            values
        ).apply {
            setAddressData(AddressData().apply {
                serverId = null
                id = -1
            })
            notes = inspection.text1
            // Composite external id, for example inspection 42 on feature type Hydrant with
            // featureId 7 gives "42:Hydrant:7", so one inspection can be told apart from the
            // feature it covers.
            externalDomainItemId = "$relatedId:${inspection.featureType}:${inspection.featureId}"
            externalDomainItemURL =  inspection.featureType
            assignedToUserId = userId
            workOrderStatusId = -1
            displayType = inspection.entityType
            displayName = "Feature ${inspection.featureId}"
            relatedItemType = "GeoServices"
            // Defaults to a NOTFOUND reference made of entity type and sid. When a map layer key
            // matches the entity type regardless of case, that entry's string form followed by
            // "/sid" replaces it.
            relatedItemId1 = "NOTFOUND:${inspection.entityType}/${inspection.entitySid}"
            val mapLayerName = assetTypeToMapLayerMap.filterKeys { it.equals(inspection.entityType, true) }
            if(mapLayerName.isNotEmpty()) {
                relatedItemId1 = "${assetTypeToMapLayerMap[mapLayerName.keys.first()]}/${inspection.entitySid}"
            }
        }
    }

    /**
     * Deletes local COMPLETE inspections, and their Cityworks activity, that the server list no
     * longer contains. Items still UNSYNCED or without an external id are kept. For example, local
     * ids [1,2,3] and server ids [2] delete 1 and 3. An empty server list marks every eligible
     * local inspection for deletion. External ids must parse as Int, or toInt throws.
     */
    fun validateAndRemoveInspections(inspectionIds : List<Int>) {
        val localDomainItems = findAllCityworksInspections()
        var localInspectionIds =
            localDomainItems
                .filter { it.get("SYNC_STATUS") != "UNSYNCED" && it.externalDomainItemId != null }
                .map {it.externalDomainItemId!!.toInt()}
        var deletableInspectionIds = if(inspectionIds.isEmpty()) localInspectionIds else localInspectionIds.minus(inspectionIds)
        LogUtils.i("deletable inspection ids ${deletableInspectionIds} ")


        if(deletableInspectionIds.isNotEmpty()){
            val deletableParentDomainItems =
                localDomainItems
                    .filter { it.externalDomainItemId != null && deletableInspectionIds.contains(it.externalDomainItemId!!.toInt()) }.map {it.id}
            // Activity under each parent is removed before the parent item itself.
            deletableParentDomainItems.forEach { domainItemId ->
                DomainItem.deleteCityworksActivityByParent(domainItemId)
                DomainItem.delete(domainItemId, BaseDomainItem.Status.COMPLETE)
            }
        }
    }

    /**
     * Removes asset children whose parent inspection no longer appears among the current
     * inspections with assets. Only parents linked through the given attribute definition are
     * considered.
     */
    private fun validateAndRemoveChildItems(
        inspectionsWithChildAsset: List<InspectionBase>,
        assetToInspectAttribute: Long,
        queryId: Int?) {

        val domainItemRelationships =
            DomainItemRelationship.getChildIdsByParentAttributeDefinitionId(listOf(assetToInspectAttribute))
        val parentDomainItems =
            DomainItem.findByIds(domainItemRelationships.map { it.parentDomainItem })

        var filteredParents = emptyList<DomainItem>()
        // With a query id, only parents whose inspection came from this query and from no other
        // query are candidates, so children shared with other queries survive.
        if(queryId != null) {
            val queryStr =
                "SELECT * from CWInspectionQueryResults where queryId = ? AND inspectionId NOT IN (SELECT inspectionId from CWInspectionQueryResults where queryId != ?)"
            val arguments = arrayOf(queryId.toString(), queryId.toString())
            val inspectionIdList =
                CWInspectionQueryResults.TABLE.rawQuery(ArrayList(), false, queryStr, arguments).map { it.inspectionId }


            filteredParents =
                parentDomainItems.filter {
                    it.externalDomainItemId != null && inspectionIdList.any { filterId ->
                        filterId == it.externalDomainItemId!!.toInt()
                    }
                }
        } else {
            // Without a query id, only parents whose inspection is absent from every stored query
            // result are candidates.
            val queryStr =
                "SELECT * from CWInspectionQueryResults"
            val arguments = emptyArray<String>()
            val inspectionIdList =
                CWInspectionQueryResults.TABLE.rawQuery(ArrayList(), false, queryStr, arguments)
                    .map { it.inspectionId }

            filteredParents =
                parentDomainItems.filter {
                    it.externalDomainItemId != null && inspectionIdList.none { filterId ->
                        filterId == it.externalDomainItemId!!.toInt()
                    }
                }
        }

        val parentLocalInspectionIds =
            filteredParents
                .filter {
                    it.externalDomainItemId != null
                }
                .map{it.externalDomainItemId!!.toInt()}
        // Candidates whose inspection is in the current list are kept. For example, candidates
        // [5,6] with current [6] make only 5 deletable.
        var deletableIds = parentLocalInspectionIds.minus(inspectionsWithChildAsset.map{it.inspectionId}.toHashSet())
        LogUtils.i("deletable child ids ${deletableIds}")


        if(deletableIds.isNotEmpty()){
            val deletableParentDomainItems =
                filteredParents
                    .filter { deletableIds.contains(it.externalDomainItemId!!.toInt()) }.map {it.id}
            val deletableChild = domainItemRelationships.filter { deletableParentDomainItems.contains(it.parentDomainItem) }
            // Each child of a deletable parent is deleted as COMPLETE, and every relationship row
            // of that parent is removed with it.
            deletableChild.forEach {
                DomainItem.delete(it.childDomainItem, BaseDomainItem.Status.COMPLETE)
                DomainItemRelationship.TABLE.delete("parentDomainItem = ?", arrayOf(it.parentDomainItem.toString()))
            }
        }

    }

    /**
     * Converts a list of Features to Domain Items using the given Domain Item Type Map Layer details.
     * These Domain Items are saved to the database.
     * @param features a list of Features to save
     * @param defaultGeometry a default Geometry to use if the passed in Features do not have a geometry
     * @return true if the Domain Items were saved, false otherwise.
     */
    @JvmStatic
    fun submitInspectionChildDomainItems(features: Multimap<DomainItemTypeMapLayer, FeatureListItem>, defaultGeometry: MapGeometry?): Boolean {
        //Do not allow more than 5000 child assets to be added.
        return if (features.size() <= 5000) {
            // Holds the outcome of the feature entries, and a Cancelled entry is kept once set. An
            // empty multimap leaves it null, and the method returns false.
            var result: ChildDomainItemListManager.SubmitChildDomainItemsResult? = null
            // syncSafeOperation runs the block and returns its value. A sync already in progress
            // surfaces as SyncInProgressException, which is caught below and turned into false.
            try {
                SyncManager.getInstance().syncSafeOperation(true) {
                    // Each multimap entry is one feature and produces its own draft parent item
                    // with one inserted child.
                    for (entry in features.entries()) {
                        val domainItemTypeMapLayer = entry.key
                        val feature = entry.value
                        // Child items use the layer's compatible type, while the parent uses the
                        // layer's own domainItemTypeId through createEmptyDomainItem.
                        val childWorkOrderType = ConfigData.getWorkOrderType(domainItemTypeMapLayer.compatibleDomainItemTypeId)
                        //create a map of domain items to add as assets to the inspection
                        val inspectionChildDomainItemMap = createInspectionChildDomainItemMap(domainItemTypeMapLayer, feature, childWorkOrderType, defaultGeometry)
                        //create a new domain item in draft status first in order to associate assets to the inspection
                        val parentDomainItemDetail = createEmptyDomainItem(domainItemTypeMapLayer)
                        //take each feature: if point, leave the geometry. If line/polygon, merge its geometry into a single geometry
                        val extent = Envelope()
                        val geometry: MapGeometry?
                        val featureGeometry = feature.geometry
                        // Geometry choice: a point feature's own geometry, otherwise a point at
                        // the feature's centre. Without a geometry, a related feature's related
                        // geometry is used, and failing that the caller's default, which may be
                        // null.
                        geometry = if (featureGeometry != null) {
                            if (featureGeometry.geometry.type == Geometry.Type.Point) {
                                featureGeometry
                            } else {
                                BaseMapUtils.merge(extent, featureGeometry)
                                //Use a point geometry for domain item
                                MapGeometry.create(featureGeometry.centre, featureGeometry.spatialReference)
                            }
                        } else if (feature is RelatedFeatureListItem) {
                            feature.relatedGeometry
                        } else {
                            defaultGeometry
                        }
                        val pointGeometry = geometry
                        val parentDomainItem = DomainItem(parentDomainItemDetail, State.getInstance().getCurrentUserId())
                        // Position metadata is built from the chosen geometry before the Cityworks
                        // properties are applied.
                        parentDomainItem.values["metadata"] = BasePositionMetaData(pointGeometry).toJson()
                        // For inspection-sourced types, the parent copies the first child's entity
                        // and feature identifiers.
                        if(CityworksConfig.getWorkOrderTypeSource(parentDomainItem.workOrderTypeId) ==  BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                            updateParentDomainItem(inspectionChildDomainItemMap, parentDomainItem)
                        }

                        // Set the Cityworks properties now that the metadata is set
                        if (CityworksConfig.getWorkOrderTypeSource(parentDomainItem.workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                            // Work order type source decides which property set is applied; any
                            // other source gets neither.
                            updateInspectionDomainItemProperties(parentDomainItemDetail, parentDomainItem, getInspectionAttributeColumns());
                        } else if (CityworksConfig.getWorkOrderTypeSource(parentDomainItem.workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                            updateWorkOrderDomainItemProperties(parentDomainItemDetail, parentDomainItem);
                        }
                        //set the geometry of the parent domain item
                        parentDomainItem.geometry = pointGeometry

                        // Keep the parent domain item in draft status
                        parentDomainItem.status = BaseDomainItem.Status.DRAFT

                        //save the updates to the parent domain item
                        parentDomainItem.save(true)

                        // Only the first entry of the child map is inserted, under the parent both
                        // as parent and root id. An empty map gives null, which is not
                        // Long.MIN_VALUE, so that entry counts as OK.
                        val entryResult = try {
                            //save the associated asset domain items to the parent domain item
                            val saveAssetDomainItemResult = inspectionChildDomainItemMap.entries().firstOrNull()?.let{
                                it.value.insert(parentDomainItem.id, parentDomainItem.id, it.key.attributeDefinition, false)
                            }
                            // A Long.MIN_VALUE insert result is logged, and the entry is
                            // reported as Cancelled.
                            if (saveAssetDomainItemResult == Long.MIN_VALUE) {
                                LogUtils.i("Failed to insert asset data")
                            }
                            // Last-updated is stamped even when the insert returned
                            // Long.MIN_VALUE.
                            DomainItem.updateLastUpdated(parentDomainItem.id, Date(), State.getInstance().getCurrentUserId())
                            if (saveAssetDomainItemResult == Long.MIN_VALUE) ChildDomainItemListManager.SubmitChildDomainItemsResult.Cancelled else ChildDomainItemListManager.SubmitChildDomainItemsResult.OK
                        } catch (dse: DataStoreException) {
                            LogUtils.e("Error saving to database: " + dse.message, dse)
                            ChildDomainItemListManager.SubmitChildDomainItemsResult.Cancelled
                        }
                        // For example, entry results OK, Cancelled, OK leave result Cancelled, so
                        // the method returns false.
                        if (result != ChildDomainItemListManager.SubmitChildDomainItemsResult.Cancelled) {
                            result = entryResult
                        }
                    }
                    result
                }
                // True only when at least one entry was processed and none ended Cancelled.
                result == ChildDomainItemListManager.SubmitChildDomainItemsResult.OK
            } catch (exception: SyncInProgressException) {
                LogUtils.i("Blocked as sync is in progress")
                false
            }
        } else {
            // More than 5000 features are refused: a dialog is shown and false is returned.
            LogUtils.w("Too many assets selected: " + features.size())
            // Dialog text is filled with the 5000 limit and the actual feature count.
            val title = getText(R.string.er_too_many_assets_selected_title)
            val message = text(R.string.er_too_many_assets_selected, 5000, features.size())
            BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message))
            false
        }
    }

    /**
     * Copies the six entity and feature identifiers from the map's first child onto the parent's
     * values, including any nulls; an empty map leaves the parent unchanged.
     */
    @JvmStatic
    fun updateParentDomainItem(
        inspectionChildDomainItemMap: Multimap<DomainItemTypeMapLayer, DomainItem>,
        parentDomainItem: DomainItem
    ) {
        inspectionChildDomainItemMap.entries().firstOrNull()
            ?.let{
                parentDomainItem.values.putAll(
                        mapOf("entitySid" to it.value["entitySid"],
                            "entityUid" to it.value["entityUid"],
                            "entityType" to it.value["entityType"],
                            "featureType" to it.value["featureType"],
                            "featureUid" to it.value["featureUid"],
                            "featureId" to it.value["featureId"]))
            }
    }

    /**
     * New empty item detail for the current module and the layer's own domain item type.
     */
    private fun createEmptyDomainItem(typeMapLayer: DomainItemTypeMapLayer): DomainItemDetail {
        return BaseFormHelper.createEmptyWorkOrderForWorkOrderType(State.getInstance().getCurrentModuleId(), typeMapLayer.domainItemTypeId, false)
    }

    /**
     * Turns one feature into child asset items of the compatible type, started in that type's
     * initial status. They are stored under the single layer key in an insertion-ordered multimap,
     * so firstOrNull later returns the first created item.
     */
    private fun createInspectionChildDomainItemMap(
        typeMapLayer: DomainItemTypeMapLayer,
        feature: FeatureListItem,
        childWorkOrderType: WorkOrderTypeData,
        defaultGeometry: MapGeometry?
    ): Multimap<DomainItemTypeMapLayer, DomainItem> {
        val inspectionChildFeatureIds: MutableSet<FeatureListItem> = java.util.HashSet()
        inspectionChildFeatureIds.add(feature)
        val domainItemTypeId = typeMapLayer.domainItemTypeId
        val featureChildWorkOrders = DomainItem.createCityworksAssetData(inspectionChildFeatureIds, childWorkOrderType.id, domainItemTypeId, childWorkOrderType.initialStatusId, defaultGeometry)
        val inspectionChildDomainItemMap: Multimap<DomainItemTypeMapLayer, DomainItem> = LinkedListMultimap.create()
        inspectionChildDomainItemMap.putAll(typeMapLayer, featureChildWorkOrders)
        return inspectionChildDomainItemMap
    }

    /**
     * Passes each of the inspection's num1 to num5 through the universal custom field validator
     * and stores the results under the same names, replacing any values copied earlier.
     */
    private fun com.welvavex.unity.db.work.DomainItem.setUniversalCustomFieldsNumValues(inspection: InspectionBase) {
        set("num1", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num1))
        set("num2", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num2))
        set("num3", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num3))
        set("num4", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num4))
        set("num5", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num5))
    }
}
