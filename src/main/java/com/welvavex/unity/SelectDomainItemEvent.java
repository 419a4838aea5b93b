/*
 * Event identifying a domain item to select by its classification, its work order type and its id.
 */
package com.welvavex.unity;

import com.welvavex.util.AbstractEvent;

public class SelectDomainItemEvent extends AbstractEvent {

    private Long classificationId;
    private String domainItemId;
    private Long workOrderTypeId;

    /**
     * The constructor takes the work order type before the item id, unlike the field order.
     */
    public SelectDomainItemEvent(Long classificationId, Long workOrderTypeId, String domainItemId) {
        this.classificationId = classificationId;
        this.workOrderTypeId = workOrderTypeId;
        this.domainItemId = domainItemId;
    }

    public Long getClassificationId() {
        return classificationId;
    }

    public Long getWorkOrderTypeId() {
        return workOrderTypeId;
    }

    public String getDomainItemId() {
        return domainItemId;
    }

}
