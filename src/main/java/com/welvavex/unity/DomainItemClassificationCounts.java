/*
 * Keeps counts per classification, merging each added count into a stored entry that is created on
 * first use.
 */
package com.welvavex.unity;

import java.util.HashMap;
import java.util.Map;

public class DomainItemClassificationCounts {

    private final Map<Long, DomainItemCounts> counts = new HashMap<>();


    /**
     * For an unknown classification, returns a fresh empty count that is not stored.
     */
    public DomainItemCounts getClassificationCount(Long classification) {
        DomainItemCounts domainItemCounts = counts.get(classification);
        if (domainItemCounts == null) {
            domainItemCounts = new DomainItemCounts();
        }
        return domainItemCounts;
    }

    /**
     * Adding the same classification again sums into the existing entry instead of replacing it.
     */
    public void add(Long classification, DomainItemCounts typeCounts) {
        DomainItemCounts c = counts.get(classification);
        if (c == null) {
            c = new DomainItemCounts();
            counts.put(classification, c);
        }
        c.add(typeCounts);
    }
}
