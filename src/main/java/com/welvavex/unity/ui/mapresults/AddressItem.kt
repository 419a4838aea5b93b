/*
 * List entry that pairs a title and geometry with an optional section header.
 */
package com.welvavex.unity.ui.mapresults

import com.welvavex.unity.data.MapGeometry

class AddressItem(
    var sectionHeaderItem: SectionHeaderItem?,
    val title: String,
    val mapGeometry: MapGeometry
) : DataItem()
