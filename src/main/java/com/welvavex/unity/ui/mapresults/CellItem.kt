package com.welvavex.unity.ui.mapresults

import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.RelatedFeatureListItem

/**
 * @param sectionHeaderItem - Section Header data set for Layers
 * @param featureListItem - Feature list item data set for Layers
 */
class CellItem(
    var sectionHeaderItem: SectionHeaderItem,
    var featureListItem: FeatureListItem?,
    itemSelected: Boolean,
    var hasRelatedFeatures: Boolean = false,
    var relatedFeatures: List<RelatedFeatureListItem>? = null
): DataItem() {
    /**
     * Copies the constructor flag into the inherited open property, since DataItem takes no
     * constructor parameter for it.
     */
    init {
        isItemSelected = itemSelected
    }
}
