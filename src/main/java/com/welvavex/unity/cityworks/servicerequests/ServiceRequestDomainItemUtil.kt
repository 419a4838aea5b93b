/*
 * Turns service requests fetched from Cityworks into local DomainItem rows, reads the start and
 * complete statuses saved in preferences, deletes local service requests missing from a refresh,
 * and copies custom field values onto items. The converter matches each request to an existing
 * completed row by request id and base URL, then fills in template, geometry, resolution, comment,
 * num fields and labor costs. persistServiceRequestCustomFields can then be run on the returned
 * list, since it finds items by their external id. Both the converter and the removal step rely on
 * SERVICEREQUEST_RELATED_ITEM_TYPE, so that tag must stay the same in both places.
 */
package com.welvavex.unity.cityworks.servicerequests

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.cityworks.api.models.CodeDesc
import com.welvavex.cityworks.api.models.ReqCustField
import com.welvavex.cityworks.api.models.RequestBase
import com.welvavex.cityworks.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.cityworks.api.models.costs.inspection.RequestLaborCost
import com.welvavex.cityworks.api.models.workorder.CommentsJson
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.ServiceRequestAllAttributes
import com.welvavex.unity.cityworks.common.UniversalCustomFieldsConfig
import com.welvavex.unity.cityworks.costs.domainitem.setServiceRequestLaborCosts
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate
import com.welvavex.unity.cityworks.workorders.CommentsStatus
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.work.AddressData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.work.Sequence
import com.welvavex.util.android.JsonUtils

import java.util.Locale

import kotlin.jvm.JvmStatic

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * service request specific utility for DomainItem
 */

object ServiceRequestDomainItemUtil : CommonUtil() {
    /**
     * The converter writes this tag into relatedItemType on every item, and
     * findAllCityworksServiceRequests queries by it, so deletion only ever sees items this
     * converter produced.
     */
    @JvmStatic
    val SERVICEREQUEST_RELATED_ITEM_TYPE =
        "Classification:" + DomainItemClassification.ShortCodes.CWSR.shortCode

    /**
     * helper method to get the srStartStatus stored in prefs
     * @return CodeDesc if stored or null
     */
    fun getServiceRequestStartStatus(): CodeDesc? {
        // The preference holds a CodeDesc serialized as JSON; the empty default means a missing or
        // blank entry returns null without any decode attempt.
        val status = PrefUtils.getLocalInstance()
            .getStringPref(State.UserSpecificPrefs.pk_cityworks_service_request_start_status.name, "")
        return if (status.isNotBlank()) {
            Json.decodeFromString(CodeDesc.serializer(), status)
        } else null
    }

    /**
     * Returns the names of the ServiceRequestAllAttributes enum constants, in declaration order.
     */
    @JvmStatic
    fun getServiceRequestAllAttributes() = ServiceRequestAllAttributes.values().map { it.name }

    /**
     * helper method to get the srCompleteStatus stored in prefs
     * @return CodeDesc if stored or null
     */
    fun getServiceRequestCompleteStatus(): CodeDesc? {
        // Works the same way as the start status, but reads its own preference key.
        val status = PrefUtils.getLocalInstance()
            .getStringPref(State.UserSpecificPrefs.pk_cityworks_service_request_complete_status.name, "")
        return if (status.isNotBlank()) {
            Json.decodeFromString(CodeDesc.serializer(), status)
        } else null
    }

    /**
     * Returns only rows with COMPLETE status and the service request tag, so rows in any other
     * status are never candidates for deletion in validateAndRemoveServiceRequests.
     */
    fun findAllCityworksServiceRequests(): List<DomainItem> {
        return WorkOrderTable.TABLE.query(
            WorkOrderTable.WorkOrderColumn.relatedItemType.toString() + " = ? AND status = ?",
            arrayOf(SERVICEREQUEST_RELATED_ITEM_TYPE, BaseDomainItem.Status.COMPLETE.toString())
        )
    }


