/*
 * Renders each filter option as a list row showing its display name, a sub-label that summarises
 * the current filter state, and a Clear button when the filter narrows results. The rendering
 * reads filter context from the companion object, so callers must set those fields before the list
 * updates its cells. Clicking a row opens a dialog chosen by field type. Both the dialogs and the
 * Clear button report changes through the shared onFilterUpdated callback.
 */
package com.welvavex.unity.ui.filter.filtermenu

import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXRippler
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseDateUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.json.config.formdefinition.FilterOption
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.ui.DomainItemListType
import com.welvavex.unity.ui.filter.date.DateFilterDialog
import com.welvavex.unity.ui.filter.multiselect.MultiSelectFilterDialog
import com.welvavex.unity.ui.filter.text.TextFilterDialog

import java.util.Date
import java.util.Locale

import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.VBox

class FilterMenuCell : JFXListCell<FilterOption>() {
    override fun updateItem(option: FilterOption?, empty: Boolean) {
        super.updateItem(option, empty)

        // Cells are reused, so an empty cell must drop its graphic or it would keep showing a
        // previous option's row.
        if (empty) {
            graphic = null
            return
        }

        text = ""
        style = "-fx-padding: 10px 12px 0px 12px;"

        // This is the number of checked sub-items. The multi-select branch below compares it with
        // the total number of sub-items.
        val checkedItemCount = option?.makeCheckedItemCount(
            domainItemListType,
            filterConfig?.classificationId,
            parentId,
            attributeId
        )
        val headerText = option!!.makeDefaultHeaderString()
        // When set, this marks the option as actively narrowing results: the sub-label turns blue
        // and a Clear button is added.
        var dimSub = false
        val subText = when (option!!.fieldType) {
            FieldType.FieldTypeDate -> {
                val fromDate = option.fromDate
                val toDate = option.toDate
                // If either bound is set, the row shows a range summary; with no dates it shows
                // the all-dates text.
                if (fromDate != null || toDate != null) {
                    dimSub = true
                    makeDateFilterDisplayString(fromDate, toDate)
                } else {
                    getText(R.string.default_filter_all_dates)
                }
            }
            FieldType.FieldTypeString, FieldType.FieldTypeInteger, FieldType.FieldTypeDouble -> {
                // A non-null value is shown as it is and flags narrowing. Without a value, the
                // default header text (the "all" string) is shown.
                option.value?.also { dimSub = true } ?: headerText
            }
            else -> {
                // For the assigned-to column, the row counts as narrowed whenever the user filter
                // text differs from the assigned-to-me default.
                if (option.columnName == DomainItem.Property.assignedTo.toString()) {
                    with(option) {
                        makeUserFilterString(
                            domainItemListType,
                            filterConfig?.classificationId,
                            parentId,
                            attributeId
                        ).also { dimSub = it != getText(R.string.default_filter_assigned_to_me) }
                    }
                } else if (checkedItemCount!! < option.getSubFilterItems(
                        domainItemListType,
                        filterConfig?.classificationId,
                        parentId,
                        attributeId
                    ).size) {
                    dimSub = true
                    java.lang.String.format(
                        Locale.getDefault(),
                        "%d %s",
                        checkedItemCount,
                        getText(R.string.filter_selected)
                    )
                } else {
                    headerText
                }
            }
        }

        val rootNode = BorderPane()
        rootNode.styleClass.add("form-cell")
        val left = VBox()
        with(left) {
            val header = Label()
            header.prefHeight = 30.0
            header.text = option.displayName
            header.styleClass.add("filter-label")

            val sub = Label()
            sub.prefHeight = 22.0
            sub.text = subText
            sub.styleClass.add("filter-sub-label")
            setTextColor(sub, if (dimSub) Colors.blue[500] else Colors.grey[500])

            children.addAll(header, sub)
        }
        rootNode.left = left

        // The Clear button resets the option for the current classification and then calls
        // onFilterUpdated, so the owner can refresh the list.
        if (dimSub) {
            val right = VBox()
            with(right) {
                alignment = Pos.CENTER
                val clearButton = RaisedButton()
                setTextId(clearButton, R.string.clear)
                setTextColor(clearButton, Colors.blue[500])
                clearButton.setOnAction {
                    option.reset(filterConfig?.classificationId)
                    onFilterUpdated()
                }
                children += clearButton
            }
            rootNode.right = right
        }
        rootNode.padding = EdgeInsets.only(bottom = 10.0)

        rootNode.setOnMouseClicked { me ->
            if (me.isStillSincePress) {
                val mouseButton = me.button
                if (mouseButton == MouseButton.PRIMARY) {
                    onFilterOptionSelected(option)
                }
            }
        }

        rootNode.setOnMouseReleased {
            listView.selectionModel.select(-1)
        }

        // Each update assigns the cell a fresh rippler.
        cellRippler = JFXRippler()

        graphic = rootNode
    }

