/*
 * Builds a dialog screen that lists map layers, lets the user filter them by name, switch the
 * searchable and visible flags of every listed layer at once, and shows running totals. The search
 * field replaces filteredMapLayerItems and reloads listView. The two header toggles write through
 * each listed item and MapLayerJava, then recount over the full mapLayers list. Each list cell
 * gets two callbacks that recount, refresh the counts label and set the matching header toggle.
 * All the lateinit views are assigned inside _buildNode, so the handlers and updateCountsLabel
 * work only once the node has been built.
 */
package com.welvavex.unity.ui.featurelayers

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListView
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.R
import com.welvavex.unity.forms.utils.NoSelectionModel
import com.welvavex.unity.ui.mapmanager.porting.MapLayerItem
import com.welvavex.unity.ui.utils.FXSearchField
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.Separator
import javafx.scene.control.ToggleButton
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint

/**
 * mapLayers is the full, unfiltered set used for the totals; hideAction runs when Dismiss is
 * pressed.
 */
internal class MapLayerPage(
    val mapLayers: List<MapLayerItem>,
    val hideAction: () -> Unit
) : Screen() {

    /**
     * Assigned while building the list view; the search and bulk-toggle handlers read it only when
     * the user acts, by which point it is set.
     */
    private lateinit var listView: JFXListView<MapLayerItem>
    internal lateinit var selectAllSearchableCheckbox: JFXCheckBox
    internal lateinit var selectAllVisibleCheckbox: ToggleButton
    private lateinit var countsLabel: Label

    /**
     * Tallies shown in countsLabel. They start from item flags at build time and are later
     * recomputed from MapLayerJava queries over every layer, not only the filtered ones.
     */
    internal var searchableCount = 0;
    internal var visibleCount = 0;

    /**
     * Current search result, kept sorted by name; it starts as every layer, and both bulk toggles
     * act only on it.
     */
    private var filteredMapLayerItems: List<MapLayerItem> = mapLayers.sortedBy { it.name }

    fun String.imageUrl(xcassetName: String = "General", nameSuffix: String = "@2x"): String {
        return "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"
    }

    override fun onCreate() {
    }

    /**
     * Builds the whole tree in one pass: header, search field and counts on top, the bulk-toggle
     * bar and list in the center, and the Dismiss button at the bottom. The order matters in that
     * countsLabel is set before its first update.
     */
    override fun _buildNode(context: BuildContext): Node {
        val listViewHeight = 500.0
        val dialogWidth = 600.0

        val mainboder = BorderPane().apply {
            prefWidth = dialogWidth
            padding = EdgeInsets.all(15.0)

            top = VBox().apply {
                prefWidth = dialogWidth
                children.addAll(
                    // Header
                    HBox().apply {
                        prefHeight = 48.0
                        backgroundColor = Colors.white
                        alignment = Alignment.centerLeft
                        children.add(Label().apply {
                            text = getText(R.string.configure_map_layers)
                            textColor = Colors.welvavexGray
                            alignment = Alignment.center
                            styleClass.add("title")
                        })
                    },
                    // Search Field
                    BorderPane().apply {
                        BorderPane.setMargin(this, EdgeInsets.symmetric(10.0))
                        style =
                                "-fx-border-color: #f1f1f6; -fx-border-width: 2;-fx-border-radius: 4;-fx-background-radius: 8;"

                        // Filtering is a case-insensitive substring match on name against the full
                        // mapLayers list, so narrowing and widening both start fresh; an empty
                        // query matches every layer.
                        center = FXSearchField { newValue ->
                            filteredMapLayerItems =
                                    mapLayers.filter { it.name.contains(newValue, true) }.sortedBy { it.name }
                            // setAll swaps the list contents so the cells show only the matches;
                            // counts are not recomputed here.
                            listView.items.setAll(filteredMapLayerItems)
                            return@FXSearchField
                        }.root
                    },
                    // Counts
                    HBox().apply {
                        padding = EdgeInsets.symmetric(12.0)
                        children.addAll(Label().apply {
                            // countsLabel must be assigned before updateCountsLabel runs, since
                            // that method writes to it.
                            countsLabel = this
                            searchableCount = filteredMapLayerItems.filter { it.isSelectable }.size
                            visibleCount = filteredMapLayerItems.filter { it.isVisible }.size
                            updateCountsLabel()
                            styleClass.add("form-cell-title")
                        })
                    }
                )
            }

            center = VBox().apply {
                children.addAll(
                    VBox().apply {
                        children.addAll(
                            divider(),
                            BorderPane().apply {
                                backgroundColor = Colors.lightGray
                                prefHeight = 52.0

                                left = VBox().apply {
                                    padding = EdgeInsets.only(13.0)
                                    alignment = Alignment.centerLeft
                                    children.add(JFXCheckBox().apply {
                                        selectAllSearchableCheckbox = this
                                        alignment = Alignment.centerRight
                                        // Kotlin's all returns true on an empty list, so with no
                                        // layers the box starts checked.
                                        isSelected = filteredMapLayerItems.all { it.isSelectable }
                                        setOnAction {
                                            // Only the currently filtered layers are changed; each
                                            // gets the flag both on the item and through
                                            // MapLayerJava.
                                            filteredMapLayerItems.forEach { item ->
                                                item.isSelectable = this.isSelected
                                                MapLayerJava.setSearchableSelection(
                                                        item,
                                                        selectAllSearchableCheckbox.isSelected
                                                )
                                            }
                                            // Re-setting the items makes the cells redraw with the
                                            // new flags.
                                            listView.items.setAll(filteredMapLayerItems)
                                            // The total counts every layer, so with a filter
                                            // active the figure can include layers outside the
                                            // shown list.
                                            searchableCount =
                                                    mapLayers.filter { MapLayerJava.isSearchable(it) }.size

                                            updateCountsLabel()
                                        }
                                        checkedColor = Paint.valueOf("0063A3")
                                        isMnemonicParsing = false
                                    })
                                }

                                center = VBox().apply {
                                    padding = EdgeInsets.only(15.0)
                                    alignment = Alignment.centerLeft
                                    children.addAll(Label().apply {
                                        text = getText(R.string.map_layer_dialog_title)
                                        styleClass.add("form-cell-title")
                                    })
                                }

                                right = VBox().apply {
                                    alignment = Alignment.centerLeft
                                    padding = EdgeInsets.only(right = 6.0)
                                    val filteredAllVisibility = filteredMapLayerItems.all { it.isVisible }
                                    children.add(ToggleButton().apply {
                                        selectAllVisibleCheckbox = this
                                        style = "-fx-background-color: transparent;"
                                        // The graphic and the selection start from the same value,
                                        // so the eye icon matches the toggle state.
                                        graphic = getVisibilityImage(filteredAllVisibility)
                                        isSelected = filteredAllVisibility
                                        setOnAction {
                                            filteredMapLayerItems.forEach { item ->
                                                item.isVisible = this.isSelected
                                                MapLayerJava.setVisibleSelection(
                                                        item,
                                                        selectAllVisibleCheckbox.isSelected
                                                )
                                            }
                                            listView.items.setAll(filteredMapLayerItems)
                                            visibleCount =
                                                    mapLayers.filter { MapLayerJava.isVisible(it) }.size
                                            updateCountsLabel()
                                        }
                                        // Keeps the icon in step whenever selection changes,
                                        // including when a cell callback sets isSelected in code.
                                        selectedProperty().addListener { _, _, isSelected ->
                                            graphic = getVisibilityImage(isSelected)
                                        }
                                    })
                                }
                            },
                            divider()
                        )
                    },
                    JFXListView<MapLayerItem>().apply {
                        listView = this
                        this.prefHeight = listViewHeight
                        this.setCellFactory {
                            // The first callback handles a cell's searchable change and the second
                            // its visible change. Each recounts all layers and checks the header
                            // toggle only when every layer, filtered or not, has the flag, e.g. 12
                            // of 12.
                            MapLayerItemCell({
                                searchableCount = mapLayers.filter { MapLayerJava.isSearchable(it) }.size
                                updateCountsLabel()
                                // Setting isSelected in code does not fire the checkbox's action
                                // handler, so this does not re-run the bulk update.
                                selectAllSearchableCheckbox.isSelected =
                                        searchableCount == mapLayers.size
                            }, {
                                visibleCount = mapLayers.filter { MapLayerJava.isVisible(it) }.size
                                updateCountsLabel()
                                selectAllVisibleCheckbox.isSelected =
                                        visibleCount == mapLayers.size
                            })
                        }
                        this.selectionModel = NoSelectionModel()
                        this.items.setAll(filteredMapLayerItems)
                        style = "-fx-background-insets: 0 ;"
                        styleClass.addAll("map-layer-list-view")
                    }
                )
            }

            bottom = VBox().apply {
                alignment = Alignment.center
                children.addAll(
                    divider(),
                    RaisedButton().apply {
                        VBox.setMargin(this, EdgeInsets.symmetric(8.0))
                        setTextId(R.string.dismiss)
                        textColor = Colors.welvavexModusBlue
                        style = "-fx-font-size: 18.0px;"
                        // Closing is left entirely to the caller's hideAction.
                        setOnAction { hideAction() }
                    }
                )
            }
        }

        return mainboder
    }

    internal fun updateCountsLabel() {
        // For example 12 layers with 5 searchable and 8 visible gives "12 Map Layers • 5
        // Searchable • 8 Visible".
        var totalLayers = mapLayers.size
        countsLabel.text =
            "$totalLayers Map Layers • $searchableCount Searchable • $visibleCount Visible"
    }

    private fun divider() = Separator(Orientation.HORIZONTAL).apply {
        // Min and max height are both pinned so the separator renders as a thin fixed line.
        this.maxHeight = 0.9
        this.minHeight = 0.9
        this.backgroundColor = Colors.statusBarColor
    }

    internal fun getVisibilityImage(isVisible: Boolean): ImageView {
        // A new ImageView is built on each call, sized to 22 by 22 with its aspect ratio kept.
        return ImageView(Image((if (isVisible) "visibility_on" else "visibility_off").imageUrl())).apply {
            this.fitWidth = 22.0
            this.fitHeight = 22.0
            this.isPreserveRatio = true
        }
    }
}
