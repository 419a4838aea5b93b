package com.welvavex.unity.cityworks.servicerequests

import com.welvavex.cityworks.api.CityworksAPI
import com.welvavex.cityworks.api.models.servicerequest.create.PostServiceRequestBase
import com.welvavex.cityworks.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.costs.CostsSync
import com.welvavex.unity.cityworks.workorders.CommentsSync
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.util.android.JsonUtils

class ServiceRequestPush {

    private fun convertToCityworksDateFormat(date: String?): String {
        // A null date is turned into an empty string, so the converter always receives a String.
        val date = date ?: ""
        return JsonUtils.convertToCityworksDateFormat(date)
    }

    /**
     * Updates an existing service request in Cityworks using the provided domain item.
     *
     * This function handles the complete workflow for updating a service request:
     * - Builds the update request payload
     * - Sends the update to Cityworks
     * - Updates local sync status
     * - Removes from modified IDs cache
     * - Syncs associated comments and costs
     *
     * @param cityworksAPI The Cityworks API client used for the update request
     * @param domainItem The domain item containing the updated service request data
     */
    suspend fun updateServiceRequest(cityworksAPI: CityworksAPI, domainItem: DomainItem) {
        // The Cityworks call runs before anything local changes. If it throws, SYNC_STATUS stays
        // UNSYNCED, so getUpdatedDomainItems still returns the item for a later attempt.
        val srUpdateRequest = makePostServiceRequestBase(domainItem)
        LogUtils.i("Update ServiceRequest...")
        cityworksAPI.updateServiceRequest(srUpdateRequest)

        // The item is marked SYNCED only after the server accepted the update. A later failure in
        // comments or costs does not undo this status.
        domainItem.set("SYNC_STATUS", "SYNCED")
        WorkData.updateWorkOrder(domainItem)
        LogUtils.i("Successfully Updated Cityworks ServiceRequest id: ${domainItem.externalDomainItemId}")

        // The id leaves the modified-ids set only after the local record has been saved as SYNCED.
        State.getInstance().removeFromCityworksModifiedIds(domainItem.id)
        // Comments and costs are pushed only after the request itself has been updated, each for
        // just this one item.
        CommentsSync.serviceRequestCommentsPush(cityworksAPI, listOf(domainItem))
        CostsSync.serviceRequestCostsPush(cityworksAPI, listOf(domainItem))
    }


    /**
     * Creates an UpdateServiceRequest object from the domain item for sending to Cityworks.
     *
     * This function builds the complete payload for updating a service request:
     * - Includes all basic service request fields (dates, locations, details)
     * - Processes custom fields from the domain item
     * - Converts the resolution id to its domain value description
     *
     * @param domainItem The domain item containing the service request data
     * @return An UpdateServiceRequest object ready to send to Cityworks
     */
    private fun makePostServiceRequestBase(domainItem: DomainItem): UpdateServiceRequest {
        // The local "resolution" value is an id in the cw_ct_srreso domain, but Cityworks is sent
        // its description. If there is no resolution or no matching entry, resolutionCode is null.
        val resolutionCode = ConfigData.domainValues["cw_ct_srreso"].values.find { it.id == domainItem.values["resolution"]?.toString() }?.description?.toString()

        // externalDomainItemId must convert to Int. Only items that already exist on the server,
        // with a non-null external id, take this path.
        val postServiceRequestBase = UpdateServiceRequest(
            requestId = domainItem.externalDomainItemId.toInt(),
            resolutionCode = resolutionCode
        )


        // Shared fields are filled first. Fields specific to updates are then set on top of them.
        makeBaseServiceRequestModel(postServiceRequestBase,domainItem)
        // This differs from the dateN fields. A missing value skips the converter entirely and
        // sends "". A null result from the converter also becomes "".
        postServiceRequestBase.projectedFinishDate = domainItem.values["prjCompleteDate"]?.toString()?.let { JsonUtils.convertToCityworksDateFormat(it)?.toString() } ?: ""
        //handling custom fields
        val customFieldValues = CustomFieldConfig.makePostCustomFieldPayload(domainItem, "reqCustFieldCatId")
        // With no custom field values, customFieldValues keeps the model's default and is not
        // overwritten with an empty collection.
        if(customFieldValues.isNotEmpty()){
            postServiceRequestBase.customFieldValues = customFieldValues
        }
        return postServiceRequestBase
    }

