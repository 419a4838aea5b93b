/*
 * Renders one form field per list row and reuses the row's view where it can. updateItem chooses
 * between building a new view through createViewForCellItem, updating the current view in place,
 * or keeping it as it is. It uses lastCellItem and the item's lastModifiedNanos to know what is
 * already shown.
 */
package com.welvavex.unity.ui.forms

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXRippler
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.attributetype.BaseAbstractType
import com.welvavex.unity.forms.attributetype.FxTypeView
import com.welvavex.unity.forms.attributetype.FxTypeViewDomainItems
import com.welvavex.unity.forms.attributetype.FxTypeViewFormList
import com.welvavex.unity.forms.utils.FormCellUtils
import javafx.scene.layout.VBox

class FormCell : JFXListCell<FormCellItem>() {
    /**
     * Passed to createEditableView for every editable view built.
     */
    var create = false
    /**
     * Item shown by the last update; another item, or null after an empty update, forces a
     * rebuild.
     */
    var lastCellItem: FormCellItem? = null

    init {
        // Bound whenever the cell joins a list, so a 400px list gives a 378px cell.
        listViewProperty().addListener { _, _, listView ->
            if (listView != null) {
                // keep the cell slightly narrower than the list
                this.bindWidths(listView.widthProperty().subtract(22))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun updateItem(cellItem: FormCellItem?, empty: Boolean) {
        // Taken before super.updateItem so the view can be restored on a non-empty update or
        // paused on an empty one.
        val lastGraphic = graphic
        super.updateItem(cellItem, empty)
        when {
            !empty -> {
                graphic = lastGraphic
                text = null
            }
            empty || cellItem == null -> {
                lastCellItem = null
                if (lastGraphic is FxTypeViewDomainItems.RelatedDomainItemView) {
                    lastGraphic.screen.onPause()
                }
                return
            }
        }

        setDisabled(false)

        // 0px padding for domain item and form list types
        if (cellItem!!.type is FxTypeViewDomainItems || cellItem.type is FxTypeViewFormList) {
            style = "-fx-padding: 0px;"
        }

        val customFieldData = cellItem.customFieldData
        val value = cellItem.valueProperty.get()
        val lastModifiedNanos = cellItem.lastModifiedNanosProperty.get()

        if (customFieldData != null) {
            // Rebuild when the row shows another item, has no view, or attachments were added for
            // this attribute; clearing the flag lets later updates reuse the view.
            if (lastCellItem != cellItem || graphic == null || FormCellUtils.viewAttachmentsAddedMap[customFieldData.attributeDefinition.id] == true) {
                createViewForCellItem(cellItem, customFieldData)
                FormCellUtils.viewAttachmentsAddedMap[customFieldData.attributeDefinition.id] = false
            } else if (customFieldData.isModifiedSince(cellItem.lastModifiedNanos)) {
                // Undo padding for errors
                val parentBorderPane = cellItem.type.getCellParentBorderPane(graphic)

                // A false result means the view could not take the new value in place; fields that
                // must show an error are rebuilt too.
                if (!cellItem.type.setViewValue(graphic, customFieldData) || customFieldData.isShouldShowError) {
                    createViewForCellItem(cellItem, customFieldData)
                } else if (!customFieldData.isShouldShowError && parentBorderPane?.bottom != null) {
                    parentBorderPane.children.remove(parentBorderPane.bottom)
                    (parentBorderPane.top as? VBox)?.children?.get(0)?.let {
                        if (it.styleClass.isNotEmpty() && it.styleClass.contains("form-cell-error-title")) {
                            it.styleClass.remove("form-cell-error-title")
                            it.styleClass.add("form-cell-title")

                            parentBorderPane.styleClass.add("form-cell-editable")
                            parentBorderPane.padding = EdgeInsets.only(bottom = 10.0)
                        }
                    }
                }
                // Marks this change as seen so it is not applied again.
                cellItem.lastModifiedNanos = customFieldData.lastModifiedNanos
            }
        } else if (cellItem.columnName == "_WINDOWS_BLANK_PADDING_COLUMN_NAME") {
            // The blank padding column gets a white 300px spacer instead of a field view.
            graphic = VBox().apply {
                prefHeight = 300.0
                setBackgroundColor(Colors.white)
            }
        }


        cellRippler = JFXRippler()
        lastCellItem = cellItem
    }

    @Suppress("UNCHECKED_CAST")
    private fun createViewForCellItem(cellItem: FormCellItem, customFieldData: CustomFieldData) {
        LogUtils.i("createViewForCellItem for field: ${customFieldData.attributeDefinition}")

        // Read-only items get a read-only view, others an editable one built with the create flag.
        graphic = if (!cellItem.readonly) {
            (cellItem.type as FxTypeView<BaseAbstractType>).createEditableView(cellItem, create)
        } else {
            (cellItem.type as FxTypeView<BaseAbstractType>).createReadonlyView(cellItem)
        }
        cellItem.lastModifiedNanos = customFieldData.lastModifiedNanos
    }


}
