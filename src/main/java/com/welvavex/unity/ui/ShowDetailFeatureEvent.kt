/*
 * Event carrying a feature list item and how its detail should be presented. The two-argument
 * constructor always requests a read-only Replace presentation, with no parent-editable value and
 * no preloaded detail.
 */
package com.welvavex.unity.ui

import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.FeatureListItem

class ShowDetailFeatureEvent


@JvmOverloads constructor(
    val featureListItem: FeatureListItem?,
    val isReadOnly: Boolean,
    val presentationType: PresentationType,
    val isParentEditable: Boolean? = null,
    val isFromDomainItemContext: Boolean? = false,
    val featureDetail: FeatureDetail? = null) {

    constructor(
        featureListItem: FeatureListItem?,
        isFromDomainItemContext: Boolean?
    ) : this(featureListItem, true, PresentationType.Replace, null, isFromDomainItemContext, null)

    enum class PresentationType {

        Push,

        Replace,

        FullScreen
    }
}