    /**
     * The dialog is chosen by field type: dates get DateFilterDialog, string and numeric fields
     * get TextFilterDialog, and everything else gets MultiSelectFilterDialog. The multi-select
     * dialog requires filterConfig to be set, otherwise the non-null assertion throws. Every
     * dialog receives onFilterUpdated.
     */
    private fun onFilterOptionSelected(option: FilterOption) {
        when (option.fieldType) {
            FieldType.FieldTypeDate -> DateFilterDialog(option, onFilterUpdated).show()
            FieldType.FieldTypeString, FieldType.FieldTypeInteger, FieldType.FieldTypeDouble -> TextFilterDialog(
                option,
                onFilterUpdated
            ).show()
            else -> MultiSelectFilterDialog(
                filterConfig!!,
                option,
                onFilterUpdated
            ).show()
        }
    }

    /**
     * This supplies the unfiltered default wording. Coded-value options get column-specific text
     * for status, priority, assigned-to, and type or assetType, and everything else gets the
     * generic sub-header.
     */
    private fun FilterOption.makeDefaultHeaderString(): String {
        val res = when (fieldType) {
            FieldType.FieldTypeDate -> R.string.default_filter_all_dates
            FieldType.FieldTypeString, FieldType.FieldTypeInteger, FieldType.FieldTypeDouble -> R.string.default_filter_all
            FieldType.CODED_VALUE -> {
                when {
                    columnName == DomainItem.Property.workOrderStatus.toString() -> R.string.default_filter_all_statuses
                    columnName == DomainItem.Property.workOrderPriority.toString() -> R.string.default_filter_all_priorities
                    columnName == DomainItem.Property.assignedTo.toString() -> R.string.default_filter_assigned_to_me
                    columnName == DomainItem.Property.workOrderType.toString() || columnName == "assetType" -> R.string.default_filter_all_types
                    else -> R.string.default_filter_sub_header
                }
            }
            else -> R.string.default_filter_sub_header
        }
        return getText(res)
    }

    private fun makeDateFilterDisplayString(
        fromDate: Date?,
        toDate: Date?
    ): String {
        // With both bounds the text reads from-to. With only a start it reads from that date, and
        // with only an end it reads before that date. Each date is formatted by BaseDateUtils.
        return if (fromDate != null && toDate != null) {
            Platform.getInstance().getString(
                R.string.filter_from_to_date,
                BaseDateUtils.getInstance().formatDate(fromDate),
                BaseDateUtils.getInstance().formatDate(toDate)
            )
        } else if (fromDate != null) {
            Platform.getInstance().getString(
                R.string.filter_from_date,
                BaseDateUtils.getInstance().formatDate(fromDate)
            )
        } else if (toDate != null) {
            Platform.getInstance().getString(
                R.string.filter_before_date,
                BaseDateUtils.getInstance().formatDate(toDate)
            )
        } else getText(R.string.default_filter_all_dates)
    }

    /**
     * These fields are shared by every FilterMenuCell instance rather than held per cell. They
     * describe the filter context for the whole list and must be assigned before cells render.
     * parentId and attributeId default to 0.
     */
    companion object {
        var domainItemListType: DomainItemListType? = null
        var filterConfig: FilterConfig? = null

        var onFilterUpdated: () -> Unit = {}
        var parentId: Long = 0L
        var attributeId: Long = 0L
    }
}
