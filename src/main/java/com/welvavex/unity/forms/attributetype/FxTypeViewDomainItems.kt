/*
 * Builds the form cell for a domain-items attribute, and the read-only and editable views both go
 * through one builder. When the form manager's feature detail is a BaseDomainItemDetail with a
 * non-null workOrderTypeId, the cell shows either an embedded related screen (parse value regex
 * equal to "list") or a summary label with a child count. In every other case it shows a
 * zero-height empty box. The embedded view builds the screen's node first, then calls onCreate and
 * onResume.
 */
package com.welvavex.unity.forms.attributetype

import com.welvavex.common.Platform
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.R
import com.welvavex.unity.data.BaseDomainItemDetail
import com.welvavex.unity.db.work.DomainItemRelationship
import com.welvavex.unity.forms.FormManager
import com.welvavex.unity.ui.forms.FormCellItem
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.ios.childdomainitem.FilterChildDomainItemsEvent
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.VBox

class FxTypeViewDomainItems : FxTypeView<TypeDomainItems>(TypeDomainItems()) {

    /**
     * Hosts a Screen's node in an anchor pane and pins it to all four edges, so the node fills the
     * cell.
     */
    class RelatedDomainItemView(val screen: Screen) : AnchorPane() {
        init {
            val node = screen.buildNode(BuildContext())
            screen.onCreate()
            screen.onResume()
            setTopAnchor(node, 0.0)
            setBottomAnchor(node, 0.0)
            setLeftAnchor(node, 0.0)
            setRightAnchor(node, 0.0)
            children.add(node)
        }
    }

    override fun createReadonlyView(cellItem : FormCellItem) : Node {
        return createView(cellItem)
    }

    override fun createEditableView(cellItem : FormCellItem, create: Boolean) : Node {
        return createView(cellItem)
    }

    companion object {
        /**
         * Shared by all instances through the companion object, and starts as a lambda that does
         * nothing.
         */
        var onFilterChildDomainItems :(FilterChildDomainItemsEvent) -> Unit = { }
    }

    private fun createView(cellItem : FormCellItem) : Node {

        // This is null if the manager is not an FxFormManager, it has no featureDetail, the detail
        // is not a BaseDomainItemDetail, or workOrderTypeId is null, and any of these gives the
        // empty view.
        var parentTypeId = (cellItem.manager as? FxFormManager)?.featureDetail?.let {
            ((it as? BaseDomainItemDetail)?.workOrderTypeId)
        }


        return if (parentTypeId != null) {
            // "list" in the parse value regex selects the embedded related-items screen
            val node = if ("list" == cellItem.customFieldData?.attributeDefinition?.parseValueRegex) {
                // The !! throws NullPointerException if the cell has no relatedScreen while the
                // regex is "list".
                RelatedDomainItemView(cellItem.relatedScreen!!)
            } else {
                getPlaceholderView(cellItem)
            }
            node
        } else {
            getEmptyView()
        }
    }

    private fun getPlaceholderView(cellItem_ : FormCellItem) : VBox {

        return VBox().apply {
            alignment = Pos.TOP_LEFT

            children.add(Label().apply {
                // The !! throws if the manager is not a FormManager or has no featureDetail,
                // because the id is read from that detail.
                val childCount = DomainItemRelationship.getChildCount(
                    (cellItem_.manager as?FormManager)?.featureDetail!!.id,
                    null,
                    true)
                // Puts the count into the localized work-order-assets string.
                text = Platform.getInstance().getString(R.string.work_order_assets,
                    childCount)
                styleClass.add("form-summary-title")
            })

            prefHeight = 50.0
            padding = EdgeInsets.only(12.0)
        }
    }

    private fun getEmptyView() : VBox {

        return VBox().apply {
            // Zero height and padding make the cell take no space in the form.
            prefHeight = 0.0
            maxHeight = 0.0
            padding = EdgeInsets.all(0.0)
        }
    }
}
