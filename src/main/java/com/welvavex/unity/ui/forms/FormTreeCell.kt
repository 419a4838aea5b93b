package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXRippler
import com.jfoenix.controls.JFXTreeCell
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.FxTypeViewDomainItems
import com.welvavex.unity.forms.attributetype.FxTypeViewFormList
import com.welvavex.unity.forms.utils.FormCellUtils

import javafx.scene.Node
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

/**
 * lastCellItem records which item the current graphic was built for, so later updates for the same
 * item can patch the view instead of rebuilding it.
 */
class FormTreeCell :JFXTreeCell<FormCellItem?>() {
    var lastCellItem: FormCellItem? = null
    var create = false

    init {
        //Bind the form field card width to the scroll contentWidth
        treeViewProperty().addListener { _, _, newList ->
            newList?.let {
                // The card width follows the tree's width minus 22 and is rebound whenever the
                // cell moves to another tree.
                this.bindWidths(newList.widthProperty().subtract(22))
            }
        }
    }

    override fun updateItem(cellItem: FormCellItem?, empty: Boolean) {
        // The current graphic is captured before super.updateItem so a non-empty update can put it
        // back and reuse the existing view.
        val lastGraphic = graphic
        super.updateItem(cellItem, empty)
        if (!empty) {
            graphic = lastGraphic
            text = null
        } else {
            if (empty || cellItem == null) {
                // An empty cell forgets its item, so the next fill rebuilds the graphic. A
                // related-domain screen left in the graphic is paused.
                lastCellItem = null
                if (lastGraphic is FxTypeViewDomainItems.RelatedDomainItemView) {
                    lastGraphic.screen.onPause()
                }
                return
            }
        }

        isDisabled = false
        // Domain-item and form-list views get no cell padding.
        if (cellItem!!.type is FxTypeViewDomainItems || cellItem.type is FxTypeViewFormList) {
            style = "-fx-padding: 0px;"
        } else {
            style = ""
        }

        val fieldData = cellItem.customFieldData
         //Invoke observable to get updated values.
        // We don't need the values actually as fieldData could have changed so we should update the graphic
        val value = cellItem.valueProperty.get()
        val lastModifiedNanos = cellItem.lastModifiedNanosProperty.get()

        //We check for fieldData.lastModifiedNanos to avoid rebuilding the graphic for the same view, so we still keyboard
        // focus and scroll reset. We rebuild the graphic for a view if field data is newer than cell item, aka. user
        // typed new value below the actual field data requires this view to sync and hold updated data.
        if (fieldData != null) {
            // Rebuild when the cell now shows another item, has no graphic, or attachments were
            // flagged for this attribute. The flag is cleared once the view is rebuilt.
            if (lastCellItem !== cellItem
                || graphic == null
                || FormCellUtils.viewAttachmentsAddedMap[fieldData.attributeDefinition.id] == true
            ) {
                //Redraw the full graphic
                createViewForCellItem(cellItem, fieldData)
                FormCellUtils.viewAttachmentsAddedMap[fieldData.attributeDefinition.id] = false
            } else if (fieldData.isModifiedSince(cellItem.lastModifiedNanos)) {
                val borderPane: BorderPane? =
                    cellItem.type.getCellParentBorderPane(graphic)

                //Tries to set value on the existing graphic (view and value holder). If not possible, redraw graphic.
                if (!(cellItem.type.setViewValue(
                        graphic,
                        fieldData
                    ) && !fieldData.isShouldShowError)
                ) {
                    createViewForCellItem(cellItem, fieldData)
                } else {
                    // The error has cleared: remove the bottom error node and restore the normal
                    // title style and padding.
                    if (!fieldData.isShouldShowError && borderPane != null && borderPane.bottom  != null ) {
                        borderPane.children.remove(borderPane.bottom)
                        if (borderPane.top is VBox) {
                            val title: Node? = (borderPane.top as VBox).children[0]
                            if(title != null && !title.styleClass.isNullOrEmpty()) {
                                if (title.styleClass.contains("form-cell-error-title")) {
                                    title.styleClass.remove("form-cell-error-title")
                                    title.styleClass.add("form-cell-title")
                                    borderPane.styleClass.add("form-cell-editable")
                                    borderPane.setPadding(EdgeInsets.only(0.0, 0.0, 0.0, 10.0))
                                }
                            }
                        }
                    }
                }

                // Marks this data as applied so an unchanged field is not patched again.
                cellItem.lastModifiedNanos = fieldData.getLastModifiedNanos()
            }
        }else if(cellItem.columnName == "_WINDOWS_BLANK_PADDING_COLUMN_NAME"){
            // The padding column becomes a 300 px white spacer.
            val root = VBox()
            root.prefHeight = 300.0
            setBackgroundColor(root, Colors.white)
            graphic =  root
        }
        cellRippler = JFXRippler()
        lastCellItem = cellItem
    }

    private fun createViewForCellItem(
        cellItem: FormCellItem,
        customFieldData: CustomFieldData
    ) {
        LogUtils.i("createViewForCellItem for field: ${customFieldData.attributeDefinition}")
        // Read-only items get a read-only view. Otherwise the editable view receives the create
        // flag.
        graphic = if (!cellItem.readonly)  cellItem.type.createEditableView(cellItem,create) else cellItem.type.createReadonlyView(cellItem)
         cellItem.lastModifiedNanos = customFieldData.getLastModifiedNanos()
    }
}
