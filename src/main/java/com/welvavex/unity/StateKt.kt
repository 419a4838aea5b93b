/*
 * Turns completed FormData records into FormListItem lists and tracks which items are still
 * unsynced. getForms fetches completed forms for work orders, can also fetch forms for those work
 * orders' assets, and sends the merged list either to the historic builder or to getFormListItems.
 * getFormListItems resolves layer-based FeatureInfo once per form definition, then reads attribute
 * values to fill in display attributes, an external id and dates for each form. The Cityworks
 * modified-id list lives in local preferences: every add or remove reads the whole list, copies it
 * and writes it back. The unsynced checks use either that list or modifiedWorkOrderIds, depending
 * on CommonUtil.isCityworksWorkActivity.
 */
package com.welvavex.unity

import android.util.Log
import com.esri.core.geometry.Geometry
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.ConfigDataKt
import com.welvavex.unity.data.FeatureInfo
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.FormAttributeData
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.attributetype.TypeDate
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.DomainItemClassification
import java.util.Date

open class StateKt : State() {

    /**
     * Gets a list of Form data based on the work order id.
     *
     * @param workOrderIds work order id that identifies the form data.
     * @param moduleId module id.
     * @return form list item
     */
    fun getForms(workOrderIds: List<Long>, moduleId: Long, includeChildren: Boolean): List<FormListItem> {
        // Passes includeBulkData as false, so bulk-data forms are left out of the query.
        return getForms(workOrderIds, moduleId, includeChildren, false)
    }

    fun getForms(
        workOrderIds: List<Long>,
        moduleId: Long,
        includeChildren: Boolean,
        includeBulkData: Boolean
    ): List<FormListItem> {
        // Only COMPLETE forms are fetched; the result is grown in place below when child forms are
        // added.
        val formDataList = FormData.findByWorkOrderIdsAndStatus(workOrderIds, BaseDomainItem.Status.COMPLETE, includeBulkData)
        if(includeChildren) {
            val assetIds = WorkData.queryAssetIdsForWorkOrders(workOrderIds)
            // Asset ids go in the work-order-id argument, so forms attached to those assets are
            // fetched with the same status and bulk-data filter.
            val childrenFormList = FormData.findByWorkOrderIdsAndStatus(assetIds, BaseDomainItem.Status.COMPLETE, includeBulkData)
            formDataList.addAll(childrenFormList)
        }

        // A single special work order id lists its forms as historic items
        if (workOrderIds.size == 1 && workOrderIds.first() == -9223372036854775698L) {
            return getHistoricFormListItem(formDataList)
        }
        return getFormListItems(formDataList, moduleId)
    }

    fun getBulkDataForms(workOrderId: Long, moduleId: Long, minX: Double, minY: Double, maxX: Double, maxY: Double): List<FormListItem>{
        // The min and max X and Y bounds are handed to the query, which limits the result to
        // completed bulk-data forms of this one work order.
        val formDatas = FormData.findByWorkOrderIdAndStatusAndBulkDataAndXandY(workOrderId,
            BaseDomainItem.Status.COMPLETE, true, minX, minY, maxX, maxY)
        return getFormListItems(formDatas, moduleId)
    }

    fun getBulkDataForms(workOrderId: Long, moduleId: Long): List<FormListItem> {
        val formDataList = FormData.findByWorkOrderIdAndStatusAndBulkData(workOrderId, BaseDomainItem.Status.COMPLETE, true)
        return getFormListItems(formDataList, moduleId)
    }

