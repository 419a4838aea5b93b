/*
 * Orders feature list items by displayText using compareValues, which puts a null value before any
 * non-null value.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.data.FeatureListItem
import kotlin.comparisons.compareValues

class FeatureListItemDisplayTextComparator<T> : Comparator<FeatureListItem> {
    override fun compare(a: FeatureListItem, b: FeatureListItem): Int = compareValues(a.displayText, b.displayText)
}
