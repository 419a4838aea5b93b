/*
 * Immutable event that carries one DomainItemCounts value, fixed at construction.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.DomainItemCounts;

public class UpdateDomainItemCountsEvent {

    private final DomainItemCounts counts;

    public UpdateDomainItemCountsEvent(DomainItemCounts counts) {
        this.counts = counts;
    }

    public DomainItemCounts getCounts() {
        return counts;
    }
}
