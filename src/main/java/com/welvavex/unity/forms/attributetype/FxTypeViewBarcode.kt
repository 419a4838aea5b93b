/*
 * Shows a barcode-typed field as two plain labels in a VBox: the field's alias with its column
 * name in brackets, then its raw value with a marker naming the mode. The read-only and editable
 * views build the same layout and differ only in that marker, so neither lets the user change the
 * value. When the field data or its attribute definition is null, the code uses the fixed
 * placeholder texts instead.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.forms.CustomFieldData
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.VBox

/**
 * Shows the field's title, key and raw value as plain labels.
 */
class FxTypeViewBarcode : FxTypeView<TypeString>(TypeString()) {

    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail : FeatureDetail?) : Node{

        // If customFieldData is null, ad is null too, so both the title and the key fall back to
        // their placeholders.
        val ad = customFieldData?.attributeDefinition
        val grp = ad?.aliasName ?: "NO TITLE"
        val key = ad?.columnName ?: "NO KEY"
        // The value is placed into the label text through string templating; a null value shows as
        // "NO VALUE".
        val value = customFieldData?.value ?: "NO VALUE"

        val grpHeader = VBox().also { stack ->

            with(stack.children) {

                add(Label().apply {
                    // For example, alias "Meter" with column "METER_ID" gives "Meter (METER_ID)";
                    // a null definition gives "NO TITLE (NO KEY)".
                    text = "$grp ($key)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)

                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE

                    styleClass.add("title")
                })

                add(Label().apply {
                    // For example, value 123 becomes "123 (Readonly - FxTypeViewBarcode)".
                    text = "$value (Readonly - FxTypeViewBarcode)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)

                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE

                    styleClass.add("title")
                })
            }
        }

        return grpHeader
    }

    /**
     * geometryType, featureDetail and create are ignored; this view has the same labels as the
     * read-only one and takes no input.
     */
    override fun createEditableView(customFieldData : CustomFieldData?, geometryType : Geometry.Type?, featureDetail : FeatureDetail?, create : Boolean) : Node {

        val ad = customFieldData?.attributeDefinition
        val grp = ad?.aliasName ?: "NO TITLE"
        val key = ad?.columnName ?: "NO KEY"
        val value = customFieldData?.value ?: "NO VALUE"

        val grpHeader = VBox().also { stack ->

            with(stack.children) {

                add(Label().apply {
                    text = "$grp ($key)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)

                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE

                    styleClass.add("title")
                })

                add(Label().apply {
                    // Only this "Edit" marker tells the editable view apart from the read-only
                    // view.
                    text = "$value (Edit - FxTypeViewBarcode)"
                    setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)

                    alignment = Alignment.centerLeft
                    maxWidth = Double.MAX_VALUE

                    styleClass.add("title")
                })
            }
        }

        return grpHeader
    }

}
