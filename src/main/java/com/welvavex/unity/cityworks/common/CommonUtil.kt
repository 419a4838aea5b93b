/*
 * Helpers for items whose type is sourced from Cityworks (inspections, work orders, service
 * requests), all in one companion object so Java callers can reach them as statics. They read the
 * current classification, user and employee SID from the State singleton, and the type source from
 * CityworksConfig or ConfigData, to decide which columns, domain tables and editable-field enums
 * apply. createOrUpdateCityworksDomainItem builds the DomainItem and stamps SYNC_STATUS, which
 * findAllCityworksUnSyncedItems and isCityworksWorkOrderSynced later read back. The relationship
 * helpers write, complete and delete pairs of reciprocal DomainItemRelationship rows. The rest
 * resolve map layers, build feature and pick-list items for creating related activities from
 * assets, and turn GeoServices URLs into asset UID lookups.
 */
package com.welvavex.unity.cityworks.common

import android.content.ContentValues
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.SpatialReference
import com.welvavex.cityworks.api.models.InspTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateBase
import com.welvavex.common.db.DbUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.cityworks.inspections.InspectionTemplatesSync
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestDomainItemUtil
import com.welvavex.unity.cityworks.sql.config.CWEntity
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations
import com.welvavex.unity.cityworks.workorders.WorkOrderTemplatesSync
import com.welvavex.unity.cityworks.workorders.WorkOrdersDomainItemUtil
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureInfo
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.db.config.WorkOrderTypeData
import com.welvavex.unity.db.config.sql.AssetType
import com.welvavex.unity.db.config.sql.MapLayerTable
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.db.work.DomainItemUtil
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.FormExtras
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.config.DomainItemTypeMapLayer
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.util.PickListItem
import com.welvavex.unity.util.getText
import java.util.Locale

/**
 * Holds no instance state; every member sits in the companion object below.
 */
open class CommonUtil {

