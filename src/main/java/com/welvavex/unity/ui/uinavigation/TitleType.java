package com.welvavex.unity.ui.uinavigation;

/**
 * <h1>Title Type</h1> Defines the types of title options that is used while
 * showing the titlebar of the screen.
 */

public enum TitleType {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	BasicFeatureTitle,

	FeatureTitleWithDomainItemCounts,

	SelectedFeatureCount;

}
