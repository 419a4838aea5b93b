/*
 * Builds a JavaFX page where the user ticks or unticks the sub-filter items of one filter option.
 * The constructor lays out three parts: a fixed-height header with a back button that calls
 * hideAction and a title showing the option's display name, a bar with select-all and select-none
 * buttons, and a list rendered by MultiSelectFilterCell. Both buttons, and the callback handed to
 * the cells, route through onTriggerFilterUpdate. That method refreshes the list and then notifies
 * the owner through onFilterUpdated.
 */
package com.welvavex.unity.ui.filter.multiselect

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXListView
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setHidden
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.data.SubFilterItem
import com.welvavex.unity.json.config.formdefinition.FilterConfig
import com.welvavex.unity.json.config.formdefinition.FilterOption
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

/**
 * Multiselect filter screen
 */
class MultiSelectFilterPage(
    filterConfig: FilterConfig,
    private val filterOption: FilterOption,
    private val onFilterUpdated: () -> Unit,
    hideAction: () -> Unit
) {

    /**
     * The sub filter items to filter the list with
     */
    private val filterItems = filterOption.getSubFilterItems(filterConfig)

    /**
     * Left, centre and right sections of the header; only the left holds a control and the centre
     * the title, while the right row is left empty here.
     */
    private val leftRow = HBox()
    private val centerRow = HBox()
    private val rightRow = HBox()

    /**
     * Node the caller places on screen; it is assigned once in init.
     */
    var root: Node
    /**
     * These lateinit fields are set inside the apply blocks below, and updateList reads them, so
     * updateList may run only after the layout is built.
     */
    private lateinit var listView: JFXListView<SubFilterItem<*>>
    private lateinit var selectAllButton: JFXButton
    private lateinit var selectNoneButton: JFXButton

    init {
        root = BorderPane().apply {
            setPrefWidth(550.0)
            setPrefHeight(500.0)

            top = BorderPane().apply {

                setMinHeight(48.0)
                setPrefHeight(48.0)
                // Min, preferred and max height all set to 48 pin the header to that height.
                maxHeight = 48.0

                JFXDepthManager.setDepth(this, 1)

                left = leftRow.apply {

                    setBackgroundColor(this, Colors.grey.get(200))

                    alignment = Alignment.centerLeft
                    spacing = 8.0

                    setPrefWidth(100.0)
                    BorderPane.setMargin(this, EdgeInsets.only(left = 0.0))

                    children.add(RaisedButton().apply {
                        text = getText(R.string.back)
                        setTextColor(this, Colors.blue.get(500))
                        padding = EdgeInsets.all(8.0)
                        HBox.setMargin(this, EdgeInsets.only(left = 8.0))
                        setOnAction {
                            hideAction()
                        }
                    })
                }

                center = centerRow.apply {

                    setBackgroundColor(this, Colors.grey.get(200))

                    alignment = Alignment.center

                    children.add(Label().apply {
                        text = filterOption.displayName
                        setTextColor(this, Colors.black)
                        alignment = Alignment.center
                        styleClass += "title"
                    })
                }

                right = rightRow.apply {

                    setBackgroundColor(this, Colors.grey.get(200))

                    alignment = Alignment.centerRight
                    spacing = 8.0

                    setPrefWidth(100.0)
                    BorderPane.setMargin(this, EdgeInsets.only(right = 0.0))
                }
            }

            center = BorderPane().apply {

                top = HBox().apply {

                    setPrefHeight(48.0)

                    alignment = Pos.CENTER

                    children.addAll(RaisedButton().apply {
                        selectAllButton = this
                        prefWidth = 200.0
                        prefHeight = 40.0

                        setTextColor(this, Colors.blue.get(500))
                        text = getText(R.string.select_all)

                        setOnAction {
                            onSelectAll()
                        }
                    }, RaisedButton().apply {
                        selectNoneButton = this
                        prefWidth = 200.0
                        prefHeight = 40.0

                        setTextColor(this, Colors.blue.get(500))
                        text = getText(R.string.select_none)

                        setOnAction {
                            onSelectNone()
                        }
                    })
                }

                center = JFXListView<SubFilterItem<*>>().apply {

                    listView = this

                    // 452 plus the 48-pixel header equals the root's preferred height of 500.
                    prefHeight = 452.0

                    setCellFactory {
                        MultiSelectFilterCell()
                    }
                }
            }
        }

        // The callback lives on MultiSelectFilterCell rather than on this page, so constructing
        // another page replaces it and cells then report to the newest page.
        MultiSelectFilterCell.onTriggerFilterUpdate = ::onTriggerFilterUpdate
        // Fills the list and sets button visibility for the initial state.
        updateList()
    }

    private fun onSelectAll() {
        // The loop makes let return Unit, so the elvis return fires only when filterItems is null,
        // and then no update is triggered.
        filterItems?.let {
            for (filterSubject in filterItems) {
                filterSubject.isChecked = true
            }
        } ?: return

        onTriggerFilterUpdate()
    }

    /**
     * Mirrors onSelectAll but clears every item's check mark.
     */
    private fun onSelectNone() {
        filterItems?.let {
            for (filterSubject in filterItems) {
                filterSubject.isChecked = false
            }
        } ?: return

        onTriggerFilterUpdate()
    }

    /**
     * Trigger events associated with filter update
     */
    internal fun onTriggerFilterUpdate() {
        // The list is refreshed before the owner is told, so the owner's handler sees the page
        // already updated.
        updateList()
        onFilterUpdated()
    }

    /**
     * Update the list of items shown based on the current filtered list items
     */
    private fun updateList() {
        // Both buttons hide when there is nothing to select, for example zero sub-filter items or
        // a null result from getSubFilterItems.
        setHidden(selectAllButton, filterItems.isNullOrEmpty())
        setHidden(selectNoneButton, filterItems.isNullOrEmpty())

        // setAll replaces the whole list content with the same item objects, so changed isChecked
        // values get redrawn; a null item set clears the list.
        listView.items.setAll(filterItems ?: emptySet())
    }
}
