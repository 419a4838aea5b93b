/*
 * Shows Telog measurements for an attribute by building a TelogMeasurementsList for the site id
 * held in the attribute's config object and returning that list's root pane. The read-only and
 * editable cells both come from the same createView call and differ only in the flag they pass.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.ui.telog.TelogMeasurementsList
import javafx.scene.Node
import javafx.scene.layout.BorderPane

class FxTypeViewTelogMeasurements : FxTypeView<TypeTelogMeasurements>(TypeTelogMeasurements()) {
    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        return createView(customFieldData, featureDetail, false)
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
        return createView(customFieldData, featureDetail, true)
    }

    private fun createView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?, editable: Boolean): BorderPane {
        val borderPane = BorderPane()
        // Throws when no field data is given. siteId is null when the attribute has no config
        // object.
        customFieldData!!
        val siteId = customFieldData.attributeDefinition.configObject?.siteId
        val measurementsList = TelogMeasurementsList(siteId)
        return measurementsList.root
    }
}
