/*
 * Gives FormManager a subclass whose overrides do no work: loading, updating, adding actions,
 * navigating and finishing are empty, the center and geometry attribute lookups return null, and
 * only the domain item id is returned from inherited state.
 */
package com.welvavex.unity.forms

import android.os.Bundle

import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.model.forms.AttributeDefinition

class BreadcrumbFormManager : FormManager<Any>() {
    override fun loadFeature() {

    }

    override fun updateFeatureFromUi() {

    }

    /**
     * Always null, so no center geometry comes from this manager.
     */
    override fun getCenter(geometry: MapGeometry): MapGeometry? {
        return null
    }

    override fun setGeometryAttribute(attribute: AttributeDefinition, metaData: BasePositionMetaData, geometry: MapGeometry): CustomFieldData? {
        return null
    }

    override fun addActionsToUI(overFlowTextItemList: MutableList<BaseOverFlowTextItem>?, featureId: Long) {

    }

    override fun openTargetOrFinish(extras: Bundle) {

    }

    override fun postCreateFeatureDetail(featureDetail: FeatureDetail, showUpdateAsCreate: Boolean) {

    }

    /**
     * Passes the inherited domainItemId through unchanged.
     */
    override fun getDomainItemId(): Long {
        return domainItemId
    }

    override fun finish() {

    }

}
