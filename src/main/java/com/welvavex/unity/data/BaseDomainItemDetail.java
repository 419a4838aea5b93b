/*
 * Adds a work order type id to the feature detail; every other constructor argument is passed
 * straight to FeatureDetail unchanged.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class BaseDomainItemDetail extends FeatureDetail {

    private static final long serialVersionUID = -1;
    /**
     * Set once at construction; AssetDetail passes the list item's work order type here.
     */
    private final Long workOrderTypeId;


    public BaseDomainItemDetail(FeatureInfo featureInfo, MapGeometry geometry, long id, Long serverId, String description, List<CustomFieldPage> pages, Map<String, CustomFieldData> attributes, Collection<PhotoAttachmentInfo> attachments, Collection<PhotoAttachmentInfo> signatures, Collection<PhotoAttachmentInfo> removedAttachments, boolean filterHiddenAttributes, BaseDomainItem.Status status, Long workOrderTypeId) {
        super(featureInfo, geometry, id, serverId, description, pages, attributes, attachments, signatures, removedAttachments, filterHiddenAttributes, status);

        this.workOrderTypeId = workOrderTypeId;
    }


    /**
     * Returns the type given at construction as a primitive long.
     */
    public long getWorkOrderTypeId() {
        return workOrderTypeId;
    }


}
