package com.welvavex.unity.db.work

import android.database.Cursor
import com.google.common.collect.LinkedListMultimap
import com.welvavex.common.util.Color
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.DomainItemCounts
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.forms.FormExtras
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.ui.MapManager
import org.sqlite.database.sqlite.SQLiteDatabase

class DomainItemUtil {
	companion object {

		/**
		 * Figures out which classifications and types are allowed to be created
		 * based on the current module.
		 * @return Map containing classification and its types
		 */
		@JvmStatic
		fun getCreatableClassificationsAndTypes(): Map<DomainItemClassification, List<WorkOrderTypeData>> {

			// Get list of creatable classifications based on current module
			val classifications = DomainItemClassification.getByModuleId(State.getInstance().currentModuleId).values.filter {  it.isManualCreationAllowed }

			// LinkedHashMap keeps classifications in the order getByModuleId returned them; each
			// type list is sorted by description.
			val classificationTypes = LinkedHashMap<DomainItemClassification, List<WorkOrderTypeData>>()
			for (c in classifications) {
				getClassificationTypes(c, classificationTypes)
			}

			return classificationTypes
		}

		@JvmStatic
		fun getClassificationTypes(
				classification: DomainItemClassification,
				classificationTypes: LinkedHashMap<DomainItemClassification, List<WorkOrderTypeData>>
		) {
			// Get all WorkOrderType IDs for this classification, then filter out the ones that aren't creatable.
			val workOrderTypeIds = DomainItem.getWorkOrderTypeIdsForModule(
					State.getInstance().currentModuleId,
					classification.id)

			// Filter out the CWO Type that are not creatable for Classification in some cases
			var filteredWorkOrderTypeIds: List<Long>? = null
			// Filtering runs only if at least one type is not TELOG_RTU sourced. If all are, the
			// list stays null and the classification is not added.
			if (workOrderTypeIds.any { ConfigData.getWorkOrderTypeSource(it) != BaseDomainItem.DomainItemSource.TELOG_RTU }) {
				filteredWorkOrderTypeIds =
						if (classification.isCWOActionAllowedAtClassificationLevel) {
							workOrderTypeIds.filter {
								ConfigData.getWorkOrderType(it).internalName != "RM_RTU_INSTALLATION"
							}
						} else {
							workOrderTypeIds.filter {
								classification.isCWOActionAllowedAtWorkOrderTypeLevel(it) &&
										ConfigData.getWorkOrderType(it).internalName != "RM_RTU_INSTALLATION"
							}
						}
			}

			// Classifications left with no types are never added, so callers can treat an empty
			// map as "nothing creatable".
			if (!filteredWorkOrderTypeIds.isNullOrEmpty()) {
				val types =
						filteredWorkOrderTypeIds
								.map { id -> ConfigData.getWorkOrderType(id) }
								.sortedBy { it.description }

				classificationTypes[classification] = types
			}
		}

		/**
		 * Determine whether or not the FAB should be visible
		 * @return Boolean whether we can create domain item
		 */
		@JvmStatic
		fun canCreateDomainItemFromFab(): Boolean {
			val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
			// The Telog RTU check comes before the Cityworks checks, so it decides first for a
			// classification flagged as both.
			return if (currentClassification.isTelogRTUClassification) {
				ConfigData.users[State.getInstance().currentUserId].isRTUManager
			} else if (currentClassification.isCityworksClassification) {
				!currentClassification.isCityworksServiceRequestClassification
			} else {
				getCreatableClassificationsAndTypes().isNotEmpty()
			}
		}

		/**
		 * Counts active work orders for a particular user, grouped by work order type, and separated by highlighted and non-highlighted priority.
		 *
		 * @param userIdMatch - find active work orders for this user id only.
		 * @return - Map containing the work order type as the key, and counts information for that work order type.
		 */
		@JvmStatic
		fun findActiveWorkOrderCountsForUser(userIdMatch: Long): MutableMap<Long, DomainItemCounts>? {
			var priorityColour: String? = null
			var newVal: Boolean

			val args = ArrayList<String>()

			val sbQuery = StringBuilder("SELECT workordertype_id, ")
			sbQuery.append("COUNT(*) typeCount, ")

			val assignment = ConfigData.domainValues["work_order_priority"]
			// Index of the space after "typeCount, ". If no priority is highlighted, everything
			// from here on is swapped for " 0 priorityCount, ", so the column list stays valid.
			val priorityLengthBeforeChildQuery = sbQuery.length - 1
			sbQuery.append(" SUM(CASE WHEN ")
			sbQuery.append("workorderpriority_id")
			sbQuery.append(" IN ( ")
			newVal = false
			for (value in assignment.values) {
				if (value.categoryValue != null && value.categoryValue.isHighlight) {
					newVal = true
					args.add(value.id.toString())
					sbQuery.append("?,")
					if (value.categoryValue.colour != null) {
						// When several highlighted priorities carry a colour, the last one
						// iterated wins. That one colour is used for every type.
						priorityColour = value.categoryValue.colour
					}
				}
			}
			if (newVal) { // Replace the trailing comma with the end of the IN clause
				// Swaps the trailing "?," comma for the closing of the IN clause, e.g. "IN ( ?,?,"
				// becomes "IN ( ?,? ) THEN 1 ELSE 0 END) priorityCount, ".
				sbQuery.replace(sbQuery.length - 1, sbQuery.length, " ) THEN 1 ELSE 0 END) priorityCount, ")
			} else { // if there are no priorities that are flagged as isHighlight, just set the count to 0
				sbQuery.replace(priorityLengthBeforeChildQuery, sbQuery.length, " 0 priorityCount, ")
			}

			// IS (1) is false for NULL, so rows with no is_new value count as not new.
			sbQuery.append(" SUM(CASE WHEN is_new IS (1) THEN 1 ELSE 0 END) newCount ")
			// AND binds tighter than OR, so this reads as COMPLETE rows, or DRAFT rows with no
			// COMPLETE row for the same id. The user filter then applies to both.
			sbQuery.append(" from workorder wo where  (wo.status = ? OR wo.status = ? AND NOT EXISTS (SELECT 1 FROM workOrder foo WHERE foo.id = wo.id AND foo.status = ? )) AND  assignedtouser_id = ? and workorderstatus_id in (")

			// Placeholders are bound by position. The highlighted priority ids come first, then
			// these three statuses and then the user id, in the order their "?" appear in the
			// text.
			args.add(BaseDomainItem.Status.COMPLETE.name)
			args.add(BaseDomainItem.Status.DRAFT.name)
			args.add(BaseDomainItem.Status.COMPLETE.name)
			args.add(userIdMatch.toString())

			var colourInt: Int? = null
			if (priorityColour != null) {
				try {
					// An unparseable colour is logged and left null; the counts are still
					// returned.
					colourInt = Color.parseColor(priorityColour)
				} catch (ex: Exception) {
					LogUtils.e("Failed to parse colour for priority: $priorityColour")
				}

			}

			val fieldRelevantWorkOrderStatusGroups =
					ConfigData.groupWorkOrderTypes[WorkOrderStatusGroupData.Name.FIELD_RELEVANT.id]
			val answer = LinkedHashMap<Long, DomainItemCounts>()
			// With no field-relevant status groups the query is never run. The map comes back
			// empty, and the Telog and Cityworks counts are skipped too.
			if (fieldRelevantWorkOrderStatusGroups.isNotEmpty()) {
				// Add WO Status ids to the query to obtain counts only for those
				for (wosgd in fieldRelevantWorkOrderStatusGroups) {
					// Status ids go into the text as numbers rather than as bound arguments.
					sbQuery.append(wosgd.workOrderStatusId).append(",")
				}
				sbQuery.replace(
						sbQuery.length - 1,
						sbQuery.length,
						") GROUP BY workordertype_id") // Replace the final comma, close the IN clause, and group by the work order type.
				val db = WorkOrderTable.TABLE.getReadableDatabase(false)
				var c: Cursor? = null
				try {
					val test = sbQuery.toString()
					c = db.rawQuery(test, args.toTypedArray())

					// Column order here must match the SELECT list: type id, typeCount,
					// priorityCount, newCount. The Telog and Cityworks pass writes into the same
					// map and replaces any entry with the same type id.
					while (c.moveToNext()) {
						var i = 0
						val workOrderTypeData = c.getLong(i++)
						val typeCount = c.getInt(i++)
						val priorityCount = c.getInt(i++)
						val newCount = c.getInt(i)

						// Add to hashmap.
						answer[workOrderTypeData] = DomainItemCounts(priorityCount, typeCount - priorityCount, newCount, colourInt)
					}

					//get counts for telog and cityworks DomainItems
					findTelogAndCityworksDomainItemCounts(db, answer)
				} finally {
					// The cursor stays null if rawQuery throws, so it is closed only when it was
					// opened.
					c?.close()
				}
			}

			return answer
		}

		/**
		 *  Counts Telog sites, RTUs, leak alerts, Cityworks inspections, work orders and service requests per work order type.
		 *
		 * @param db SQLiteDatabase object to execute the query
		 * @param answer hash map to add the result of count as workOrderType id as key and use custom object to store total, priority, isNew, pushpin type count
		 *
		 */
		private fun findTelogAndCityworksDomainItemCounts(
				db: SQLiteDatabase,
				answer: MutableMap<Long, DomainItemCounts>
		) {

			//1.Telog SITE and Telog leak alert counts
			 val siteCountColumnName = "telogCount"
			 val leakAlertCountColumnName = "leakAlertCount"
			 val totalCountColumnName = "typeCount"

			val sbQuery = StringBuilder("SELECT ")

			sbQuery.append("workordertype_id").append(", ")
			sbQuery.append("COUNT(*) ").append(totalCountColumnName).append(", ")

			//Count the Telog SITE domain items, which have workOrderStatusId = -1
			sbQuery.append("SUM(CASE WHEN workorderstatus_id = -1 THEN 1 ELSE 0 END) ")
					.append(siteCountColumnName).append(", ")

			val wotdLeakAlert = ConfigData.queryAllLeakAlertWorkOrderTypes(false)

			//Count the Telog LEAKALERT domain items based on workOrderTypeIds
			sbQuery.append("SUM(CASE WHEN ").append("workordertype_id")
			sbQuery.append(" IN ( ")
				.append(wotdLeakAlert.joinToString(",") { wotd -> wotd.id.toString() }).append(" ) ")
			sbQuery.append("THEN 1 ELSE 0 END) " + leakAlertCountColumnName + ", ")

			//2.RTU counts
			val rtuCountColumnName = "rtuCount"

			//Count the RTU domain items based on workOrderTypeIds
			val rtuWorkOrderTypeIds =ConfigData.queryAllRTUWorkOrderTypeIds(false)

			sbQuery.append("SUM(CASE WHEN ")
				.append("externaldomainitemid")
				.append(" NOT NULL")
				.append(" AND workordertype_id")
				.append(" IN ( ").append(rtuWorkOrderTypeIds.joinToString(",") { id -> id.toString() }).append(" ) ")
				.append("THEN 1 ELSE 0 END) " + rtuCountColumnName + ", ")

			//3.Cityworks inspection counts
			val inspectionCountColumnName = "inspectionCount"
			val inspectionTypeIds = ConfigData.queryAllInspectionDomainItemTypeIds(false)

			// Count the Cityworks Inspection domain items based on workOrderTypeIds
			sbQuery.append("SUM(CASE WHEN ").append("workordertype_id")
				.append(" IN (").append(inspectionTypeIds.joinToString(",") { id -> id.toString() }).append(" ) ")
				.append("THEN 1 ELSE 0 END) " + inspectionCountColumnName + ", ")

			//4.Cityworks work order counts
			val cityworksWorkorderCountColumnName = "cityworksWorkorderCount"

			val cwWorkorderTypeIds = ConfigData.queryAllWorkorderDomainItemTypeIds(false)

			//Count the Cityworks work order domain items based on workOrderTypeIds
			sbQuery.append("SUM(CASE WHEN ").append("workordertype_id")
				.append(" IN (").append(cwWorkorderTypeIds.joinToString(",") { id -> id.toString() }).append(" ) ")
				.append("THEN 1 ELSE 0 END) ").append(cityworksWorkorderCountColumnName)


			//5.Cityworks service request counts
			val cityworksServiceRequestCountColumnName = "cityworksServiceRequestCount"

			//Count the Cityworks service request domain items based on the service request type id
			sbQuery.append(", SUM(CASE WHEN ").append("workordertype_id")
				.append(" IN (").append(ServiceRequestConfigurations.serviceRequestDomainTypeId.toString()).append(" ) ")
				.append("THEN 1 ELSE 0 END) " + cityworksServiceRequestCountColumnName)

			sbQuery.append(" FROM workorder")

			//Query to get the Telog Site domain item based on status
			sbQuery.append(" wo WHERE workorderstatus_id")
			// The WHERE clause picks the rows: status -1 sites, unassigned leak alerts, and the
			// RTU, inspection, Cityworks work order and service request types. The SUM columns
			// then split each type's total by category.
			sbQuery.append(" = -1")

			//Query to get the Telog LEAKALERT domain item based on workOrderTypeIds
			if (wotdLeakAlert.isNotEmpty()) {
				sbQuery.append(" OR (assignedtouser_id IS NULL")
				sbQuery.append(" AND workordertype_id")
				sbQuery.append(" IN (").append(wotdLeakAlert.joinToString(",") {wotd-> wotd.id.toString() }).append("))")
			}

			//Query to get the RTU domain item based on workOrderTypeIds
			if (rtuWorkOrderTypeIds.isNotEmpty()) {
				sbQuery.append(" OR (workordertype_id")
				sbQuery.append(" IN (").append(rtuWorkOrderTypeIds.joinToString(",") { wotd -> wotd.toString() }).append("))")
			}

			//Query to get the CityWorksInspection domain item based on workOrderTypeIds
			if (inspectionTypeIds.isNotEmpty()) {
				sbQuery.append(" OR (workordertype_id")
				sbQuery.append(" IN (").append(inspectionTypeIds.joinToString(",") { id -> id.toString() }).append("))")
			}
			if (cwWorkorderTypeIds.isNotEmpty()) {
				sbQuery.append(" OR (workordertype_id")
				sbQuery.append(" IN (").append(cwWorkorderTypeIds.joinToString(",") { id -> id.toString() }).append("))")
			}

			// Query to get the service request domain item
			sbQuery.append(" OR (")
			sbQuery.append("workordertype_id")
			sbQuery.append(" IN (").append(ServiceRequestConfigurations.serviceRequestDomainTypeId.toString()).append("))")

			//This is grouping the count of each type of work orders. wot_id1 - count, wot_id2 - count etc.,
			sbQuery.append(" GROUP BY workordertype_id")


			// Every id is inlined as a number, so there is nothing to bind.
			val c = db.rawQuery(sbQuery.toString(),  emptyArray<String>())

			c.use {
				while (c.moveToNext()) {
					var i = 0
					val workOrderTypeData = c.getLong(i++)
					// Columns after the first are read by name, so their position in the SELECT
					// list may change.
					val typeCount = c.getInt(c.getColumnIndex(totalCountColumnName))
					val telogCount = c.getInt(c.getColumnIndex(siteCountColumnName))// for SITE
					val rtuCount = c.getInt(c.getColumnIndex(rtuCountColumnName)) // for RTU
					val leakAlertCount = c.getInt(c.getColumnIndex(leakAlertCountColumnName)) // for Leak Alert
					val inspectionCount = c.getInt(c.getColumnIndex(inspectionCountColumnName))
					val cityworksWorkOrderCount = c.getInt(c.getColumnIndex(cityworksWorkorderCountColumnName))
					val serviceRequestCount = c.getInt(c.getColumnIndex(cityworksServiceRequestCountColumnName))

					val priorityCount = 0
					val newCount = 0

					//Add to hashmap.
					answer[workOrderTypeData] =
							DomainItemCounts(
									priorityCount,
									typeCount - telogCount - rtuCount - leakAlertCount - inspectionCount - cityworksWorkOrderCount - serviceRequestCount,
									newCount,
									telogCount,
									rtuCount,
									leakAlertCount,
									inspectionCount,
									0,
									cityworksWorkOrderCount,
									serviceRequestCount
							)
				}
			}
		}

		/**
		 *  If selectedFeatures contains geometry a filter occurs which will only include domainItemTypes that have child attributes compatible with geometry
		 *
		 * @param selectedFeatures Selected features to compare compatibility
		 * @param classificationTypes, list of domain item classifications and maps with their types to be filtered based on geometry
		 */
		@JvmStatic
		fun filterCityworksDomainItemTypes(
				currentClassification: DomainItemClassification,
				selectedFeatures: List<FeatureListItem>,
				classificationTypes: LinkedHashMap<DomainItemClassification, List<WorkOrderTypeData>>
		) {
			// This set is not cleared per classification. Links found for one classification's
			// types also count when filtering the types of later ones.
			val dItemTypeMapLayerListUnmodified = mutableSetOf<DomainItemTypeMapLayer>()

			val mapLayerUrls = selectedFeatures.mapNotNull {
				it.mapLayerUrl
			}.toSet()

			// Iterate through each type and filter out those which don't have links between geometry and attribute

			for (classType in classificationTypes) {
				// Find the assetToInspect attributes for this classification's types; incompatible types will be removed
				val fieldTypeDomainItemsList = arrayListOf<AttributeDefinition>()

				classType.value?.let { typeList ->
					for (type in typeList) {
						val formDef = type.formDefinitionId
						val attributeDef = ConfigData.getAttributeDefinitions(formDef)
						// Types whose form has no assetToInspect attribute add nothing, so they
						// can only survive through links found for other types.
						val assetToInspect = attributeDef.find { it.columnName == "assetToInspect" }

						assetToInspect?.let {
							fieldTypeDomainItemsList.add(it)
						}
					}
				}

				for (layerUrl in mapLayerUrls) {
					// A layer URL that matches no layer in the current module gives null and adds
					// no links.
					val selectedFeatureListItem = MapLayer.findByUrl(layerUrl, State.getInstance().currentModuleId)?.id

					// For each parent domain item attribute (assetToInspect) find the associated maplayer + childItem relationship and add it to the MapLayerTypeList
					for (attributeDef in fieldTypeDomainItemsList) {
						if (selectedFeatureListItem != null) {
							val objList = DomainItemTypeMapLayer.findCompatibleDomainItemTypes(selectedFeatureListItem, attributeDef.id)
							dItemTypeMapLayerListUnmodified.addAll(objList)
						}
					}
				}

				// ToList: Create a list out of all domainItem Child Types which appeared in the filter.
				// The attribute is irrelevant here because we will return the parent.
				val domainItemTypeIds = dItemTypeMapLayerListUnmodified.map {
					it.domainItemTypeId
				}

				// Remove any types that don't have a relationship to the geometry
				val filteredTypeList = classType.value?.filter { type ->
					domainItemTypeIds.any { typeId -> typeId == type.id }
				} ?: listOf()

				// Only the value of an existing key is replaced. The map's structure does not
				// change while its entries are iterated, and a classification can end up with an
				// empty list.
				classificationTypes[classType.key] = filteredTypeList
			}
		}

		/**
		 * Looks up the child domain items of the parent work order and decides whether the related activity is created with or without assets
		 *
		 * @param attributeDefinition attribute whose column name decides how multiple children are handled
		 * @param createWithAsset function to create the related activity with the found child domain items
		 * @param createWithoutAsset function to create the related activity without an asset
		 */
		@JvmStatic
		fun cityworksCreateRelatedActivityFlow(
				attributeDefinition: AttributeDefinition,
				parentWorkorderId: Long,
				parentDomainItemTypeId: Long,
				createWithAsset: (List<DomainItem>) -> Unit,
				createWithoutAsset: () -> Unit
		) {
			//Find AssetToInspect attrdef to get directionality
			val attr = CommonUtil.getAttributeDefinitionsByDomainItemType(parentDomainItemTypeId)

			// -1 is passed to findChildren when the parent type has no assetToInspect attribute.
			val assetToInspect = (attr?.get("assetToInspect"))?.id ?: -1L

			val dmArray = DomainItem.findChildren(parentWorkorderId, assetToInspect)
			if (!dmArray.isNullOrEmpty()) {
				// A single child always goes with the asset. Several children are passed on only
				// for cw_workorders; otherwise no asset is used.
				if (dmArray.size > 1) {
					// Multiple children are only passed on for the cw_workorders attribute
					if (attributeDefinition.columnName == "cw_workorders") {
						createWithAsset(dmArray)
					} else {
						createWithoutAsset()
					}
				} else {
					createWithAsset(dmArray)
				}
			} else {
				// Else, no related asset found -- open form without Asset
				// to be associated
				createWithoutAsset()
			}

		}

		@JvmStatic
		fun submitRelatedActivityChildDomainItems(
				selectedFeatures: List<FeatureListItem>?,
				workOrderTypeId: Long,
				parentDomainItemId: Long
		): FormExtras? {
			val workOrderType = ConfigData.getWorkOrderType(workOrderTypeId)

			// Read before any switch, so parentClassificationId in the extras holds the
			// classification that was current on entry.
			val currentClassificationId = State.getInstance().currentClassificationId
			if (workOrderType.domainItemClassificationId != State.getInstance().currentClassificationId) {
				// This changes the global current classification, and it is not restored
				// afterwards. The column choice below depends on the new value.
				State.getInstance().currentClassificationId = workOrderType.domainItemClassificationId
			}
			val parentDomainItem = DomainItem.findById(parentDomainItemId)

			val relationshipColumnName = if (State.getInstance().currentClassificationId == InspectionConfigurations.inspectionClassificationId) "cw_inspections" else "cw_workorders"

			// Throws if the parent's form has no attribute with this column name.
			val parentAttributeDefinition = ConfigData.getAttributeDefinitionMap(parentDomainItem.formDefinitionIdForDomainItem)[relationshipColumnName]!!

			val extras = mapOf(
					"parentAttributeId" to parentAttributeDefinition.id,
					"parentDomainItemId" to parentDomainItemId,
					"parentClassificationId" to currentClassificationId)

			// The extras are returned only when the child work orders were submitted; otherwise
			// the result is null.
			return if (submitChildWorkOrders(workOrderType, selectedFeatures)) FormExtras(ArrayList(), extras)
			else null
		}


		@JvmStatic
		fun submitChildWorkOrders(
				workOrderTypeData: WorkOrderTypeData,
				selectedFeatures: List<FeatureListItem>?
		): Boolean {

			val domainItemTypeMultiMap = LinkedListMultimap.create<DomainItemTypeMapLayer, FeatureListItem>()
			val wotFormDefinition = ConfigData.getAttributeDefinitionMap(workOrderTypeData.formDefinitionId)

			// The old model is used unless some domain-items attribute uses the new model and has
			// map-layer links. When associated assets are used, the new-model search is skipped
			// and the old model always runs.
			var childRelationShipModel = true
			// Special handling for Cityworks Work Orders attribute
			val isCityworksWorkOrderAssociatedAssets = WorkOrderConfigurations.isCityworksWorkOrderAssociatedAssets(wotFormDefinition.values, workOrderTypeData.id)
			// run child relationship search only if original (preselected) selected geometry is not being used
			if (!isCityworksWorkOrderAssociatedAssets) {
				for (attribute in wotFormDefinition.values) { // For each domain item type, manage links.
					if (attribute.fieldType == FieldType.FieldTypeDomainItems) {
						val domainItemList =
								DomainItemTypeMapLayer.findByTypeAttribute(workOrderTypeData.id, attribute.id)
						if (!attribute.isOldChildRelationshipModel && !domainItemList.isEmpty) { // new model
							childRelationShipModel = false
							MapManager.filterFeaturesByDomainItemTypeNewModel(selectedFeatures, domainItemTypeMultiMap, workOrderTypeData.id, attribute.id)
						}
					}
				}
			}
			if (childRelationShipModel) {
				// The final true is passed through unchanged to the old-model filter.
				MapManager.filterFeaturesByDomainItemTypeOldModel(selectedFeatures, domainItemTypeMultiMap, workOrderTypeData.id, wotFormDefinition.values, true)
			}
			val geometry: MapGeometry? = when {
				// LinkedListMultimap keeps insertion order, so this is the geometry of the first
				// feature added. With no features it is null.
				domainItemTypeMultiMap.values().isNotEmpty() -> domainItemTypeMultiMap.values().iterator().next().geometry
				else -> null
			}

			return MapManager._submitChildWorkOrders(
					domainItemTypeMultiMap,
					false,
					false,
					null,
					null,
					null,
					geometry
			)
		}

	}
}
