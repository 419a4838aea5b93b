package com.welvavex.unity.data

import com.welvavex.unity.util.ReplicaItem

/**
 * Data Structure class for SubCategory item in expanded list
 *
 * @property categoryId Category id for SubCategory item
 * @property subId Sub category id for sub Category item.
 * @property subCategoryName Sub category name.
 * @property isChecked Check box flag to show check box is checked or not
 * @property allowSelect allowSelect flag for the select operation.
 * @property canViewDetails Flag telling whether details can be viewed
 * @property canViewOnMap Flag telling whether the item can be viewed on map
 * @property locatorGeocodeResult Geocode result stored for this item.
 * @property featureListItem Stores Feature list item if object is of type FeatureListItem.
 * @property hasRelatedItems Check if FeatureListItem has any related items
 * @property featureListItemList List of RelatedFeatureListItem.
 * @property replicaItem Replica Item
 */
data class ExpandableListSubCategoryItem(
    var categoryId: String = "",
    var subId: String? = null,
    var subCategoryName: String? = null,
    var isChecked: Boolean = false,
    var allowSelect: Boolean = false,
    var canViewDetails: Boolean = false,
    var canViewOnMap: Boolean = false,
    var locatorGeocodeResult: Any? = null,
    var featureListItem: FeatureListItem? = null,
    var hasRelatedItems: Boolean = false,
    var featureListItemList: List<RelatedFeatureListItem>? = null,
    var replicaItem: ReplicaItem? = null
)
