/*
 * Turns work orders into DomainItemDisplayItem rows for the domain item list. queryDomainItems
 * fetches a user's work orders for the module's type ids, and mapToDisplayItems converts them.
 * getDomainItems returns the rows in query order, while getDomainItemsMap keys them by id.
 * mapToDisplayItemsV3 converts DomainItemListItem entries the caller has already loaded and also
 * keeps each list item.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.State
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemQueryUtil
import com.welvavex.unity.location.BaseLocationUtils
import com.welvavex.util.arcgis.FxWktUtils

object DomainItemsUtil {

    fun getDomainItems(userId: Long, moduleId: Long): List<DomainItemDisplayItem> {
        val items = queryDomainItems(userId, moduleId)
        return mapToDisplayItems(items)
    }

    /**
     * associateBy keeps the last row for a repeated id, so duplicate ids collapse to a single
     * entry.
     */
    fun getDomainItemsMap(userId: Long, moduleId: Long): Map<Long, DomainItemDisplayItem> {
        val items = queryDomainItems(userId, moduleId)
        return mapToDisplayItems(items).associateBy { it.id }
    }

    private fun queryDomainItems(userId: Long, moduleId: Long) : List<DomainItem> {
        val typeIds = DomainItem.getWorkOrderTypeIdsForModule(moduleId)
        // Queries for this one user only. A null result becomes an empty list, so callers never
        // receive null.
        return DomainItemQueryUtil.findWorkOrdersForUsersAndApplication(
            listOf(userId),
            typeIds,
            null,
            false
        )
            ?: listOf()
    }

    /**
     * Geometry is converted by FxWktUtils into the internal spatial reference. isDraft is true
     * only for DRAFT status, and the unsynced flag is read from the shared State instance.
     */
    private fun mapToDisplayItems(items: List<DomainItem>) = items.map {
        val displayItem = DomainItemDisplayItem(
            id = it.id,
            title = it.externalId,
            subtitle = "Medium Priority - Open",
            line3 = "1 Assets - No Projected Start",
            line4 = it.addressText,
            geometry = it.geometry.let { mapGeometry ->
                FxWktUtils.convert(mapGeometry.geometry, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE)
            },
            isNew = it.isNew,
            isDraft = (it.status == BaseDomainItem.Status.DRAFT),
            isUnsynced = State.getInstance().isDomainItemUnsynced(it),
            domainItem = it
        )
        return@map displayItem
    }

    /**
     * Unlike the query path, a null geometry stays null here, and a null external id becomes an
     * empty title.
     */
    fun mapToDisplayItemsV3(items: List<DomainItemListItem>): List<DomainItemDisplayItem> {
        return items.map {
            DomainItemDisplayItem(
                id = it.id,
                title = it.domainItem.externalId ?: "",
                subtitle = "Medium Priority - Open",
                line3 = "1 Assets - No Projected Start",
                line4 = it.addressText,
                geometry = it.geometry?.let { mapGeometry ->
                    FxWktUtils.convert(mapGeometry.geometry, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE)
                },
                isNew = it.isNew,
                isDraft = (it.status == BaseDomainItem.Status.DRAFT),
                isUnsynced = State.getInstance().isDomainItemUnsynced(it.domainItem),
                domainItemListItem = it,
                domainItem = it.domainItem
            )
        }
    }

}
