/*
 * Adapts a DomainItem into a list entry, passing its geometry, ids, display type and the item
 * itself to the base class.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.work.DomainItem;

import java.util.Map;

public class DomainItemListItem extends BaseDomainItemListItem {

    private static final long serialVersionUID = -1L;

    public DomainItemListItem(FeatureInfo featureInfo, DomainItem domainItem, Map<String, Object> displayAttributes, FormDefinitionData formDefinition) {
        super(featureInfo, domainItem.getGeometry(), domainItem.getId(), domainItem.getExternalId(), displayAttributes,
                domainItem.getServerId(), domainItem, domainItem.getDisplayType(), formDefinition);
    }

    @Override
    public boolean isChildDomainItem() {
        // Always false, so filtering passes false as the child flag to each attribute type's
        // matches.
        return false;
    }
}