    /**
     * Builds the basic service request model with core fields from the domain item.
     *
     * This function populates the standard service request properties:
     * - Status and priority information
     * - Location and assignment data
     * - Date fields with proper Cityworks formatting
     * - Numeric and text fields
     *
     * @param model The service request model to populate
     * @param currentDomainItem The domain item containing the source data
     */
    private fun makeBaseServiceRequestModel(
        model: PostServiceRequestBase,
        currentDomainItem: DomainItem
    ) {
        model.status = currentDomainItem.values["status"]?.toString()
        model.priority = currentDomainItem.values["priority"]?.toString()
        // A missing or non-numeric submitToSid becomes null, not 0.
        model.submitToSid = currentDomainItem.values["submitToSid"]?.toString()?.toIntOrNull()
        model.address = currentDomainItem.values["probAddress"]?.toString()
        model.facility_Id = currentDomainItem.values["facility_Id"]?.toString()
        model.level_Id = currentDomainItem.values["level_Id"]?.toString()
        model.details = currentDomainItem.values["details"]?.toString()

        // `.let` is not null-safe here, so a missing date still goes through
        // convertToCityworksDateFormat as "". These fields are always set to the converter's
        // output.
        model.date1 = currentDomainItem.values["date1"]?.toString().let { convertToCityworksDateFormat(it) }
        model.date2 = currentDomainItem.values["date2"]?.toString().let { convertToCityworksDateFormat(it) }
        model.date3 = currentDomainItem.values["date3"]?.toString().let { convertToCityworksDateFormat(it) }
        model.date4 = currentDomainItem.values["date4"]?.toString().let { convertToCityworksDateFormat(it) }
        model.date5 = currentDomainItem.values["date5"]?.toString().let { convertToCityworksDateFormat(it) }
        // A missing or unparseable number is sent as 0.0. For example, "12.5" gives 12.5 and "abc"
        // gives 0.0.
        model.num1 = currentDomainItem.values["num1"]?.toString()?.toDoubleOrNull() ?: 0.0
        model.num2 = currentDomainItem.values["num2"]?.toString()?.toDoubleOrNull() ?: 0.0
        model.num3 = currentDomainItem.values["num3"]?.toString()?.toDoubleOrNull() ?: 0.0
        model.num4 = currentDomainItem.values["num4"]?.toString()?.toDoubleOrNull() ?: 0.0
        model.num5 = currentDomainItem.values["num5"]?.toString()?.toDoubleOrNull() ?: 0.0
        // Text fields stay null when absent. Unlike the numbers, no default is substituted.
        model.text1 = currentDomainItem.values["text1"]?.toString()
        model.text2 = currentDomainItem.values["text2"]?.toString()
        model.text3 = currentDomainItem.values["text3"]?.toString()
        model.text4 = currentDomainItem.values["text4"]?.toString()
        model.text5 = currentDomainItem.values["text5"]?.toString()
        model.text6 = currentDomainItem.values["text6"]?.toString()
        model.text7 = currentDomainItem.values["text7"]?.toString()
        model.text8 = currentDomainItem.values["text8"]?.toString()
        model.text9 = currentDomainItem.values["text9"]?.toString()
        model.text10 = currentDomainItem.values["text10"]?.toString()
        model.text11 = currentDomainItem.values["text11"]?.toString()
        model.text12 = currentDomainItem.values["text12"]?.toString()
        model.text13 = currentDomainItem.values["text13"]?.toString()
        model.text14 = currentDomainItem.values["text14"]?.toString()
        model.text15 = currentDomainItem.values["text15"]?.toString()
        model.text16 = currentDomainItem.values["text16"]?.toString()
        model.text17 = currentDomainItem.values["text17"]?.toString()
        model.text18 = currentDomainItem.values["text18"]?.toString()
        model.text19 = currentDomainItem.values["text19"]?.toString()
        model.text20 = currentDomainItem.values["text20"]?.toString()
    }


    companion object {

        /**
         * The singleton instance of ServiceRequestPush used for synchronizing
         * service request data between local cache and Cityworks servers.
         */
        lateinit var instance: ServiceRequestPush

        /**
         * Retrieves all new service request domain items that haven't been synchronized with Cityworks.
         *
         * This filters through all Cityworks service requests and returns only those
         * that are new (external domain item ID is null) and need to be created on the server.
         *
         * @return List of DomainItem objects representing new service requests to be sent to Cityworks
         */
        fun getNewDomainItems(): List<DomainItem> {
            // "New" means having no external id, whatever SYNC_STATUS holds. This list and
            // getUpdatedDomainItems never overlap.
            return ServiceRequestDomainItemUtil.findAllCityworksServiceRequests().filter { it.externalDomainItemId == null }
        }

        /**
         * Retrieves all updated service request domain items that need to be synchronized with Cityworks.
         *
         * This filters through all Cityworks service requests and returns only those
         * that are marked as UNSYNCED and already exist on the server. Used for updating the existing service requests.
         *
         * @return List of DomainItem objects representing updated service requests to be synchronized
         */
        fun getUpdatedDomainItems(): List<DomainItem>{
            // Both conditions are required. An UNSYNCED item without an external id is created,
            // not updated.
            return ServiceRequestDomainItemUtil.findAllCityworksServiceRequests().filter { it["SYNC_STATUS"]=="UNSYNCED" && it.externalDomainItemId != null }
        }
    }

}
