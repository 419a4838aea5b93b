/*
 * Accumulates item counts per app, both per classification and as an app-wide total. add always
 * updates both maps together, so an app's total is the sum of its classification counts. Lookups
 * for an unknown app return fresh empty counts that are not stored.
 */
package com.welvavex.unity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppCounts {

    private final Map<Long, DomainItemClassificationCounts> countsByClassification = new HashMap<>();
    private final Map<Long, DomainItemCounts> counts = new HashMap<>();


    /**
     * An empty object returned here is not put in the map, so changes made to it are lost.
     */
    public DomainItemClassificationCounts getCountsByClassification(long appId) {
        DomainItemClassificationCounts dicCounts = countsByClassification.get(appId);
        if (dicCounts == null) {
            dicCounts = new DomainItemClassificationCounts();
        }
        return dicCounts;
    }

    /**
     * Repeated calls for the same app and classification add to the existing tallies rather than
     * replacing them.
     */
    public void add(Long appId, Long classification, DomainItemCounts typeCounts) {
        DomainItemClassificationCounts c = countsByClassification.get(appId);
        if (c == null) {
            c = new DomainItemClassificationCounts();
            countsByClassification.put(appId, c);
        }
        c.add(classification, typeCounts);

        DomainItemCounts totalAppCount = counts.get(appId);
        if (totalAppCount == null) {
            totalAppCount = new DomainItemCounts();
            counts.put(appId, totalAppCount);
        }
        totalAppCount.add(typeCounts);
    }


    public DomainItemCounts get(Long appId) {
        DomainItemCounts countsValue = counts.get(appId);
        if (countsValue == null) {
            countsValue = new DomainItemCounts();
        }
        return countsValue;
    }


    /**
     * Live key view of the totals map, so calling add while iterating over it can throw
     * ConcurrentModificationException.
     */
    public Set<Long> getAppIds() {
        return counts.keySet();
    }
}