    companion object {

        /**
         * Inverts the sign of the given id.
         *
         * @param id : Id of Entity
         * @return the id with inverted sign
         */
        @JvmStatic
        fun invertTheSign(id: Number): Long {
            // Number.toLong truncates first, so 42 gives -42 and 3.7 gives -3; negating
            // Long.MIN_VALUE overflows back to Long.MIN_VALUE.
            return -id.toLong()
        }

        /**
         * Builds a column name from a field label in three steps. Example: "Asset ID #2" loses "#"
         * to give "Asset ID 2", spaces become underscores to give "Asset_ID_2", and lowercasing
         * gives "asset_id_2". Characters outside ASCII letters and digits, such as accented
         * letters, are removed. Consecutive spaces give consecutive underscores. An empty or
         * all-symbol label yields an empty string.
         */
        fun getColumnName(fieldName: String): String {
            val sanitizedString = fieldName.replace(Regex("[^A-Za-z0-9 ]"), "")
            val columnName = sanitizedString.replace(" ", "_")
            return columnName.lowercase(Locale.ROOT)
        }

        @JvmStatic
        var selectedEntityType: String = ""

        /**
         * Returns a linktype if available
         */
        @JvmStatic
        fun findActivityLinkType(domainItemRelationship: List<DomainItemRelationship>, domainItemId: Long): UnityActivityLinkType? {
            // Only the first relationship whose child matches is used; later rows for the same
            // child are ignored, and no match gives null.
            val linkType =
                    domainItemRelationship.firstOrNull {it.childDomainItem == domainItemId}?.linkType

            return if (linkType != null) {
                // The link type is stored as an enum ordinal, as
                // checkAndCreateDomainItemRelationship writes it; a stored number outside the
                // enum's range throws ArrayIndexOutOfBoundsException here.
                UnityActivityLinkType.values()[linkType]
            } else {
                null
            }
        }

        // Ids of Cityworks inspections and work orders that still have to be synced
        fun findAllCityworksUnSyncedItems(): List<Long> {
            // The three "?" placeholders are bound by position to args below: first the inspection
            // related-item type, then the work-order type, then the COMPLETE status name.
            val whereClause = WorkOrderTable.WorkOrderColumn.relatedItemType.toString() +
                    " = ? OR " + WorkOrderTable.WorkOrderColumn.relatedItemType.toString() +
                    " = ?" + " AND " +
                    "status" + " = ?"

            val args = arrayOf(
                InspectionsDomainItemUtil.INSPECTION_RELATED_ITEM_TYPE,
                WorkOrdersDomainItemUtil.WORKORDER_RELATED_ITEM_TYPE,
                BaseDomainItem.Status.COMPLETE.toString()
            )

            // The query result is narrowed in memory: a row is kept if its values mark SYNC_STATUS
            // as "UNSYNCED" (set when an item is saved as COMPLETE) or if it has no external
            // domain item id and is not a draft. Only the ids are returned.
            return WorkOrderTable.TABLE.query(whereClause, args).filter { item ->
                item.values?.get("SYNC_STATUS") == "UNSYNCED" ||
                        (item.externalDomainItemId == null && item.status != BaseDomainItem.Status.DRAFT)
            }.map { it.id }
        }


        @JvmStatic
        fun isCityworksWorkActivity(): Boolean {
            // Returns false when no classification is registered under State's current id, instead
            // of failing.
            val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
            return currentClassification != null && currentClassification.isCityworksClassification
        }

        @JvmStatic
        fun isCityworksWorkOrderClassification(): Boolean {
            // Same lookup as isCityworksWorkActivity, but tests the work-order flag rather than
            // the general Cityworks flag.
            val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
            return currentClassification != null && currentClassification.isCityworksWorkOrderClassification
        }

        @JvmStatic
        fun getAttributeDefinitionsByDomainItemType(domainItemTypeId: Long): Map<String, AttributeDefinition>? {
            // Resolves the type's form definition and returns its attribute map, or null if none
            // is configured. Other methods here index the map with names such as "cw_workorders"
            // and "assetToInspect".
            val templateData = ConfigData.getWorkOrderType(domainItemTypeId)
            val formDefId = templateData.formDefinitionId
            return ConfigData.getAttributeDefinitionMap(formDefId)
        }

        @JvmStatic
        fun getAttributeByDomainItemTypeAndColumnName(
            domainItemTypeId: Long,
            columnName: String?
        ): AttributeDefinition? {
            // Reaches the attribute through the same type-to-form-definition step as
            // getAttributeDefinitionsByDomainItemType, but looks up one column instead of the
            // whole map.
            val templateData = ConfigData.getWorkOrderType(domainItemTypeId)
            val formDefId = templateData.formDefinitionId
            return AttributeDefinition.findByColumnNameAndFormDefinitionId(
                false, columnName, formDefId
            )
        }

        @JvmStatic
        fun updateRelatedDomainItemRelationshipStatus(domainItem: DomainItem) {
            // The OR clause matches the item as parent or as child, so both reciprocal rows made
            // by checkAndCreateDomainItemRelationship move from DRAFT to COMPLETE together. Rows
            // already complete are left alone.
            val where = "status = ? AND (parentDomainItem = ? OR childDomainItem = ?)"

            val args = arrayOf(
                BaseDomainItem.Status.DRAFT.name,
                "${domainItem.id}",
                "${domainItem.id}"
            )
            val values = ContentValues()
            DbUtils.put(values, DomainItemRelationship.TABLE.getColumn("status"), BaseDomainItem.Status.COMPLETE.name)
            DomainItemRelationship.TABLE.update(false, where, args, values)
        }

        @JvmStatic
        fun setVisibilityForCostAttributes(customFieldData: CustomFieldData, domainItem: DomainItem) {
            // The submitter SID comes from a source-specific key: inspections use
            // submitToEmployeeSid, while work orders and service requests use submitToSid. A
            // missing or non-numeric value becomes 0, and any other source gives null.
            val submittedBy: Int? =
                if (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                    domainItem["submitToEmployeeSid"]?.toString()?.toIntOrNull() ?: 0
                } else if (CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER ||
                    CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
                    domainItem["submitToSid"]?.toString()?.toIntOrNull() ?: 0
                } else {
                    null
                }

            // The current Cityworks employee SID is narrowed to Int so it can be compared with the
            // submitter SID parsed above.
            val currentUserId = State.getInstance().currentCityworksEmployeeSid.toInt()
            val attributeDefinition = customFieldData.attributeDefinition
            // Only the three cost columns (labor, equipment, material) change visibility; every
            // other field keeps its current visibility. Example: if submittedBy is 0 because no
            // submitter was set and the current SID is 15, the cost field is hidden. It is also
            // hidden when the source gave null.
            if (attributeDefinition.getColumnName() == "cw_labor_json" ||
                attributeDefinition.getColumnName() == "cw_equipment_json" ||
                attributeDefinition.getColumnName() == "cw_material_json") {
                    customFieldData.isVisible = submittedBy != null && currentUserId == submittedBy
            }
        }

        @JvmStatic
        fun removeRelatedActivityRelationShips(domainItemId: Long) {
            // Deletes only draft relationships that carry a link type and touch the item from
            // either side. Rows already promoted to COMPLETE by
            // updateRelatedDomainItemRelationshipStatus survive, so the order of those two calls
            // decides what remains.
            val where = "(linkType NOTNULL AND status = ?)" +
                    " AND (parentDomainItem = ? OR childDomainItem = ?)"

            val args = arrayOf(
                BaseDomainItem.Status.DRAFT.name,
                domainItemId.toString(),
                domainItemId.toString()
            )

            DomainItemRelationship.TABLE.delete(where, args)
        }

        /**
         * A null type is false; only the three Cityworks related-item constants return true.
         */
        @JvmStatic
        fun isRelatedCityworksAssetItem(relatedItemType: String?) =
            relatedItemType == InspectionsDomainItemUtil.INSPECTION_RELATED_ITEM_TYPE ||
                    relatedItemType == WorkOrdersDomainItemUtil.WORKORDER_RELATED_ITEM_TYPE ||
                    relatedItemType == ServiceRequestDomainItemUtil.SERVICEREQUEST_RELATED_ITEM_TYPE

        @JvmStatic
        fun isParentCityworksActivity(childDomainItem: DomainItem): Boolean {
            // For Cityworks related items the item's own type id is used; for anything else the
            // parent type id is read from the item's values.
            val relatedDomainItem = childDomainItem.relatedItemType
            val parentDomainItemId = if (isRelatedCityworksAssetItem(relatedDomainItem)) {
                childDomainItem.workOrderTypeId
            } else {
                childDomainItem["parentDomainItemTypeId"]
            }

            // The `is Number` check makes a value stored as a string or other type return false
            // instead of throwing on toLong.
            if (parentDomainItemId != null && parentDomainItemId is Number) {
                val domainItemSource =
                        ConfigData.getWorkOrderTypeSource(parentDomainItemId.toLong())
                // Uses ConfigData's generic source enum, whereas isParentCityworksInspection below
                // asks CityworksConfig for the Cityworks-specific source.
                return domainItemSource == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY
            }

            return false
        }

        @JvmStatic
        fun isParentCityworksInspection(childDomainItem: DomainItem): Boolean {
            val relatedDomainItem = childDomainItem.relatedItemType
            // Resolves the parent type id the same way as isParentCityworksActivity; only the
            // source lookup and the compared value differ.
            val parentDomainItemId = if (isRelatedCityworksAssetItem(relatedDomainItem)) {
                childDomainItem.workOrderTypeId
            } else {
                childDomainItem["parentDomainItemTypeId"]
            }

            if (parentDomainItemId != null && parentDomainItemId is Number) {
                val domainItemSource =
                    CityworksConfig.getWorkOrderTypeSource(parentDomainItemId.toLong())
                return domainItemSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION
            }

            return false
        }

        /***
         * Determines the uid field from the entity type of the feature's map layer and looks up its value
         * in the display attributes.
         *
         * @param {FeatureListItem} featureListItem All the feature information will lie here.
         * @return {Any} If there is a uid field value mapped then we convert that value to corresponding java type value.
         *  If there is no uid field mapped then we return the description.
         */
        @JvmStatic
        fun getEntityUIDFieldValueForFeature(featureListItem: FeatureListItem): Any? {
            // The description is the fallback and stays the result unless every step of the chain
            // below succeeds.
            var uidFieldOrDescription: Any? = featureListItem.description
            // Chain: map layer name, then Cityworks entity type, then its UID field, then a
            // display-attribute key that matches the field while ignoring case. Example: a UID
            // field "ASSETID" matches a key "AssetId". The matched raw value is converted to a
            // Java value by BaseMapUtils. A missing layer, entity or key leaves the description.
            featureListItem.featureInfo?.mapLayer?.let { mapLayer ->
                CityworksConfig.cwEntityTypes[mapLayer.layerName]?.let { entity ->
                    entity.entityUidField.let { entityUidField ->
                        featureListItem.displayAttributes.keys.firstOrNull { key ->
                            key.equals(entityUidField, true)
                        }?.let { uidField ->
                            uidFieldOrDescription = BaseMapUtils.getInstance<Any, Any, Any>().getJavaTypeValueForNativeObject(
                                    featureListItem.displayAttributes?.get(uidField))
                        }
                    }
                }
            }

            return uidFieldOrDescription
        }

        @JvmStatic
        fun checkAndCreateDomainItemRelationship(domainItemDetail: DomainItemDetail, extras: FormExtras?): Boolean {
            // Link ids are taken from the child's own form, so the reverse row points back through
            // the child's cw_* attribute.
            val attributeDefinitionMap = getAttributeDefinitionsByDomainItemType(domainItemDetail.workOrderTypeId)
            val domainItemClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
            var isClassificationSame = false

            if (extras != null) {
                // The `as? Long` cast means a parent classification id stored as Int or String
                // counts as absent, and the method returns false.
                val parentClassificationId: Long? = extras.initialValues?.get("parentClassificationId") as? Long
                var linkId: Long? = null
                if (parentClassificationId != null) {
                    val parentClassification = DomainItemClassification.get(parentClassificationId)
                    // Chooses the child attribute that will link back to the parent: cw_workorders
                    // for a work-order parent, cw_inspections for an inspection parent, and
                    // cw_servicerequests for anything else.
                    linkId = if (parentClassification.isCityworksWorkOrderClassification) {
                        attributeDefinitionMap?.get("cw_workorders")?.id
                    } else if (parentClassification.isCityworksInspectionClassification) {
                        attributeDefinitionMap?.get("cw_inspections")?.id
                    } else {
                        attributeDefinitionMap?.get("cw_servicerequests")?.id
                    }

                    val parentAttributeId = extras.initialValues["parentAttributeId"] as? Long
                    val parenDomainItemId = extras.initialValues["parentDomainItemId"] as? Long

                    // Equal short codes mean parent and child belong to the same classification,
                    // which decides between a Parent/Child pair and a Related/Related pair.
                    isClassificationSame = parentClassification.shortCode == domainItemClassification.shortCode
                    // All three ids must be present; if any is missing nothing is written and the
                    // method falls through to false.
                    if (parentAttributeId != null && parenDomainItemId != null && linkId != null) {
                        // Forward row: parent to child, through the parent's attribute.
                        val relationship1 = DomainItemRelationship()
                        relationship1.parentDomainItem = parenDomainItemId
                        relationship1.parentAttributeDefinition = parentAttributeId
                        relationship1.childDomainItem = domainItemDetail.id
                        relationship1.status = BaseDomainItem.Status.DRAFT
                        relationship1.linkType = if (isClassificationSame) UnityActivityLinkType.Child.ordinal else UnityActivityLinkType.Related.ordinal

                        // Reverse row: child to parent, through linkId. Both rows start as DRAFT
                        // until updateRelatedDomainItemRelationshipStatus completes them or
                        // removeRelatedActivityRelationShips deletes them.
                        val relationship2 = DomainItemRelationship()
                        relationship2.parentDomainItem = domainItemDetail.id
                        relationship2.parentAttributeDefinition = linkId
                        relationship2.childDomainItem = parenDomainItemId
                        relationship2.status = BaseDomainItem.Status.DRAFT
                        relationship2.linkType =
                            if (isClassificationSame) UnityActivityLinkType.Parent.ordinal else UnityActivityLinkType.Related.ordinal

                        val relationShipList = listOf(relationship1, relationship2)
                        DomainItemRelationship.TABLE.bulkInsert(false, relationShipList)
                        // The list always holds two rows, so this yields true whenever the insert
                        // is reached.
                        return relationShipList.isNotEmpty()
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun createOrUpdateCityworksDomainItem(domainItemDetail: DomainItemDetail, status: BaseDomainItem.Status, isCreate: Boolean): DomainItem {
            val source = CityworksConfig.getWorkOrderTypeSource(domainItemDetail.workOrderTypeId)
            // Columns owned by the activity-specific table. They are skipped by the generic
            // attribute copy at the end, and the list stays empty for service requests and other
            // sources.
            var allAttributes = listOf<String>()

            when (source) {
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION -> {
                    allAttributes = InspectionsDomainItemUtil.getInspectionAttributeColumns()
                }

                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER -> {
                    allAttributes = WorkOrdersDomainItemUtil.getWorkorderAttributeColumns()
                }

                else -> {}
            }

            val domainItem: DomainItem
            // The create path returns early at the end of this branch, so the SYNC_STATUS stamping
            // and the final attribute copy below run only on update.
            if (isCreate) {
                domainItem = DomainItem(domainItemDetail, State.getInstance().currentUserId)
                if (source == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                    updateInspectionDomainItemProperties(domainItemDetail, domainItem, allAttributes)
                } else if (source == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                    // The work-order path receives no column list;
                    // updateWorkOrderDomainItemProperties copies no custom attributes itself.
                    updateWorkOrderDomainItemProperties(domainItemDetail, domainItem)
                }
                return domainItem
            } else {
                // The update path starts from the stored item's values and overwrites only the
                // editable fields present in the detail; fields absent from the detail keep their
                // stored values.
                val existingItem = DomainItem.findById(domainItemDetail.id)
                val values = existingItem.values

                if (source == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                    // On update only fields named in the Editable enums are copied, keyed by the
                    // enum name.
                    for (editableFields in InspectionEditableAttributes.values()) {
                        // The enum constant name doubles as the attribute key and as the values
                        // key, so renaming a constant changes which field is copied.
                        val attribute = domainItemDetail.attributes[editableFields.name]
                        if (attribute != null) {
                            val attributeValue = attribute.attributeDefinition.baseAbstractType.toDatabaseString(attribute)
                            values.put(editableFields.name, attributeValue)
                            // When the new status equals the configured inspection complete code,
                            // completion-specific changes are applied to the same values map
                            // before it is used to rebuild the item.
                            if (editableFields.name == "status" && attributeValue == InspectionsDomainItemUtil.getInspectionCompleteStatus()?.code
                            ) {
                                InspectionsDomainItemUtil.updateOnInspectionCompleteStatus(values)
                            }
                        }
                    }
                } else if (source == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                    for (workOrderEditableFields in WorkOrderEditableAttributes.values()) {
                        val workOrderAttribute = domainItemDetail.attributes[workOrderEditableFields.name]
                        if (workOrderAttribute != null) {
                            val attributeValue = workOrderAttribute.attributeDefinition.baseAbstractType.toDatabaseString(workOrderAttribute)
                            values.put(workOrderEditableFields.name, attributeValue)
                            // Same completion hook as for inspections, triggered by the work-order
                            // end status.
                            if (workOrderEditableFields.name == "status" &&
                                    attributeValue == WorkOrdersDomainItemUtil.workOrderEndStatus?.code
                            ) {
                                WorkOrdersDomainItemUtil.updateOnWorkOrderCompleteStatus(values)
                            }
                        }
                    }
                } else {
                    // This branch handles service requests and any other source; it has no
                    // completion hook.
                    for (serviceRequestEditableFields in ServiceRequestEditableAttributes.values()) {
                        val workOrderAttribute = domainItemDetail.attributes[serviceRequestEditableFields.name]
                        if (workOrderAttribute != null) {
                            val attributeValue = workOrderAttribute.attributeDefinition.baseAbstractType.toDatabaseString(workOrderAttribute)
                            values.put(serviceRequestEditableFields.name, attributeValue)
                        }
                    }
                }

                // Rebuilds the item with the identity, version, geometry, type and attachment
                // lists from the detail. The workflow fields (status id, priority, dates, users,
                // address and others) come from the stored item, and the merged values map is
                // passed in.
                domainItem = DomainItem(0, domainItemDetail.id, domainItemDetail.serverId, domainItemDetail.version,
                                        domainItemDetail.geometry, existingItem.externalId, domainItemDetail.workOrderTypeId,
                                        existingItem.workOrderStatusId, existingItem.workOrderPriorityId, existingItem.workOrderReasonId,
                                        existingItem.organisationalUnitId, existingItem.addressId, existingItem.notes,
                                        existingItem.creationDate, existingItem.createdByUserId, existingItem.lastUpdated,
                                        existingItem.lastUpdatedByUserId, existingItem.assignedToUserId, existingItem.extras,
                                        existingItem.relatedItemCounts, existingItem.assetCount, existingItem.addressText,
                                        existingItem.isNew, values, DomainItem.t.map(domainItemDetail.attachments),
                                        DomainItem.t.map(domainItemDetail.signatures), DomainItem.t.map(domainItemDetail.removedAttachments))

                // External links and the related item type are copied after construction, so the
                // rebuilt item keeps the stored links.
                domainItem.externalDomainItemId = existingItem.externalDomainItemId
                domainItem.externalDomainItemURL = existingItem.externalDomainItemURL
                domainItem.relatedItemType = existingItem.relatedItemType
            }

            // COMPLETE marks the item UNSYNCED and records its id in State's modified set; DRAFT
            // marks it "DRAFT". Any other status leaves whatever SYNC_STATUS the values already
            // held.
            if (status == BaseDomainItem.Status.COMPLETE) {
                domainItem["SYNC_STATUS"] = "UNSYNCED"
                State.getInstance().addToCityworksModifiedIds(domainItem.id)
            } else if (status == BaseDomainItem.Status.DRAFT) {
                domainItem["SYNC_STATUS"] = "DRAFT"
            }

            // Set remaining attributes.
            domainItemDetail.attributes.filterNot { allAttributes.contains(it.value.attributeDefinition.columnName) }
                    .forEach { attributeValue ->
                        val customFieldData = attributeValue.value
                        domainItem[customFieldData.attributeDefinition.columnName] =
                                customFieldData.attributeDefinition.baseAbstractType
                                        .toDatabaseString(customFieldData)
                    }

            return domainItem
        }

        @JvmStatic
        fun getActivityPriority(domainItem: DomainItem?): DomainValue? {
            return domainItem?.let { item ->
                val priorityId = item["priority"]?.toString()?.toLongOrNull()
                // Each source has its own domain-value table; an unknown source or an unknown
                // priority id yields null.
                when (CityworksConfig.getWorkOrderTypeSource(item.workOrderTypeId)) {
                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION ->
                        ConfigData.domainValues["city_works_inspection_priority"]?.get(priorityId)

                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER ->
                        ConfigData.domainValues["city_works_workorder_priority"]?.get(priorityId)

                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST ->
                        ConfigData.domainValues["cw_ct_apriorit"]?.get(priorityId)

                    else -> null
                }
            }
        }

        fun updateInspectionDomainItemProperties(domainItemDetail: DomainItemDetail, domainItem: DomainItem, activityAllAttributes: List<String>) {
            // entityType from the detail is copied only when the item has none or a blank one, so
            // an existing value is never overwritten.
            domainItemDetail.values?.let { values ->
                if (values["entityType"] != null) {
                    if (domainItem.values["entityType"]?.toString().isNullOrBlank()) {
                        domainItem.values.put("entityType", values["entityType"])
                    }
                }
            }

            // The save call runs before the remaining attributes are put into values below, so it
            // sees the item without them.
            InspectionsDomainItemUtil.saveNewInspectionDomainItem(domainItem)

            // Store all the values in the JSON format.
            domainItemDetail.attributes.filterNot {
                // Columns owned by the inspection table are skipped; everything else is stored
                // under its column name in the item's values.
                activityAllAttributes.contains(it.value.attributeDefinition.columnName)
            }.forEach { attributeValue ->
                val customFieldData = attributeValue.value
                domainItem.values.put(customFieldData.attributeDefinition.columnName,
                    customFieldData.attributeDefinition.baseAbstractType
                        .toDatabaseString(customFieldData))
            }
        }

        fun updateWorkOrderDomainItemProperties(domainItemDetail: DomainItemDetail, domainItem: DomainItem) {
            // Work-Order Entity Type
            domainItemDetail.values?.let { values ->
                if (values["applyToEntity"] != null) {
                    // Same rule as entityType for inspections: applyToEntity is filled only when
                    // the item lacks a non-blank value.
                    if (domainItem.values["applyToEntity"]?.toString().isNullOrBlank()) {
                        domainItem.values.put("applyToEntity", values["applyToEntity"])
                    }
                }
            }

            // Set the Work Order Template Custom Field Category ID
            val woCustomFieldCatId = CWWOTemplateBase.findByWorkOrderTypeId(domainItem.workOrderTypeId)?.woCustomFieldCatId ?: 0
            // 0 is stored when the type has no work-order template or the template has no category
            // id.
            domainItem.values.put("woCustFieldCatId", woCustomFieldCatId)

            WorkOrdersDomainItemUtil.saveNewWorkOrderDomainItem(domainItem)
        }

        fun getMapLayers(): List<MapLayer> {
            // Only feature layers and tables are returned. Sorting by type name places
            // "ArcGISFeatureLayer" rows before "ArcGISTable" rows, and null rows are dropped.
            val layerType = MapLayerTable.MapLayerColumn.LAYERTYPE.toString()
            return MapLayerTable.TABLE.query(LinkedHashSet(),
                false,"$layerType IN (?, ?)", arrayOf("ArcGISFeatureLayer", "ArcGISTable"),
                "$layerType ASC").filterNotNull().toList()
        }

        fun findMapLayer(entityType: String): MapLayerEntry? {
            // Matches the entity type against layer names ignoring case, and uses only the first
            // match when several exist.
            val mapLayers = findMapLayerByLayerName(entityType)
            if (mapLayers.isEmpty()) {
                return null
            }

            val layer = mapLayers[0]
            // A layer whose map service cannot be found yields null, just as a missing layer does.
            val service = ConfigData.queryMapService(false, layer.mapService.id) ?: return null

            return MapLayerEntry(service.restUrl, layer.layerIndex)
        }

        /**
         * Locale.ROOT keeps the uppercase argument free of locale-specific rules; SQLite's UPPER
         * folds only ASCII letters, so non-ASCII names must match exactly.
         */
        fun findMapLayerByLayerName(entityType: String): List<MapLayer> = MapLayerTable.TABLE.query(false,
            "UPPER(layername) = ?", arrayOf(entityType.uppercase(Locale.ROOT)))

        fun findMapLayerByLabel(entityType: String): List<MapLayer> = MapLayerTable.TABLE.query(false,
            "UPPER(label) = ?", arrayOf(entityType.uppercase(Locale.ROOT)))

        /**
         * Mappings are rebuilt from scratch: rows with a negative domainItemTypeId are deleted
         * first, so repeated syncs do not pile up duplicates. Rows with non-negative ids are
         * untouched.
         */
        fun persistDomainItemTypeMapLayer(layers: List<MapLayer>,
            layerNameToInspectionTemplates: Map<String, List<InspTemplateBase>>,
            layerNameToWoTemplateList: Map<String, List<WOTemplateBase>>) {
            DomainItemTypeMapLayer.TABLE.delete(false, "domainItemTypeId < 0", null)
            // The cached form-definition attributes are cleared so later lookups reload them
            // against the new mappings.
            ConfigData.formDefinitionAttributeDefinitions.clear()

            val inspectionTypeMapLayers = InspectionTemplatesSync.convertToInspectionDomainItemTypeMapLayers(layers, layerNameToInspectionTemplates)
            val workOrderTypeMapLayers = WorkOrderTemplatesSync.convertToWorkOrderDomainItemTypeMapLayer(layers, layerNameToWoTemplateList)

            DomainItemTypeMapLayer.TABLE.bulkInsert(false, inspectionTypeMapLayers + workOrderTypeMapLayers)
        }

        /**
         * A Cityworks Work-Order counts as synced when
         * SYNC_STATUS --> SYNCED
         */
        @JvmStatic
        fun isCityworksWorkOrderSynced(featureId: Long?): Boolean {
            // A null id is looked up as -1; a missing item, a non-work-order source or any status
            // other than "SYNCED" gives false.
            return DomainItem.findById(featureId ?: -1)?.let {
                CityworksConfig.getWorkOrderTypeSource(it.workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER &&
                        it.values?.get("SYNC_STATUS")?.toString() == "SYNCED"
            } ?: false
        }

        fun getCityworksProjectedGeometry(currentDomainItem: DomainItem): MapGeometry {
            var projectedCwMapGeometry = currentDomainItem.geometry
            // Projection happens only when a Cityworks spatial reference id is stored in
            // preferences; otherwise the item's geometry is returned unchanged.
            val spatialRefId = PrefUtils.getInstance().getLongPref(State.Prefs.pk_cityworks_spatial_reference_id.name)?.toInt()
            if (spatialRefId != null) {
                projectedCwMapGeometry = BaseMapUtils.getInstance<Any, Any, Any>()
                        .project(projectedCwMapGeometry, SpatialReference.create(spatialRefId))
            }
            return projectedCwMapGeometry
        }

        @JvmStatic
        fun isCreateRelatedWorkActivityAction(actionData: ActionData): Boolean =
            when(actionData.id) {
                InspectionConfigurations.assetCreateRelatedInspectionActionId,
                WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId -> true
                else -> false
            }

        /**
         *
         * Builds FeatureListItems for the given child domain items that are linked to GeoServices layers
         */
        fun createFeatureListItemsFromChildDomainItems(assets: Collection<DomainItem?>?,
                                                       moduleId: Long): List<FeatureListItem> {

            var featureListItems = mutableListOf<FeatureListItem>()
            if (assets == null) {
                return emptyList()
            }

            // The module's asset layer selections are fetched once and reused for every asset.
            val assetMapLayerSelects = State.getInstance().getMapLayerSelections(moduleId, MapLayer.MapLayerType.ASSET, false)
            for (asset in assets) {
                var featureLayerUrl: String? = null
                var mapLayerSelection: MapLayerSelection? = null
                var featureInfo: FeatureInfo? = null

                val isCityworksActivity = asset != null && isParentCityworksActivity(asset)

                val relatedDomainItemType = asset!!.relatedItemType
                // An asset without a related item type is logged and skipped.
                if (relatedDomainItemType == null) {
                    LogUtils.i("Did not expect a Related Domain Item with no relatedItemType value. related domain item id --> " + asset.id)
                    continue
                }

                // Only related types containing "GeoServices" produce items; other types are
                // skipped silently.
                if (relatedDomainItemType.contains("GeoServices")) {
                    // The text after the last "/" is dropped to get the layer URL. Example:
                    // ".../FeatureServer/3/125" becomes ".../FeatureServer/3", which must equal a
                    // selection's layerUrl exactly.
                    featureLayerUrl = asset.relatedItemId1.substring(0, asset.relatedItemId1.lastIndexOf("/"))

                    // Retrieve MapLayerSelection from featureLayerURL
                    for (tempMapLayerSelection in assetMapLayerSelects) {
                        if (featureLayerUrl == tempMapLayerSelection.mapLayer.layerUrl) {
                            mapLayerSelection = tempMapLayerSelection
                            break
                        }
                    }

                    // Without a matching selection, non-activity assets are logged as errors.
                    // Cityworks activity assets pass this check but still produce no item, because
                    // the next block needs a selection.
                    if (mapLayerSelection == null && !isCityworksActivity) {
                        LogUtils.e("MapLayer for asset URL ${featureLayerUrl} was not defined for module $moduleId")
                        continue
                    }

                    if (mapLayerSelection != null) {
                        // A layer without a stored definition produces no item and no log entry.
                        val layerDefinition = ConfigDataKt.getFeatureLayerDefinition(featureLayerUrl, mapLayerSelection.mapLayer.webMapLayerId)
                        if (layerDefinition != null) {
                            val geometryType: Geometry.Type =
                                BaseMapUtils.toGeometryType(layerDefinition.geometryTypeStr)
                            val rendererFieldNames: Set<String> =
                                BaseMapUtils.getInstance<Any, Any, Any>().getRendererFieldNames(
                                    layerDefinition.drawingInfoJson,
                                    layerDefinition.fallbackRendererJson
                                )
                            featureInfo = FeatureInfo(
                                mapLayerSelection,
                                false,
                                layerDefinition.name,
                                layerDefinition.displayFieldName,
                                geometryType,
                                null,
                                false,
                                rendererFieldNames,
                                null
                            )

                            // The feature id comes from entitySid, with 0 when missing or
                            // non-numeric. The UID comes from entityUid, and the display
                            // attributes start empty.
                            val featureListItem = FeatureListItem(
                                featureInfo, asset.geometry, asset["entitySid"]?.toString()?.toLongOrNull() ?: 0,
                                asset["entityUid"]?.toString(), HashMap<String, Any?>(), null
                            )
                            featureListItems.add(featureListItem)
                        }
                    }
                }
            }
            return featureListItems
        }

        /**
         *
         * Create Activity(template) list available for this asset
         */
        @JvmStatic
        fun createActivityByAssetWorkorderType(action: ActionData?,
                                               selectedClassificationId: Long? = null,
                                               featureListItems: List<FeatureListItem>,
                                               showWorkOrderTypeDialog: (List<PickListItem<*>>) -> Unit,
                                               itemSelected: (Pair<Long, List<FeatureListItem>>) -> Unit) {

            val selectedFeatures = mutableListOf<FeatureListItem>()
            // Asset items are rebuilt as plain feature items carrying the domain item's entitySid
            // (0 when missing or non-numeric) and entityUid. Other items are passed through
            // unchanged.
            featureListItems.forEach { item ->
                if(item is AssetListItem) {
                    val featureInfo: FeatureInfo = item.featureInfo

                    // Fetch entity sid value.
                    val entityTypeSid = item.domainItem["entitySid"]?.toString()?.toLongOrNull() ?: 0
                    val entityUid = item.domainItem["entityUid"]?.toString()
                    val featureListItem = FeatureListItem(featureInfo, item.geometry, entityTypeSid,
                                                          entityUid, item.displayAttributes, item.serverId)
                    selectedFeatures.add(featureListItem)
                } else {
                    selectedFeatures.add(item)
                }
            }

            // An explicit classification wins. Otherwise the action id picks the inspection or
            // work-order classification, and any other action falls back to the current
            // classification.
            val classificationId = selectedClassificationId ?: when (action?.id) {
                InspectionConfigurations.assetCreateRelatedInspectionActionId -> InspectionConfigurations.inspectionClassificationId
                WorkOrderConfigurations.assetCreateRelatedWorkOrderActionId -> WorkOrderConfigurations.workorderClassificationId
                else -> State.getInstance().currentClassificationId
            }

            val classification = DomainItemClassification.get(classificationId)

            // If the classification is missing or does not allow manual creation, neither callback
            // is invoked.
            if (classification != null && classification.isManualCreationAllowed) {
                val domainItemsTypes = LinkedHashMap<DomainItemClassification, List<WorkOrderTypeData>>()
                DomainItemUtil.getClassificationTypes(classification, domainItemsTypes)
                // The type map is filled for the classification and then narrowed to types that
                // fit the selected features.
                DomainItemUtil.filterCityworksDomainItemTypes(classification, selectedFeatures, domainItemsTypes)

                val items = mutableListOf<PickListItem<*>>()
                val entityTypes = CWEntity.findAllEntities()
                domainItemsTypes.keys.forEach { classification ->
                    val classificationType = if (classification.isCityworksInspectionClassification) {
                        getText(R.string.select_inspection_template)
                    } else {
                        getText(R.string.select_workorder_template)
                    }
                    // Each classification adds a leading entry with a null value and its label
                    // text before its templates.
                    items.add(PickListItem<Any?>(null, classificationType, true))
                    domainItemsTypes[classification]?.groupBy { it.description }
                            ?.forEach { (key, value) ->
                                value.forEach { template ->
                                    var label = ""
                                    // Templates are grouped by description. A unique description
                                    // is used as the label. Duplicates add the matching entity
                                    // type's description in parentheses, use the bare description
                                    // when internalName is empty, and get an empty label when no
                                    // entity code matches.
                                    if (value.size > 1) {
                                        if (template.internalName.isNullOrEmpty()) {
                                            label = key
                                        } else {
                                            val entityType = entityTypes.firstOrNull{ it.code == template.internalName }
                                            if (entityType != null) {
                                                label = key + " (" + entityType.description + ")"
                                            }
                                        }
                                    } else {
                                        label = key
                                    }

                                    // Choosing a template passes its id, together with the
                                    // converted feature list, to itemSelected; an entry with a
                                    // null value triggers nothing.
                                    items.add(PickListItem(template.id, label) { selectedTemplate: PickListItem<Long> ->
                                        selectedTemplate.value?.let {
                                            itemSelected.invoke(Pair(it, selectedFeatures))
                                        }
                                    })
                                }
                            }
                }

                showWorkOrderTypeDialog.invoke(items)
            }
        }

        /**
         *
         * Related Activity creation flow
         */
        @JvmStatic
        fun cityworksCreateRelatedActivityFlow(attributeDefinition: AttributeDefinition, parentWorkorderId: Long,
                                               parentDomainItemTypeId: Long, createWithAsset: (List<DomainItem>) -> Unit,
                                               createWithoutAsset: () -> Unit) {

            val typeAttributesForWoCategory = CommonUtil.getAttributeDefinitionsByDomainItemType(parentDomainItemTypeId)
            // Children are found through the parent type's "assetToInspect" attribute; -1 is used
            // when that attribute is not defined.
            val linkId = typeAttributesForWoCategory?.get("assetToInspect")?.id ?: -1
            val childDomainItems = DomainItem.findChildren(parentWorkorderId, linkId)

            // No children leads to createWithoutAsset, and exactly one child leads to
            // createWithAsset. With more than one child, createWithAsset is used only when the
            // target attribute is cw_workorders.
            if (!childDomainItems.isNullOrEmpty()) {
                if (childDomainItems.size > 1) {
                    if (attributeDefinition.columnName == "cw_workorders") {
                        createWithAsset.invoke(childDomainItems)
                    } else {
                        createWithoutAsset.invoke()
                    }
                } else {
                    createWithAsset.invoke(childDomainItems)
                }
            } else {
                createWithoutAsset.invoke()
            }
        }

        @JvmStatic
        fun extractGeoServicesLayerUrl(url: String?): String? {
            if (url == null) return null

            // Captures the path after the last "/rest/services" up to "FeatureServer/<layer>",
            // dropping an optional trailing numeric segment. Example:
            // ".../rest/services/Water/Mains/FeatureServer/2/15" gives
            // "/Water/Mains/FeatureServer/2". The result has no host part, and a URL without
            // FeatureServer gives null.
            val regex = ".*/rest/services(/[^/]+(?:/[^/]+)*/FeatureServer/[0-9]+)(?:/[0-9]+)?".toRegex()
            val matchResult = regex.find(url)
            return matchResult?.groupValues?.get(1)
        }

        @JvmStatic
        fun getAssetUidFieldNameAndValueMap(relatedItemUrl: String?, attributes: Map<String, Any?>?)
                    : com.welvavex.unity.util.Pair<String, String>? {
            if (relatedItemUrl.isNullOrEmpty() || attributes.isNullOrEmpty()) {
                return null
            }

            // The UID field is looked up by the path form returned above, not by the full URL.
            val layerUrl: String = extractGeoServicesLayerUrl(relatedItemUrl) ?: return null
            val uidFieldName: String = AssetType.findUidFieldByLayerUrl(layerUrl) ?: return null
            // A UID field absent from the map still produces a pair, because calling toString on
            // null yields the text "null".
            val relatedItemUid = attributes[uidFieldName].toString()
            return com.welvavex.unity.util.Pair(uidFieldName, relatedItemUid)
        }

        @JvmStatic
        fun getAssetUidFieldNameAndValueMapCFD(relatedItemUrl: String?,
                                               attributes: Map<String, CustomFieldData>?): com.welvavex.unity.util.Pair<String, String>? {
            if (relatedItemUrl.isNullOrEmpty() || attributes.isNullOrEmpty()) {
                return null
            }

            val layerUrl: String = extractGeoServicesLayerUrl(relatedItemUrl) ?: return null
            val uidFieldName: String = AssetType.findUidFieldByLayerUrl(layerUrl) ?: return null
            // Unlike the plain-map variant, this one returns null when the UID field is missing or
            // when its database string is null.
            val customFieldValue = attributes[uidFieldName] ?: return null
            val relatedItemUid = customFieldValue.attributeDefinition.baseAbstractType
                    .toDatabaseString(customFieldValue) ?: return null
            return com.welvavex.unity.util.Pair(uidFieldName, relatedItemUid)
        }
    }
}
