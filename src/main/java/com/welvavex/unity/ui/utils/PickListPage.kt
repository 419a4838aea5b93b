/*
 * Screen content for PickListDialog, with a search field above a fixed-size list of pick items.
 * Each query filters the full item list by a case-insensitive substring match on text and replaces
 * the list's items. Every cell closes the dialog when it dismisses.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.util.PickListItem
import javafx.scene.Node
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.layout.BorderPane
import javafx.util.Callback

class PickListPage<T>(val dialog: PickListDialog<T>, val pickListItems: List<PickListItem<T>>) : Screen() {
    /**
     * Assigned in _buildNode, and the search callback relies on that having happened first.
     */
    private lateinit var listView: JFXListView<PickListItem<T>>
    private var filteredMapLayerItems: List<PickListItem<T>> = pickListItems

    override fun _buildNode(context: BuildContext): Node {
        return BorderPane().apply {
            top = FXSearchField { searchQuery->
                filteredMapLayerItems = pickListItems.filter { it.text.contains(searchQuery, true) }
                listView.items.setAll(filteredMapLayerItems)
            }.root
            listView = JFXListView<PickListItem<T>>().apply {
                prefHeight = 500.0
                prefWidth = 400.0
                // Every cell is built without borders and dismisses by closing this page's dialog.
                cellFactory = Callback<ListView<PickListItem<T>>, ListCell<PickListItem<T>>>{
                    PickListCell(isItemBorderRequired = false, dismissDialog = { dialog.close() })
                }
                items.setAll(pickListItems)
                // Selection is handed to NoSelectionModel, and item actions come from the cells'
                // click handlers.
                selectionModel = NoSelectionModel<PickListItem<T>>()
            }
            center = listView
        }
    }
}
