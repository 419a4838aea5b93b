/*
 * Builds the control for a forms-list attribute, and read-only and editable modes share one
 * builder. When the attribute's parseValueRegex is exactly "list", it returns the related-items
 * view for the cell's related screen. Otherwise it shows one label with a pluralized count of
 * completed forms for the current feature, reached through the cell's FormManager.
 */
package com.welvavex.unity.forms.attributetype

import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.FormData
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.ui.forms.FormCellItem
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.VBox

/** Forms list attribute control. */
class FxTypeViewForms() : FxTypeView<TypeForms>(TypeForms()) {

    override fun createReadonlyView(cellItem: FormCellItem): Node {
        return createView(cellItem)
    }

    override fun createEditableView(cellItem: FormCellItem, create: Boolean): Node {
        return createView(cellItem)
    }

    private fun createView(cellItem: FormCellItem): Node {
        val parseValueRegex = cellItem.customFieldData?.attributeDefinition?.parseValueRegex
        // Only the literal "list" matches; a null regex or any other value takes the summary
        // branch.
        return if ("list" == parseValueRegex) {
            FxTypeViewDomainItems.RelatedDomainItemView(cellItem.relatedScreen!!)
        } else {
            val summaryBox = VBox()
            summaryBox.alignment = Pos.TOP_LEFT

            val formManager = cellItem.manager as? FormManager
            val featureDetail = formManager?.featureDetail
            // Throws when the manager is not a FormManager or has no feature detail.
            val workOrderId = featureDetail!!.id
            // Only forms in COMPLETE status are counted, and formCount is passed twice: once to
            // choose the plural form and once as its format argument.
            val formCount =
                FormData.countByWorkOrderId(workOrderId, BaseDomainItem.Status.COMPLETE)

            val detailView = Label().apply {
                text = Platform.getInstance().getQuantityString(
                    R.plurals.custom_field_forms,
                    formCount,
                    formCount
                )
                styleClass.add("form-summary-title")
            }
            summaryBox.children.add(detailView)

            summaryBox.prefHeight = 50.0

            return summaryBox
        }
    }
}
