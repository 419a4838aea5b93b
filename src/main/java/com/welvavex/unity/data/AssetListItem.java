/*
 * List entry for an asset, a child domain item whose related item fields point at a source
 * feature. Display attributes start empty and field values are produced lazily by get, which
 * memoizes each column in cachedFields. The related item id is split at its last slash into a
 * feature layer URL and a feature id, and a shared static cache resolves each item's linked work
 * order type from the classification named in its related item type.
 */
package com.welvavex.unity.data;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AssetListItem extends BaseDomainItemListItem {
	
	private static final long serialVersionUID = -1;
	
	private final long workOrderStatusId;
	private final WorkOrderStatusGroupData.Name assetStatusCategory;
	private final String displayName;

	public AssetListItem(FeatureInfo featureInfo, MapGeometry geometry, long id, String description, long workOrderStatusId, long assetTypeId, WorkOrderStatusGroupData.Name assetStatusCategory, String displayName, String displayType, Long serverId, DomainItem domainItem, FormDefinitionData formDefinition) {
		// The base constructor already copied the type id and form definition from domainItem; the
		// assignments below override them with the passed values.
		super(featureInfo, geometry, id, description, new HashMap<>(), serverId, domainItem, displayType, formDefinition);
		this.workOrderStatusId = workOrderStatusId;
		this.workOrderTypeId = assetTypeId;
		this.assetStatusCategory = assetStatusCategory;
		this.displayName = displayName;
		this.formDefinition = formDefinition;
	}
	
	/**
	 * Shared by all asset items and keyed by the item; the loader returns -1 rather than null when
	 * nothing is linked.
	 */
	public static final Cache<AssetListItem, Long> linkedWorkorderTypeCache = new LoadableCache<>(k -> getLinkedWorkorderTypeId(k));
	
	@Override
	public String toString() {
		return super.toString() + " from " + getFeatureLayerUrl() + "/" + getRelatedId();
	}

	@Override
	public String getDisplayText() {
		return displayName;
	}
	
    public  String getFeatureLayerUrl() {
        // Example: a related item id of a/b/42 gives the layer URL a/b; types not containing the
        // checked marker have no layer URL.
        if (domainItem.getRelatedItemType().contains("GeoServices")) {
        	return domainItem.getRelatedItemId1().substring(0, domainItem.getRelatedItemId1().lastIndexOf("/"));
        }
        
    	return null;
    }

	public String getRelatedId() {
		// With the same a/b/42 example this returns 42; other types return the whole related item
		// id.
		if (domainItem.getRelatedItemType().contains("GeoServices")) {
			return domainItem.getRelatedItemId1().substring(domainItem.getRelatedItemId1().lastIndexOf("/") + 1);
		}
		
		return domainItem.getRelatedItemId1();
	}
	
	public Pair<String, String> getUidFieldValue() {
		if (!domainItem.getRelatedItemType().contains("GeoServices"))
			return null;
		
		// Reads the nested attributes map from the item's values and hands it, with the related
		// item id, to CommonUtil to pick the unique id field and its value.
		if(domainItem.getValues() == null)
			return null;
		
		Map<String, Object> attributes = (Map<String, Object>) domainItem.getValues().get("attributes");
		return CommonUtil.getAssetUidFieldNameAndValueMap(domainItem.getRelatedItemId1(), attributes);
	}

	//utility method to return the linked Workorder Type Id 
	private static Long getLinkedWorkorderTypeId(AssetListItem assetListItem) {
		// Example: a related item type of Classification:ABC looks up short code ABC; a type with
		// no part after the colon, or an unknown short code, gives -1.
		if(assetListItem.domainItem.getRelatedItemType().contains("Classification")) {
			String[]  components = assetListItem.domainItem.getRelatedItemType().split(":");
			long linkedWoTypeId = -1L;
			
			if(components.length > 1) {
				String classificationShortCode = components[1];
				DomainItemClassification classification = DomainItemClassification.findByShortCode(false, classificationShortCode);
				
				if(classification != null) {
					// If the classification's own flag check passes, the item's current work order
					// type is linked; otherwise the work order type ConfigData finds for the
					// classification id is used, or -1 when none exists.
					if(classification.isCityworksClassification()) 
						linkedWoTypeId = assetListItem.workOrderTypeId;
					else {
						WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(classification.getId());
						linkedWoTypeId = workOrderTypeData != null ? workOrderTypeData.getId() : -1L ;
					}
				}
			}
			
			return linkedWoTypeId;
		}
		
		return -1L;	
	}

	@Override
	public boolean isChildDomainItem() {
		// Always true: asset entries are treated as child domain items.
		return true;
	}

	@Override
	public long getWorkOrderStatusId() {
		return workOrderStatusId;
	}

	public WorkOrderStatusGroupData.Name getAssetStatusCategory() {
		return assetStatusCategory;
	}

    public String getAssetUrl() {
        return domainItem.getRelatedUrl();
    }
    
    @Override
    public CustomFieldData get(String columnName) {
    	CustomFieldData value = cachedFields.get(columnName);
    	
        // The containsKey check lets a stored null count as a hit, so a column without a
        // definition is logged and resolved only once.
        if (value == null && !cachedFields.containsKey(columnName)) {
        	WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(getWorkOrderTypeId());
        	AttributeDefinition attributeDefinition = ConfigData.getAttributeDefinitionMap(workOrderTypeData.getFormDefinitionId()).get(columnName);
        	
	    	if (attributeDefinition == null) {
	            LogUtils.e("Unable to find attribute definition for columnName: " + columnName);
	    	} else if (columnName.equals(DomainItem.Property.displayName.name())) {
	    		value = new CustomFieldData(attributeDefinition, displayName);
	    	} else if (columnName.equals(DomainItem.Property.displayType.name())) {
	    		value = new CustomFieldData(attributeDefinition, getDisplayType());
	    	} else if (columnName.equals(DomainItem.Property.lastUpdated.name())) {
	    		value = new CustomFieldData(attributeDefinition, getLastUpdated());
	    	} else if (columnName.equals(DomainItem.Property.workOrderStatus.name())) {
	    		value = new CustomFieldData(attributeDefinition, getWorkOrderStatusId());
	    	} else if (columnName.equals(DomainItem.Property.workOrderType.name())) {
	    		value = new CustomFieldData(attributeDefinition, getWorkOrderTypeId());
	    	} else if (attributeDefinition != null) {
	            // Every other defined column is read from the domain item with no address passed.
	            Serializable rawValue = BaseFormHelper.getDomainItemFormValue(domainItem, null, attributeDefinition);
	            value = new CustomFieldData(attributeDefinition, rawValue);
	    	}

        	cachedFields.put(columnName, value);
        }

    	return value;
    }
}
