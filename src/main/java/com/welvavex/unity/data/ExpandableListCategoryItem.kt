/*
 * Holds one expandable list category row with selection flags, sub-category rows and optional
 * asset map layer.
 */
package com.welvavex.unity.data

import com.welvavex.unity.model.common.MapLayer

data class ExpandableListCategoryItem(
    var categoryId: Int = 0,
    var categoryName: String? = null,
    var isChecked: Boolean = false,
    var allowSelect: Boolean = false,
    var subCategory: List<ExpandableListSubCategoryItem> = emptyList(),
    var assetMapLayer: MapLayer? = null
)
