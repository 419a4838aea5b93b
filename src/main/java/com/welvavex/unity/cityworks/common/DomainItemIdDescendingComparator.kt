/*
 * Orders DomainItem objects by id, highest first, by comparing b's id to a's.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.unity.db.work.DomainItem

class DomainItemIdDescendingComparator<T> : Comparator<DomainItem> {
    override fun compare(a: DomainItem, b: DomainItem): Int = compareValues(b.id, a.id)
}
