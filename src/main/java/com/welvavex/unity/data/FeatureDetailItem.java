package com.welvavex.unity.data;

import java.io.Serializable;

/**
 * Wraps the various 'items' that a user can select to open a feature detail.
 *
 */
public class FeatureDetailItem implements Serializable {
	/** serialVersionUID */
	private static final long serialVersionUID = -1L;
	
	/**
	 * Which of the different types of items this is.
	 */
	private final FeatureDetailType featureDetailType;

	// The ID for a work order, if featureDetailType == WORK_ORDER, otherwise Long.MIN_VALUE.
	private final long workOrderId;
	
	// The FeatureInfo object representing the Form, if featureDetailType == FORM, otherwise null.
	private final FeatureInfo formFeatureInfo;
	
	// The ID for the Form, if featureDetailType == FORM, otherwise Long.MAX_VALUE.
	private final long formId;
	
	// The asset list item, if featureDetailType == ASSET, otherwise null.
	private final AssetListItem assetListItem;
	
	// The FeatureDetail object, if featureDetailType == NETWORK_FEATURE, otherwise null.
	private final FeatureDetail networkFeature;
	
	/**
	 * Sentinels mark the ids that do not apply: workOrderId is Long.MIN_VALUE for non-work-order
	 * items, and formId is Long.MAX_VALUE for non-form items.
	 */
	public FeatureDetailItem(long workOrderId) {
		this(FeatureDetailType.WORK_ORDER, workOrderId, null, Long.MAX_VALUE, null, null);
	}
	
	/**
	 * Form FeatureDetailItem
	 * @param formFeatureInfo
	 * @param formId
	 */
	public FeatureDetailItem(FeatureInfo formFeatureInfo, long formId) {
		this(FeatureDetailType.FORM, Long.MIN_VALUE, formFeatureInfo, formId, null, null);
	}
	
	/**
	 * Only the field that matches the type is set; the others stay null or hold a sentinel.
	 */
	public FeatureDetailItem(AssetListItem assetListItem) {
		this(FeatureDetailType.ASSET, Long.MIN_VALUE, null, Long.MAX_VALUE, assetListItem, null);
	}
	
	public FeatureDetailItem(FeatureDetail networkFeature) {
		this(FeatureDetailType.NETWORK_FEATURE, Long.MIN_VALUE, null, Long.MAX_VALUE, null, networkFeature);
	}

	private FeatureDetailItem(FeatureDetailType featureDetailType,
			long workOrderId,
			FeatureInfo formFeatureInfo,
			long formId,
			AssetListItem assetListItem,
			FeatureDetail networkFeature)
	{
		this.featureDetailType = featureDetailType;
		this.workOrderId = workOrderId;
		this.formFeatureInfo = formFeatureInfo;
		this.formId = formId;
		this.assetListItem = assetListItem;
		this.networkFeature = networkFeature;
	}
	
	/**
	 * None of this class's constructors create ADDRESS or UNKNOWN items.
	 */
	public static enum FeatureDetailType {
		WORK_ORDER, 
		FORM,
		ASSET,
		ADDRESS,
		NETWORK_FEATURE,
		UNKNOWN,
	}

	public FeatureDetailType getFeatureDetailType() {
		return featureDetailType;
	}

	public long getWorkOrderId() {
		return workOrderId;
	}

	public FeatureInfo getFormFeatureInfo() {
		return formFeatureInfo;
	}

	public long getFormId() {
		return formId;
	}
	
	public AssetListItem getAssetListItem() {
		return assetListItem;
	}
	
	public FeatureDetail getNetworkFeature() {
		return networkFeature;
	}

}
