/*
 * Downloads the forms previously recorded against one map feature or asset and stores them locally
 * as historic forms. runTask builds the request (asset id plus map layer id or layer URL) and
 * fetches a FormJson list from the "forms" endpoint. It drops forms whose definition is neither
 * stored nor downloadable, sets each remaining form's id from its objectid value, and validates it
 * against its definition. The lambda handed to JsonAsyncTask takes a FormJson list, replaces all
 * stored historic forms with those not locally marked deleted, and returns the inserted count as
 * text.
 */
package com.welvavex.unity.ws

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.WorkData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.json.work.FormJson
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.task.TaskResultStore
import com.welvavex.util.android.ws.WebServiceException

/**
 * Every lookup in runTask starts from featureListItem, whose concrete type decides how the asset
 * id is resolved.
 */
class HistoricFormsTask(val featureListItem: FeatureListItem) :
    JsonAsyncTask<FormJson>(
        "HistoricForms",
        State.getInstance().taskIdGenerator,
        State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>,
        { jsonObjectList ->
            val workOrderId: Long = -9223372036854775698L
            /**
             * Removing earlier historic forms first makes each run replace the stored set rather
             * than add to it.
             */
            FormData.deleteExistingHistoricForms()
            val appendedFormIds: MutableList<Long> = ArrayList()
            // skip forms that are marked as deleted locally
            val newFilteredValues =
                filterNewValues(jsonObjectList)
            /**
             * All forms are inserted under the same fixed workOrderId value.
             */
            for (formJson in newFilteredValues) {
                appendedFormIds.add(formJson.id)
                WorkData.insertFormTree(workOrderId, formJson)
            }
            /**
             * The count of inserted forms, as text, is the lambda's result; for example, 5 fetched
             * forms with 1 marked deleted locally gives "4".
             */
            appendedFormIds.size.toString()
        }
    ) {
    override fun runTask(
        dataServiceUrl: String,
        credentials: Credentials
    ): List<FormJson> {
        LogUtils.w("Fetching org from URL: $dataServiceUrl")
        val params: MutableMap<String, Any?> = HashMap()
        // The default asset id is the item's own id as text; assets and features with display
        // attributes may replace it with a UID field value.
        var assetId: Any? = featureListItem.id.toString()
        // Assets first switch to relatedId, then prefer the UID value found in the "attributes"
        // map of their domain item, looked up with relatedItemId1.
        if (featureListItem is AssetListItem) {
            assetId = featureListItem.relatedId
            val formAsset = featureListItem.domainItem
            if(formAsset.values != null) {
                val valuesJson = (formAsset.values as Map<String?, Any?>)
                val attributesJson = valuesJson["attributes"] as? Map<String, Any>
                val uidValue = getUidFieldValue(formAsset.relatedItemId1, attributesJson)
                if (uidValue != null) {
                    assetId = uidValue
                } else {
                    LogUtils.i("Could not find UID field value for asset with relatedItemId1: ${formAsset.relatedItemId1}")
                }
            }
        } else if (featureListItem.displayAttributes != null) {
            // Features look up the UID value in their display attributes, keyed by the map layer
            // URL.
            val uidValue = getUidFieldValue(featureListItem.featureInfo?.mapLayer?.layerUrl?.toString(), featureListItem.displayAttributes as Map<String, Any>?)
            if (uidValue != null) {
                assetId = uidValue
            } else {
                LogUtils.i("Could not find UID field value for feature with mapLayerUrl: ${featureListItem.featureInfo?.mapLayer?.layerUrl.toString()}")
            }
        }

        // no app filter is sent
        val appId: Long? = null
        // A layer id of zero or more is sent as mapLayerId; a missing or negative id falls back to
        // layerUrl, which is null when the layer has no URL.
        if ((featureListItem.featureInfo?.mapLayer?.id ?: -1L) >=0) {
            params["mapLayerId"] = featureListItem.featureInfo?.mapLayer?.id.toString()
        } else {
            params["layerUrl"] =
                featureListItem.featureInfo?.mapLayer?.layerUrl?.toString()
        }
        params["assetId"] = assetId
        params["appId"] = appId
        val model: JsonModelTask<FormJson> = JsonModelTask<FormJson>(
            FormJson::class.java,
            "HistoricForms",
            dataServiceUrl, "forms", credentials
        )
        val jsonObjectList = model.getJsonArrayResponse(params as Map<String, String>, null, 0L)
        // Forms without a usable definition are dropped here, before their ids are set and they
        // are validated.
        val newValidatedList =  validateAndDownloadFormDefinition(jsonObjectList)
        for (formJson in newValidatedList) {
            // A missing or non-numeric objectid gives id -1; for example "42" gives 42 and "abc"
            // gives -1.
            val historicFormIdString = formJson.valuesMap["objectid"] as String?
            var historicFormId = historicFormIdString?.toLongOrNull() ?: -1
            formJson.id = historicFormId
            val formDefinition = ConfigData.getAttributeDefinitions(formJson.formDefinitionId)
            // preValidate receives a one-entry map keyed by this form's own definition id.
            val formDefinitionMap = HashMap<Long, Collection<AttributeDefinition>>()
            formDefinitionMap[formJson.formDefinitionId] = formDefinition
            formJson.preValidate(formDefinitionMap)
            formJson.validate()
        }
        return newValidatedList
    }

    // Returns the value part (b) of the name/value pair from CommonUtil, or null when no pair is
    // found.
    private fun getUidFieldValue(mapLayerUrl: String?, attributesJson: Map<String, Any>?): String? {
        val uidFieldValuePair = CommonUtil.getAssetUidFieldNameAndValueMap(mapLayerUrl, attributesJson)
        if (uidFieldValuePair != null) {
            return uidFieldValuePair.b
        }
        return null
    }

    // A form is kept when its definition is already stored, or when a synchronous download task
    // for that definition, run on the current thread, ends with SUCCESS. A failed download or a
    // TaskCreateException is logged and the form is left out, while input order is kept for the
    // forms that remain.
    private fun validateAndDownloadFormDefinition(jsonObjectList: List<FormJson>): List<FormJson> {
        val validatedFormJsonList = mutableListOf<FormJson>()
        for(formJson in jsonObjectList) {
            val formDefinitionId = formJson.formDefinitionId
            val formDef = ConfigData.queryFormDefinition(false, formDefinitionId)
            if(formDef == null) {
                try{
                    val formDefinitionTask = TaskFactory.createWorkOrderFormDefinitionTask("HistoricForm FormDefinition", State.getInstance().taskResultStore as TaskResultStore<SimpleTaskResult>, formDefinitionId, false)
                    val formDownloadResult = formDefinitionTask.runSynchronously() as SimpleTaskResult
                    // If form downloaded successfully
                    if(formDownloadResult.status == WebServiceException.ErrorStatus.SUCCESS) {
                        validatedFormJsonList.add(formJson)
                    } else {
                        LogUtils.e("Could not download Formdefinition for Historic Form with Id ${formJson.id}")
                    }
                }catch (e: TaskCreateException) {
                    LogUtils.e("Could not download Formdefinition for Historic Form with Id ${formJson.id}")
                }

            } else {
                validatedFormJsonList.add(formJson)
            }
        }
        return validatedFormJsonList
    }

    companion object {
        /**
         * Keeps each form that has no local FormData with the same id in DELETED status; the ids
         * here are the objectid values set in runTask.
         */
        private fun filterNewValues(newValues: List<FormJson>): List<FormJson> {
            val filteredNewValues: MutableList<FormJson> = ArrayList()
            for (value in newValues) {
                if (value != null) {
                    val key = value.id
                    val formData: FormData? = FormData.findByIdAndStatus(null, key, BaseDomainItem.Status.DELETED)
                    if (formData == null) {
                        filteredNewValues.add(value)
                    }
                }
            }
            return filteredNewValues
        }
    }
    // Progress events are published for this task.
    override fun isPublishProgressEvents(): Boolean {
        return true
    }

    // The task is marked sticky.
    override fun isSticky(): Boolean {
        return true
    }
}
