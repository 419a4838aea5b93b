/*
 * Wraps a Cityworks domain item as an asset list entry and derives display text from it. Each
 * getter first resolves the item's source (work order, service request or inspection) from its
 * work order type through CityworksConfig. It then reads the matching domain field or status
 * domain. Nothing is stored, so every read repeats the lookup. The parent constructor receives the
 * domain item's external id, and the activity link type is only kept as a public property.
 */
package com.welvavex.unity.data

import com.welvavex.unity.cityworks.common.CityworksConfig
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.common.UnityActivityLinkType
import com.welvavex.unity.db.config.FormDefinitionData
import com.welvavex.unity.db.config.WorkOrderStatusGroupData
import com.welvavex.unity.db.work.BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION
import com.welvavex.unity.db.work.BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST
import com.welvavex.unity.db.work.BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.forms.DomainValue

open class CityworksAssetListItem(
    featureInfo: FeatureInfo?,
    geometry: MapGeometry?,
    id: Long,
    description: String?,
    workOrderStatusId: Long,
    assetTypeId: Long,
    assetStatusCategory: WorkOrderStatusGroupData.Name?,
    displayName: String?,
    displayType: String?,
    serverId: Long?,
    domainItem: DomainItem?,
    formDefinition: FormDefinitionData?,
    val activityLinkType: UnityActivityLinkType?
) : AssetListItem(
    featureInfo,
    geometry,
    id,
    description,
    workOrderStatusId,
    assetTypeId,
    assetStatusCategory,
    domainItem?.externalId,
    displayType,
    serverId,
    domainItem,
    formDefinition
) {
    private val serialVersionUID = -1L

    /**
     * Two-step lookup: the named domain table, then the item's "status" value as a string key. It
     * yields null if either step finds nothing.
     */
    private fun statusDomainValue(domainName: String): DomainValue? {
        return ConfigData.domainValues[domainName]?.get(domainItem.get("status")?.toString())
    }

    val templateName: String
        get() {
            val domainItemSource = CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId)
            return when (domainItemSource) {
                // Work orders and service requests use "description" and inspections use
                // "inspTemplateName". Any other source or missing field gives an empty string.
                CITYWORKS_WORKORDER, CITYWORKS_SERVICEREQUEST -> domainItem["description"]?.toString() ?: ""
                CITYWORKS_INSPECTION -> domainItem["inspTemplateName"]?.toString() ?: ""
                else -> ""
            }
        }
    /**
     * Each source has its own status domain table, so the same raw status value can map to
     * different descriptions.
     */
    val statusDomainValue: DomainValue?
        get() {
            val domainItemSource = CityworksConfig.getWorkOrderTypeSource(domainItem.workOrderTypeId)
            return when (domainItemSource) {
                CITYWORKS_WORKORDER -> statusDomainValue("city_works_workorder_status")
                CITYWORKS_SERVICEREQUEST -> statusDomainValue("city_works_service_request_status")
                CITYWORKS_INSPECTION -> statusDomainValue("city_works_inspection_status")
                else -> null
            }
        }

    private val activityPriority: String
        get() = CommonUtil.getActivityPriority(domainItem)?.description ?: ""

    val activityStatusAndPriority: String
        get() {
            val statusDomainValue = statusDomainValue?.description ?: ""
            val priority = activityPriority
            // For example, status "Open" with priority "High" gives "Open • High", and a blank
            // priority leaves just "Open".
            return if (priority.isBlank()) statusDomainValue else "$statusDomainValue • $priority"
        }

    val activityChildIdAndType: String?
        get() {
            val childEntityUid = domainItem["entityUid"]?.toString()
            val childEntityType = domainItem["featureType"]?.toString()
            // Null unless the uid is non-blank and not "0" and the type is non-blank. For example,
            // uid 123 with type Hydrant gives "123 • Hydrant", while uid "0" gives null.
            return if (!childEntityUid.isNullOrBlank() && childEntityUid != "0" && !childEntityType.isNullOrBlank()) "$childEntityUid • $childEntityType" else null
        }
}