    /**
     * Converts parsed Cityworks Service Requests to domain items
     * @param userId - userId
     * @param serviceRequests - List of cityworks serviceRequests
     * @param comments - Comment Map for requestId
     * @param relatedBaseUrl - baseUrl
     * @param laborCostMap - Labor by SR
     * @param equipmentCostMap - equipment cost by SR
     * @param queryId - query the requests were fetched with, -1 marks new items
     * @return List<DomainItem>
     */
    fun convertCityworksServiceRequestToDomainItems(
        userId: Long,
        serviceRequests: List<RequestBase>,
        comments: Map<Int, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<RequestLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int?
    ): List<DomainItem> {
        LogUtils.i("Converting cityworks ServiceRequest to domain items, totalSRs : ${serviceRequests.size}")
        val domainItems = mutableListOf<DomainItem>()
        // Maps problemSid to workOrderTypeId. If two templates share a problemSid, associate keeps
        // the last one, and a request with no match later gets -1 as its template id.
        val cwServiceRequestTemplates: Map<Int?, Long?> =
            CWServiceRequestTemplate.findAllTemplates()
                .associate { it.problemSid to it.workOrderTypeId }

        // The resolution domain values are loaded once and shared by every request in the loop.
        val resolutionDomainValues =
            ConfigData.domainValues["cw_ct_srreso"].values
        serviceRequests.forEach { sr ->
            val externalDomainItemId = sr.requestId.toString()
            // A missing coordinate falls back to 0, so a request without a location is placed at
            // 0,0.
            val point = Point(sr.srx ?: 0.toDouble(), sr.sry ?: 0.toDouble())
            // The spatial reference id comes from preferences, defaults to 102100, and is re-read
            // for each request.
            val wkId: Long = PrefUtils.getInstance()
                .getLongPref(State.Prefs.pk_cityworks_spatial_reference_id.name, 102100L)

            val mapGeometry: MapGeometry = MapGeometry.create(point, SpatialReference.create(wkId.toInt()))

            // When a completed row already exists, its id is reused so the new item overwrites
            // that row; a fresh sequence value is drawn only when no row is found.
            val existingDomainItemId: DomainItem? =
                DomainItem.findByRelatedIdAndBaseUrl(
                    externalDomainItemId,
                    relatedBaseUrl,
                    BaseDomainItem.Status.COMPLETE
                )
            // The whole request is converted into a map through the shared object mapper; the as?
            // cast yields null instead of throwing if the result is not a HashMap.
            val dataArrayMap: HashMap<String, Any?>? = JsonUtils.getSharedObjectMapper().convertValue(sr, HashMap::class.java) as? HashMap<String, Any?>
            val domainItem = DomainItem(
                existingDomainItemId?.id ?: Sequence.getNextVal(),
                null,
                mapGeometry,
                cwServiceRequestTemplates[sr.problemSid] ?: -1L,
                externalDomainItemId,
                dataArrayMap
            )


            // Every converted item gets a blank address with id -1 and no serverId.
            domainItem.setAddressData(AddressData().apply {
                serverId = null
                id = -1L
            })
            domainItem.externalDomainItemId = externalDomainItemId
            domainItem.serverId = externalDomainItemId.toLong()
            domainItem.externalDomainItemURL = relatedBaseUrl
            domainItem.assignedToUserId = userId
            domainItem.workOrderStatusId = ServiceRequestConfigurations.startStatusId
            domainItem.relatedItemType = SERVICEREQUEST_RELATED_ITEM_TYPE
            // An item counts as new only if no local row exists and queryId is -1; for example,
            // queryId 5 with no local row still gives false.
            domainItem.isNew = (existingDomainItemId == null && queryId == -1)
            // Items arrive straight from the server and are marked SYNCED, which makes them
            // eligible for removal in validateAndRemoveServiceRequests.
            domainItem["SYNC_STATUS"] = "SYNCED"
            domainItem["submitToSid"] = sr.submitToSid?.toString()
            domainItem["initiatedBySid"] = sr.initiatedBySid?.toString()
            // resolution may come as a code or as its description
            var resolution =
                resolutionDomainValues.firstOrNull { it.id == sr.resolution }?.id ?: ""
            // The safe cast also treats an id that is not text as empty, so the description lookup
            // runs in that case too.
            if ((resolution as? CharSequence).isNullOrEmpty()) {
                resolution =
                    resolutionDomainValues.firstOrNull { it.description == sr.resolution }?.id
                        ?: ""
            }
            domainItem["resolution"] = resolution
            // The comments map is keyed by the integer request id, so the string id is parsed back
            // to an Int.
            val comment = comments[externalDomainItemId.toInt()]
            if (!comment.isNullOrBlank()) {
                domainItem.setServiceRequestComments(comment)
            }
            domainItem.setUniversalCustomFieldsNumValues(sr)

            // The labor map is keyed by requestId; when a request has no entry, no labor cost is
            // set.
            val laborCost = laborCostMap[sr.requestId] ?: emptyList()
            if (laborCost.isNotEmpty()) {
                //set labor cost for added line cost
                domainItem.setServiceRequestLaborCosts(laborCost)
            }

            domainItems.add(domainItem)
        }
        return domainItems
    }

    /**
     * Each of num1 through num5 passes through validateAndSetNumFieldValue and is stored under the
     * same key.
     */
    private fun DomainItem.setUniversalCustomFieldsNumValues(sr: RequestBase){
        set("num1", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(sr.num1))
        set("num2", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(sr.num2))
        set("num3", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(sr.num3))
        set("num4", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(sr.num4))
        set("num5", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(sr.num5))
    }

