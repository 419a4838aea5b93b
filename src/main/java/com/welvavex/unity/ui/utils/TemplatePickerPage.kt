/*
 * Builds a JavaFX screen in a TemplatePickerDialog where the user picks one entry from a list of
 * pick-list items. The entry with a null value supplies the heading, and the remaining entries
 * fill a list view that a search field filters by case-insensitive text. A back button, shown only
 * on some pages, emits the current page on the dialog's backButtonFlow. Clicking a list cell or
 * Cancel closes the dialog. The search callback uses listView, which is lateinit and is assigned
 * only inside _buildNode.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.sql.config.CWModule
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.util.PickListItem
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TemplatePickerPage<T>(
    val dialog: TemplatePickerDialog,
    pickListItems: List<PickListItem<T>>,
    internal val currentPage: AssetTemplatePage
) : Screen() {

    /**
     * The heading is the text of the first null-valued item, or empty if there is none. Example:
     * items [("Asset Group", null), ("Pipe", x)] give the heading "Asset Group".
     */
    private val title = pickListItems.find { it.value == null }?.text ?: ""
    /**
     * Null-valued items are dropped, so the heading entry never shows up as a selectable row.
     */
    private var pickListItems: List<PickListItem<T>> = pickListItems.filter { it.value != null }
    /**
     * Holds the full list until a search replaces it with the matching items.
     */
    private var filteredMapLayerItems = this.pickListItems
    private lateinit var listView: JFXListView<PickListItem<T>>
    override fun _buildNode(context: BuildContext): Node {
        val outerVbox = VBox()

        val nestedBorderPane = BorderPane().apply {
            padding = EdgeInsets.only(16.0, 0.0, 16.0, 16.0)
            top = Label().apply {
                text = title
                styleClass.add("domain-item-list-title")
                padding = EdgeInsets.only(0.0, 16.0, 0.0, 16.0)
            }

            // Each search filters the full list, not the previous result, so deleting characters
            // brings items back. Example: "pi" matches both "Pipe" and "Spigot". An empty search
            // matches everything, because contains("") is true.
            center = FXSearchField { searchText ->
                filteredMapLayerItems = pickListItems.filter { pickListItem ->
                    pickListItem.text.contains(searchText, ignoreCase = true)
                }
                // This relies on listView having been assigned further down in this method.
                listView.items.setAll(filteredMapLayerItems)
            }.root.apply {
                styleClass.add("grey-border-all")
            }
        }

        val firstDivider = divider()

        val backButtonVBox = VBox().apply {
            // Binding managed to visible means the hidden box takes no layout space.
            managedProperty().bind(visibleProperty())
            // The button is visible on every page except ASSET_GROUP and FILTERED_TEMPLATE.
            isVisible = currentPage != AssetTemplatePage.ASSET_GROUP && currentPage != AssetTemplatePage.FILTERED_TEMPLATE
            alignment = Pos.CENTER_LEFT
            padding = EdgeInsets.only(0.0, 16.0, 0.0, 16.0)

            // From the ASSET_TYPE page the button leads back to the asset group. From the other
            // visible pages it leads back to the asset type.
            val backButtonText = when (currentPage) {
                AssetTemplatePage.ASSET_GROUP -> getText(R.string.back_to_asset_group)
                AssetTemplatePage.ASSET_TYPE -> getText(R.string.back_to_asset_group)
                else -> getText(R.string.back_to_asset_type)
            }

            children.add(
                RaisedButton().apply {
                    graphic = Icon(Icons.arrow_back, "24", Colors.blue)
                    text = backButtonText
                    setTextColor(this, Colors.blue)
                    BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                    setOnAction {
                        // emit is a suspend function, so it runs in a coroutine on the main
                        // dispatcher.
                        CoroutineScope(Dispatchers.Main).launch {
                            dialog.backButtonFlow.emit(currentPage)
                        }
                    }
                }
            )
        }

        // Shown only when some item is not a module
        val backButtonDivider = divider().apply {
            managedProperty().bind(visibleProperty())
            // This uses the non-null items and is checked only once, at build time, so searching
            // does not change it. If there are no items, any returns false and the divider stays
            // hidden.
            isVisible = pickListItems.any {
                it.value !is CWModule
            }
        }

        listView = JFXListView<PickListItem<T>>().apply {
            prefHeight = 500.0
            prefWidth = 400.0
            setCellFactory {
                // Clicking a cell closes the dialog through this callback.
                PickListCell(true) {
                    dialog.close()
                }
            }
            items.setAll(pickListItems)
            isFocusTraversable = false
            padding = EdgeInsets.all(0.0)
            selectionModel = NoSelectionModel()
            styleClass.add("map-layer-list-view")
        }

        val lastDivider = divider()

        val okCancelBox = HBox().apply {
            alignment = Pos.CENTER_RIGHT
            children.add(
                RaisedButton().apply {
                    text = getText(R.string.cancel)
                    padding = EdgeInsets.all(16.0)
                    setTextColor(this, Colors.welvavexModusBlue)
                    style = "-fx-font-size: 14.0px;"
                    setOnAction {
                        dialog.close()
                    }
                }
            )
        }

        // The order of this list sets the top-to-bottom layout of the screen.
        outerVbox.children.addAll(
            nestedBorderPane,
            firstDivider,
            backButtonVBox,
            backButtonDivider,
            listView,
            lastDivider,
            okCancelBox
        )

        return outerVbox
    }

    /**
     * Each call makes a new Separator, because a JavaFX node can have only one parent. Setting
     * both the min and max height to 0.9 keeps the line thin.
     */
    private fun divider() = Separator(Orientation.HORIZONTAL).apply {
        maxHeight = 0.9
        minHeight = 0.9
        setBackgroundColor(this, Colors.statusBarColor)
    }
}