    /**
     * Builds one item per form, in input order. A form is skipped when its definition has no valid
     * map layer selection for moduleId, or when its layer definition is missing and the layer is
     * not the inspection map layer, so the output can be shorter than the input.
     */
    fun getFormListItems(formDataList: List<FormData>, moduleId: Long): List<FormListItem> {
        // Cache local to this call, keyed by form definition id. For example, ten forms sharing
        // one definition run the layer and renderer lookups once.
        val formDefinitionFeatureInfoMap = HashMap<Long, FeatureInfo?>()
        val formDataItems = arrayListOf<FormListItem>()

        for (formData in formDataList) {
            var geometry : MapGeometry
            val formDefinitionId  = formData.formDefinitionId
            // A definition whose form was skipped is never stored, so its lookups run again for
            // each later form of that definition.
            var featureInfo = formDefinitionFeatureInfoMap[formDefinitionId]
            val formDefinition = ConfigData.getFormDefinition(formDefinitionId)
            if (featureInfo == null) {
                // With no valid layer selection the form is dropped and nothing is cached for it.
                val mapLayerSelection = getValidMapLayerSelectionForFormDefinition(moduleId, formDefinition) ?: continue
                val featureLayerDef = ConfigDataKt.getFeatureLayerDefinition(
                        mapLayerSelection.mapLayer.layerUrl,
                        mapLayerSelection.mapLayer.webMapLayerId
                )
                if (featureLayerDef == null) {
                    // A missing layer definition is tolerated only on the inspection map layer;
                    // that case falls through to the placeholder FeatureInfo below instead of
                    // being skipped.
                    if(!(mapLayerSelection.mapLayer.id == InspectionConfigurations.inspectionMapLayerId)) {
                        LogUtils.e("Cannot find feature layer definition for '" + mapLayerSelection.mapLayer.layerUrl + '\'')
                        continue
                    }
                }
                if (featureLayerDef != null) {
                    val attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId)
                    val geometryFieldName = BaseFormHelper.getGeometryFieldName(formDefinitionId, attributeDefinitions)
                    // Only logged when debug logging is on; an empty geometry field name is still
                    // passed into FeatureInfo.
                    if (LogUtils.isLoggable(Log.DEBUG) && TextUtils.isEmpty(geometryFieldName)) {
                        LogUtils.d("No geometry field for form definition " +  formDefinitionId)
                    }
                    val lastUpdatedFieldName = BaseFormHelper.getLastUpdatedFieldName(attributeDefinitions)
                    val geometryType = BaseMapUtils.toGeometryType(featureLayerDef.geometryTypeStr)
                    val allowAttachments = featureLayerDef.isAllowAttachments
                    // The names of the attributes to display come from the layer's renderer JSON,
                    // with fallbackRendererJson given as the alternative.
                    val displayAttrNames = BaseMapUtils.getInstance<Any, Any, Any>().getRendererFieldNames(featureLayerDef.drawingInfoJson,
                        featureLayerDef.fallbackRendererJson)
                    featureInfo =
                        FeatureInfo(mapLayerSelection, true,
                            formDefinition.nameOrDescription, featureLayerDef.displayFieldName,
                            geometryType, geometryFieldName,
                            allowAttachments, displayAttrNames, lastUpdatedFieldName)
                }
                else {
                    //If feature layers aren't found from definitions, make up some data
                    featureInfo =
                        FeatureInfo(mapLayerSelection, true,
                            formDefinition.nameOrDescription, "",
                            Geometry.Type.Point, "",
                            false, null, null)
                }
                // Stored only after the FeatureInfo is built, so later forms of this definition
                // reuse either the real one or the placeholder.
                formDefinitionFeatureInfoMap[formDefinitionId] = featureInfo
            }
            geometry = formData.geometry
            val formId = formData.id
            val externalDomainItemId: String
            // Needs a current classification id, because !! throws if it is null. The lookup runs
            // once per form, even when serverId is set and the result is not used.
            val classification = DomainItemClassification.findById(false, getCurrentClassificationId()!!)
            // Precedence for the external id: the server id if present; otherwise, under a
            // Cityworks inspection classification, CommonUtil.invertTheSign of the form definition
            // id; otherwise the local id. For example, a form with id 7, no serverId and a
            // non-inspection classification gets "7".
            if (formData.serverId != null)
                externalDomainItemId = formData.serverId.toString()
            else if (classification?.isCityworksInspectionClassification == true)
                externalDomainItemId = CommonUtil.invertTheSign(formData.formDefinitionId).toString()
            else
                externalDomainItemId = formId.toString()
            val attrValues = FormAttributeData.findFormAttributeValues(
                    formDefinitionId, formId, BaseDomainItem.Status.COMPLETE)
            val displayAttrs = HashMap<String, Any?>()
            // Each renderer field name becomes a key even when the form has no value for it, so
            // the key maps to null. A null name list, as in the placeholder FeatureInfo, leaves
            // the map empty.
            featureInfo.displayAttributeNames?.forEach {
                key ->
                val value = attrValues[key]
                displayAttrs[key] = value
            }
            var lastUpdatedDate: Date? = null
            var createDate: Date? = null
            val lastUpdatedFieldName = featureInfo.lastUpdatedFieldName
            // The date stays null unless the layer names a last-updated field and the form holds a
            // value for it; the placeholder FeatureInfo passes null here.
            if (lastUpdatedFieldName != null) {
                val lastUpdatedDateStr = attrValues[lastUpdatedFieldName]
                if (lastUpdatedDateStr != null) {
                    lastUpdatedDate = TypeDate.fromString(lastUpdatedDateStr)
                }
            }
            // The creation date always comes from the fixed key "creation_date", whichever layer
            // is used.
            val createDateStr = attrValues["creation_date"]
            if (createDateStr != null) {
                createDate = TypeDate.fromString(createDateStr)
            }
            val item = FormListItem(
                featureInfo,
                geometry,
                formId,
                externalDomainItemId,
                displayAttrs,
                lastUpdatedDate,
                formDefinition,
                formData.workOrderId,
                formData.serverId,
                null,
                createDate
            )
            formDataItems.add(item)
        }
        return formDataItems
    }

    /**
     * Unlike getFormListItems, this does no layer lookup and skips nothing: every form yields one
     * item, with null FeatureInfo and an empty display map. The external id is the server id or
     * the local id, with no inspection case.
     */
    fun getHistoricFormListItem(
        formDataList: List<FormData>
    ): List<FormListItem> {
        val formDataItems = formDataList.map { formData ->
            val formDefinitionId  = formData.formDefinitionId
            val formDefinition = ConfigData.getFormDefinition(formDefinitionId)
            val geometry = formData.geometry
            val formId = formData.id
            val externalDomainItemId = formData.serverId?.toString() ?: formId.toString()
            val attrValues = FormAttributeData.findFormAttributeValues(formDefinitionId, formId, BaseDomainItem.Status.COMPLETE)
            val attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId)

            // The last-updated field name comes straight from the attribute definitions here; a
            // missing value leaves the date null.
            FormListItem(
    	    null,
                geometry,
                formId,
                externalDomainItemId,
                LinkedHashMap(),
                attrValues[BaseFormHelper.getLastUpdatedFieldName(attributeDefinitions)]?.let { TypeDate.fromString(it) },
                formDefinition,
                formData.workOrderId,
                formData.serverId,
    	    null,
                attrValues["creation_date"]?.let { TypeDate.fromString(it) }
            )
        }
        return formDataItems
    }

    /**
     * Adds the id only if it is absent, so the stored list holds no duplicates, then writes the
     * whole list back to preferences.
     */
    fun addToCityworksModifiedIds(domainItemId: Long){
        val prevSavedList = modifiedCityworksDomainItemIds.toMutableList()
        if(!prevSavedList.contains(domainItemId)){
            prevSavedList.add(domainItemId)
        }
        modifiedCityworksDomainItemIds = prevSavedList
    }

    /**
     * Removes one occurrence if present and writes the list back even when nothing changed.
     */
    fun removeFromCityworksModifiedIds(domainItemId: Long){
        val prevSavedList = modifiedCityworksDomainItemIds.toMutableList()
        if(prevSavedList.contains(domainItemId)){
            prevSavedList.remove(domainItemId)
        }
        modifiedCityworksDomainItemIds = prevSavedList
    }

    /**
     * Each get reads the long-list preference afresh and drops null entries. Changes only persist
     * when a new list is assigned, as the add and remove methods do.
     */
    var modifiedCityworksDomainItemIds: List<Long>
        get() = PrefUtils.getLocalInstance()
                .getLongListPref(State.UserSpecificPrefs.pk_cityworks_modified_domain_items.name).filterNotNull()
        set(value) {
            PrefUtils.getLocalInstance()
                    .setLongListPref(State.UserSpecificPrefs.pk_cityworks_modified_domain_items.name, value)
        }

    /**
     * The Cityworks preference list is checked when the current work activity is Cityworks;
     * otherwise modifiedWorkOrderIds is checked.
     */
    fun anyUnsyncedItems() : Boolean {
        return if(CommonUtil.isCityworksWorkActivity()) modifiedCityworksDomainItemIds.isNotEmpty()
            else modifiedWorkOrderIds.isNotEmpty()
    }

    /**
     * In Cityworks mode a SYNC_STATUS of "UNSYNCED" marks the item regardless of status, so a
     * DRAFT with that flag counts as unsynced. Without the flag, a null external id on a non-draft
     * item also counts. In the other mode the item's id must be in modifiedWorkOrderIds and the
     * item must not be a draft.
     */
    fun isDomainItemUnsynced(domainItem: DomainItem) : Boolean {
        return if(CommonUtil.isCityworksWorkActivity()) {
            domainItem.values?.get("SYNC_STATUS") == "UNSYNCED"
                    || (domainItem.externalDomainItemId == null && domainItem.status != BaseDomainItem.Status.DRAFT)
        } else modifiedWorkOrderIds.contains(domainItem.id) && domainItem.status != BaseDomainItem.Status.DRAFT
    }
}
