/*
 * Shows a field's tasks through a CityworksTasksListPage whose root is placed in the center of a
 * BorderPane. The read-only and editable modes share one builder and differ only in the create
 * flag they pass.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import javafx.scene.Node
import javafx.scene.layout.BorderPane

class FxTypeViewCityworksTask : FxTypeView<TypeCityworksTask>(TypeCityworksTask()) {

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        // The read-only path always passes create as false, so this view never builds the list in
        // create mode.
        return createTasksField(customFieldData, featureDetail, false)
    }

    override fun createEditableView(customFieldData: CustomFieldData?, geometryType: Geometry.Type?, featureDetail: FeatureDetail?, create: Boolean): Node {
        return createTasksField(customFieldData, featureDetail,create)
    }

    private fun createTasksField(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?, create: Boolean): Node {
        return BorderPane().apply {
            // The read-only flag comes from isReadOnly() on this view, not from which of the two
            // entry points was called.
            center = CityworksTasksListPage(customFieldData, featureDetail, create, isReadOnly()).root
        }
    }
}
