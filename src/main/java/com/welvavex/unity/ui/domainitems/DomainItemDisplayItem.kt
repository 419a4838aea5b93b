/*
 * Holds one list row's display data for a domain item: text lines, status flags, priority fields,
 * optional map geometry and the source objects it was built from. Every field except id can be
 * changed after construction.
 */
package com.welvavex.unity.ui.domainitems

import com.esri.arcgisruntime.geometry.Geometry
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.db.work.DomainItem

class DomainItemDisplayItem(
    val id: Long,
    var title: String = "",
    var subtitle: String = "",
    var line3: String = "",
    var line4: String = "",
    var line5: String = "",
    var isDraft: Boolean = false,
    var isUnsynced: Boolean = false,
    var isNew: Boolean = false,
    var priorityName: String = "",
    var priorityColor: String = "",
    var geometry: Geometry? = null,
    var domainItemListItem: DomainItemListItem? = null,
    var domainItem: DomainItem? = null
)
