package com.welvavex.unity.db.work

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.model.common.DomainItemClassification

class RtuDomainItemHelper {
    companion object {
        @JvmStatic
        fun isRTURegistered(serialNumber: String, domainItemTypeId: Long) : Boolean {
            // An RTU counts as registered when a domain item of this type has the serial number as
            // its related id.
            val domainItem = DomainItem.findByRelatedIdAndType(serialNumber, domainItemTypeId)

            if (domainItem == null) {
                return false
            }

            return true
        }

        @JvmStatic
        /**
         * Builds a list item for each domain item found by the given external ids.
         * The form definition details for a WO are found by querying the
         * FeatureInfo map with the WO's work order type id.
         */
        fun getDomainItemListItemWithIds(externalDomainItemIdList: MutableList<String>, domainItemTypeId: Long) : MutableList<DomainItemListItem>? {
            val domainItemListItems = ArrayList<DomainItemListItem>()
            // Ids with no matching domain item are skipped.
            for(id in externalDomainItemIdList) {
                val domainItem = DomainItem.findByRelatedIdAndType(id, domainItemTypeId)
                if(domainItem != null) {
                    val fieldValueMap = HashMap<String, Any?>()

                    //Get the best feature info
                    val documentTypeFeatureInfoMap = DomainItem.getWorkOrderFeatureInfo(State.getInstance().currentModuleId, listOf(domainItem.workOrderTypeId))

                    val fi = documentTypeFeatureInfoMap[domainItem.workOrderTypeId]
                    // One found item without feature info makes the whole call return null, and
                    // items already built are discarded.
                    if (fi == null) {
                        LogUtils.e("Couldn't find form definition details for work order type: " + domainItem.workOrderTypeId)
                        return null
                    }

                    val wot = ConfigData.getWorkOrderType(domainItem.getWorkOrderTypeId())
                    var formDefinition: FormDefinitionData? = null

                    //Try to get the form definition details based on domain item classification id
                    val domainItemClassification = DomainItemClassification.get(wot.getDomainItemClassificationId())
                    // The classification's form definition takes precedence over the work order
                    // type's own.
                    if (domainItemClassification != null) {
                        formDefinition = ConfigData.getFormDefinition(domainItemClassification.formDefinition)
                    } else {
                        formDefinition = ConfigData.getFormDefinition(wot.getFormDefinitionId())
                    }

                    //Create the domain item
                    val dli = (DomainItemListItem(fi, domainItem, fieldValueMap,
                        formDefinition))
                    domainItemListItems.add(dli)
                }
            }

            // The sort is alphabetical by status description using case-sensitive
            // String.compareTo. When nothing is found, an empty list is returned rather than null.
            if (domainItemListItems.isNotEmpty()) {
                //Sort the items using the status
                domainItemListItems.sortWith { o1, o2 ->
                    val status1: String = ConfigData.workOrderStatuses[o1.getWorkOrderStatusId()].getDescription()
                    val status2: String = ConfigData.workOrderStatuses[o2.getWorkOrderStatusId()].getDescription()
                    status1.compareTo(status2)
                }
            }

            return domainItemListItems
        }
    }
}