    /**
     * to validate all the service requests fetched from cityworks and
     * delete the extra items from mobile which is not updated on cw
     */
    fun validateAndRemoveServiceRequests(requestIds: List<Int>) {
        val localDomainItems = findAllCityworksServiceRequests()
        // Only synced items that have an external id become candidates, so local changes not yet
        // sent to the server are never deleted.
        val localRequestIds = localDomainItems.filter {
            it["SYNC_STATUS"] != "UNSYNCED" && it.externalDomainItemId != null
        }.map { it.externalDomainItemId.toInt() }


        //delete SRs from mobile which not updated on cityworks wrt incremental refresh
        val deletableRequestIds =
            if (requestIds.isEmpty()) localRequestIds else localRequestIds.minus(requestIds)
        LogUtils.i("deletable requestIds $deletableRequestIds")
        // When requestIds is empty, every candidate is deleted. Otherwise only the set difference
        // is deleted; for example, local ids [1,2,3] with fetched ids [2] delete 1 and 3.
        if (deletableRequestIds.isNotEmpty()) {
            val deletableParentDomainItems = localDomainItems.filter {
                deletableRequestIds.contains(it.externalDomainItemId.toInt())
            }.map { it.id }
            // Child Cityworks activities are deleted first and the parent row after them, so no
            // children are left pointing at a removed parent.
            deletableParentDomainItems.forEach { domainItemId ->
                DomainItem.deleteCityworksActivityByParent(domainItemId)
                DomainItem.delete(domainItemId, BaseDomainItem.Status.COMPLETE)
            }
        }
    }

    /**
     * Stores the comment as a synced entry of the comments JSON
     * @param comment - Comment for Service request
     */
    private fun DomainItem.setServiceRequestComments(comment: String) {
        // The stored list always holds just this one comment, marked SYNCED, and it replaces
        // whatever was in cw_comments_json before.
        val commentsList = ArrayList<CommentsJson>()
        val commentJSON = CommentsJson()
        commentJSON.comment = comment
        commentJSON.commentStatus = CommentsStatus.SYNCED.toString()
        commentsList.add(commentJSON)

        this["cw_comments_json"] =
            Json.encodeToString(ListSerializer(CommentsJson.serializer()), commentsList)
    }

    /**
     * helper method to save cwh custom fields for SR
     */
    fun persistServiceRequestCustomFields(
        domainItems: List<DomainItem>,
        serviceRequestCustomFields: Map<Int, List<ReqCustField>>
    ) {
        // Requests with an empty custom field list are dropped, and only items whose external id
        // is still a key get values written.
        val srCustFieldMap = serviceRequestCustomFields.filter { it.value.isNotEmpty() }
        val workOrdersFiltered =
            domainItems.filter { srCustFieldMap.keys.contains(it.externalDomainItemId.toInt()) }
        workOrdersFiltered.forEach { domainItem ->
            srCustFieldMap[domainItem.externalDomainItemId.toInt()]?.forEach { reqCustField ->
                val custFieldId = reqCustField.custFieldId
                // A null field name becomes an empty string before the column name is derived.
                val fieldName = reqCustField.custFieldName ?: ""
                val customFieldColumnName =
                    CustomFieldConfig.getCustomFieldColumnName(custFieldId, fieldName)

                // Coded fields look up domain "cw_ct_" plus the lowercased code type; Locale.ROOT
                // keeps that lowercasing the same on every device locale.
                if (!reqCustField.codeType.isNullOrEmpty()) {
                    val domainValues =
                        ConfigData.domainValues["cw_ct_" + reqCustField.codeType?.lowercase(
                            Locale.ROOT
                        )].values
                    // A blank or null value falls back to the field's defaultValue.
                    val custFieldValue =
                        if (reqCustField.custFieldValue.isNullOrBlank()) reqCustField.defaultValue else reqCustField.custFieldValue
                    // Only an explicit true stores the raw value; null or false treats the value
                    // as a description and stores the matching id, or an empty string when nothing
                    // matches.
                    if (reqCustField.useCodeForDisplay == true) {
                        domainItem.values[customFieldColumnName] = custFieldValue
                    } else {
                        domainItem.values[customFieldColumnName] =
                            domainValues.firstOrNull { it.description == custFieldValue }?.id
                                ?: ""
                    }
                } else {
                    // Fields without a code type store the raw value as-is, possibly null, with no
                    // defaultValue fallback.
                    domainItem.values[customFieldColumnName] = reqCustField.custFieldValue
                }
            }
        }
    }
}
