/*
 * Detail view of an asset domain item, built from an AssetListItem in one of three ways and able
 * to turn itself back into a fresh list item. Each constructor copies the related id, display
 * name, display type and related item id from the list item; the first two report COMPLETE status,
 * while the third takes status and form content from an existing DomainItemDetail.
 * createFeatureListItem closes the loop by re-reading the stored asset from WorkData and resolving
 * its form definition from ConfigData.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.util.ReplicaItem;

import java.util.List;
import java.util.Map;

public class AssetDetail extends BaseDomainItemDetail {
	
	private static final long serialVersionUID = -1;
	private final String relatedId;
    private final long workOrderStatusId;
    private final WorkOrderStatusGroupData.Name assetStatusCategory;
    private final String displayName;
    private final String displayType;
    private final String relatedItemId1;
    /**
     * Null from the first two constructors; the third takes the work order type of the
     * DomainItemDetail it merges.
     */
    private final Long linkedWorkOrderTypeId;

    public Long getLinkedWorkOrderTypeId() {
		return linkedWorkOrderTypeId;
	}

	/**
	 * Builds detail from a list item plus replica data: attributes come from
	 * replicaItem.createAttributes(), with no pages, attachments or signatures, and hidden
	 * attributes are not filtered.
	 */
	public AssetDetail(AssetListItem assetListItem, ReplicaItem replicaItem) {
        super(assetListItem.getFeatureInfo(), assetListItem.getGeometry(), assetListItem.getId(), assetListItem.getServerId(), assetListItem.getDescription(),
                null, replicaItem.createAttributes(), null, null, null,false, BaseDomainItem.Status.COMPLETE, assetListItem.getWorkOrderTypeId());
        relatedId = assetListItem.getRelatedId();
        workOrderStatusId = assetListItem.getWorkOrderStatusId();
        assetStatusCategory = assetListItem.getAssetStatusCategory();
        displayName = assetListItem.getDisplayText();
        displayType = assetListItem.getDisplayType();
        linkedWorkOrderTypeId = null;
        relatedItemId1 = assetListItem.domainItem.getRelatedItemId1();
    }

    /**
     * Same shape as the replica constructor, but the caller supplies the server id, form pages and
     * attribute map instead of the list item's server id and replica attributes.
     */
    public AssetDetail(AssetListItem assetListItem, Long serverId, List<CustomFieldPage> pages, Map<String, CustomFieldData> attributes) {
        super(assetListItem.getFeatureInfo(), assetListItem.getGeometry(), assetListItem.getId(), serverId, assetListItem.getDescription(),
                pages, attributes, null, null, null, false, BaseDomainItem.Status.COMPLETE, assetListItem.getWorkOrderTypeId());
        relatedId = assetListItem.getRelatedId();
        workOrderStatusId = assetListItem.getWorkOrderStatusId();
        assetStatusCategory = assetListItem.getAssetStatusCategory();
        displayName = assetListItem.getDisplayText();
        displayType = assetListItem.getDisplayType();
        linkedWorkOrderTypeId = null;
        relatedItemId1 = assetListItem.domainItem.getRelatedItemId1();
    }

    /**
     * Merges an existing detail with a list item: feature info, geometry, pages, attributes,
     * attachments, signatures and status come from the detail, while id, server id, description
     * and work order type come from the list item.
     */
    public AssetDetail(DomainItemDetail domainItemDetail, AssetListItem assetListItem) {
        super(domainItemDetail.getFeatureInfo(), domainItemDetail.getGeometry(), assetListItem.getId(), assetListItem.getServerId(), assetListItem.getDescription(),
                domainItemDetail.getPages(), domainItemDetail.getAttributes(), domainItemDetail.getAttachments(), domainItemDetail.getSignatures(),
                domainItemDetail.getRemovedAttachments(), false, domainItemDetail.getStatus(), assetListItem.getWorkOrderTypeId());
        relatedId = assetListItem.getRelatedId();
        // Status is read from the underlying DomainItem rather than the list item's copy, and the
        // category is looked up in the mobile status groups map for that id instead of being
        // copied.
        workOrderStatusId = assetListItem.getDomainItem().getWorkOrderStatusId();
        assetStatusCategory = ConfigData.getMobileStatusGroups().get(workOrderStatusId);
        displayName = assetListItem.getDisplayText();
        displayType = assetListItem.getDisplayType();
        linkedWorkOrderTypeId = domainItemDetail.getWorkOrderTypeId();
        relatedItemId1 = assetListItem.domainItem.getRelatedItemId1();
    }

    public String getDisplayType() {
        return displayType;
    }

	@Override
	public String getDisplayText() {
		return displayName;
	}

    @Override
    public FeatureListItem createFeatureListItem() {
        // Re-queries the stored asset by id so the new list item carries its current work order
        // type and server id.
        DomainItem asset = WorkData.queryAsset(id);
        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(asset.getWorkOrderTypeId());
        DomainItemClassification domainItemClassification = DomainItemClassification.get(workOrderType.getDomainItemClassificationId());
	    FormDefinitionData formDefinition;
		// A classification found for the work order type supplies the form definition; otherwise
		// the type's own form definition id is used.
		if (domainItemClassification != null) {
            formDefinition = ConfigData.getFormDefinition(domainItemClassification.getFormDefinition());
        } else {
            formDefinition = ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
        }
        return new AssetListItem(featureInfo, getGeometry(), getId(), description, workOrderStatusId, asset.getWorkOrderTypeId(), assetStatusCategory, displayName, displayType, asset.getServerId(), asset, formDefinition);
    }
    
    public String getRelatedItemId1() {
        return relatedItemId1;
    }

	public String getRelatedId() {
		return relatedId;
	}

	public long getWorkOrderStatusId() {
		return workOrderStatusId;
	}

	public WorkOrderStatusGroupData.Name getAssetStatusCategory() {
		return assetStatusCategory;
	}

}
