/*
 * Event reporting how many items a filter produced for a given domain item classification.
 */
package com.welvavex.unity;

import com.welvavex.util.AbstractEvent;

public class DomainItemsFilteredEvent extends AbstractEvent {

    private int itemCount;
    /**
     * Boxed, so it may be null.
     */
    private Long domainItemClassification;

    public DomainItemsFilteredEvent(Long domainItemClassification, int itemCount) {
        this.domainItemClassification = domainItemClassification;
        this.itemCount = itemCount;
    }

    public int getItemCount() {
        return itemCount;
    }

    public Long getDomainItemClassification() {
        return domainItemClassification;
    }
}
