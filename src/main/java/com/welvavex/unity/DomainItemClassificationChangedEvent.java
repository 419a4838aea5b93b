/*
 * Event reporting a change that concerns a classification, optionally naming the external id of
 * one domain item.
 */
package com.welvavex.unity;

import com.welvavex.util.AbstractEvent;

public class DomainItemClassificationChangedEvent extends AbstractEvent {

    private Long classificationId;
    private String externalDomainItemId;

    /**
     * Leaves the external item id null, so no single item is named.
     */
    public DomainItemClassificationChangedEvent(final Long classificationId) {
        this.classificationId = classificationId;
    }

    /**
     * The second argument is stored as the external domain item id.
     */
    public DomainItemClassificationChangedEvent(Long classificationId, String domainItemId) {
        this.classificationId = classificationId;
        externalDomainItemId = domainItemId;
    }

    public Long getClassificationId() {
        return classificationId;
    }

    public String getExternalDomainItemId() {
        return externalDomainItemId;
    }

}
