package com.welvavex.unity.ws.telog

import kotlin.comparisons.compareValues

/**
 * Comparator for [SiteMeasurement] items.
 * Sorts by ID in ascending order.
 */
internal class SiteMeasurementIdComparator<T> : Comparator<SiteMeasurement> {
    /**
     * compareValues sorts null ids, if any, before every non-null id.
     */
    override fun compare(a: SiteMeasurement, b: SiteMeasurement): Int = compareValues(a.id, b.id)
}
