/*
 * Builds one JavaFX row for a map results list from a CellItem: a selection checkbox on the left,
 * a stack of text labels in the center, and a drill-down button and a view-on-map button on the
 * right. The constructor first builds the whole layout, then fills the labels according to the
 * concrete FeatureListItem subtype and wires a row click that posts a sticky
 * ShowDetailFeatureEvent on EventBus. After the title, only labels whose text is non-empty are
 * appended, so label order and the final emptiness checks decide the row's height. Selection,
 * drill-down and map actions leave the row through the shared companion callbacks, the
 * onCellSelected lambda and sticky ShowMapFeatureEvent posts.
 */
package com.welvavex.unity.ui.mapresults

import com.jfoenix.controls.JFXCheckBox
import com.welvavex.common.Ellipsize
import com.welvavex.common.FxStringUtils
import com.welvavex.common.Platform
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.AssetListItem
import com.welvavex.unity.data.DomainItemListItem
import com.welvavex.unity.data.DomainItemValueObject
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.data.MapState
import com.welvavex.unity.data.ReplicaListItem
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.MapManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.ShowDetailFeatureEvent
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import com.welvavex.unity.util.Replica
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint
import org.greenrobot.eventbus.EventBus

/**
 * mapState is read for the view-details permission check and copied into every map event posted
 * from this row. onCellSelected runs after a view-on-map click, except in the branch that looks up
 * a missing replica geometry.
 */
class FeatureListItemNode(cellItem: CellItem, mapState: MapState, onCellSelected: () -> Unit) {

    /**
     * These callbacks live on the companion, so every row shares them; a screen assigns them once
     * and each row calls whatever is assigned when its button or checkbox fires. Until then they
     * are no-op lambdas.
     */
    companion object {
        @Suppress("MemberVisibilityCanPrivate")
        var onUpdateSelected = { sectionHeaderItem: SectionHeaderItem -> }
        @Suppress("MemberVisibilityCanPrivate")
        var onOpenReplicaItem = { cellItem: CellItem -> }
        @Suppress("MemberVisibilityCanPrivate")
        var onOpenRelatedItem = { cellItem: CellItem -> }
    }

    /**
     * All of these are assigned inside the init block's apply calls before anything reads them.
     * The labels are kept as fields so the second half of init can set their text and then decide
     * which ones to append.
     */
    lateinit var root: Node
    lateinit var titleLabel: Label
    lateinit var line2Label: Label
    lateinit var line3Label: Label
    lateinit var line4Label: Label
    lateinit var line5Label: Label
    lateinit var centerBox: VBox

    init {
        root = BorderPane().apply {
            padding = EdgeInsets.symmetric(horizontal = 5.0)

            left = VBox().apply {
                prefWidth = 35.0
                alignment = Pos.CENTER_LEFT
                children += JFXCheckBox().apply {
                    // The box appears checked only when the section allows selection and the item
                    // is selected, so an item with isItemSelected true in a non-selectable section
                    // appears unchecked.
                    isSelected = cellItem.sectionHeaderItem.isItemSelectable && cellItem.isItemSelected
                    checkedColor = Paint.valueOf("2196F3")

                    // The handler is attached only for selectable sections. It copies the checkbox
                    // state back into the cell item before notifying, so the callback sees the
                    // updated selection when it inspects the section header.
                    if (cellItem.sectionHeaderItem.isItemSelectable) {
                        setOnAction {
                            cellItem.isItemSelected = isSelected
                            onUpdateSelected(cellItem.sectionHeaderItem)
                        }
                    }

                    isMnemonicParsing = false

                    // The checkbox is disabled when the section does not allow selection or when
                    // MapManager.canViewDetails returns false for this item and map state.
                    isDisable = !cellItem.sectionHeaderItem.isItemSelectable ||
                            !MapManager.canViewDetails(cellItem.featureListItem, mapState, false)
                }
            }

            center = VBox().apply {
                this@FeatureListItemNode.centerBox = this
                alignment = Pos.CENTER_LEFT
                prefWidth = 100.0
                // Each label is created and stored but not added to the VBox here; only the title
                // is added below.
                Label().also {
                    this@FeatureListItemNode.titleLabel = it
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                    it.styleClass += "map-result-title-label"
                }
                Label().also {
                    this@FeatureListItemNode.line2Label = it
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                    it.styleClass += "map-result-subtitle-label"
                }
                Label().also {
                    this@FeatureListItemNode.line3Label = it
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                    it.styleClass += "map-result-subtitle-label"
                }
                Label().also {
                    this@FeatureListItemNode.line4Label = it
                    it.setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                }
                Label().also {
                    this@FeatureListItemNode.line5Label = it
                    it.setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                    it.alignment = Alignment.centerLeft
                    it.maxWidth = Double.MAX_VALUE
                }
                // Only the title is shown up front; the other lines are added once their text is known.
                children.addAll(this@FeatureListItemNode.titleLabel)
            }

            // Computed once at construction from the replica's children; any other item type
            // counts as 0. Both the drill-down button's visibility and its click handler use this
            // captured value.
            val childrenCount: Int = if (cellItem.featureListItem is ReplicaListItem) {
                (cellItem.featureListItem as ReplicaListItem).replicaItem.findChildren().size
            } else {
                0
            }
            right = HBox().apply {
                children += RaisedButton().apply {
                    graphic = ImageView(Image("drill_down".imageUrl("General"))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                    }
                    BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
                    // Binding managed to visible makes the hidden button take no layout space. On
                    // click, replica children win over related features: an item with 3 children
                    // that also has related features opens the replica item.
                    isVisible = (childrenCount > 0) || cellItem.hasRelatedFeatures
                    managedProperty().bind(visibleProperty())
                    setOnAction {
                        if (childrenCount > 0) {
                            onOpenReplicaItem(cellItem)
                        } else if (cellItem.hasRelatedFeatures) {
                            onOpenRelatedItem(cellItem)
                        }
                    }
                }

                children += RaisedButton().apply {
                    graphic = ImageView(Image("view_on_map".imageUrl("General"))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                        opacity = 0.7
                    }
                    // Only non-replica items without geometry are disabled. Replica items stay
                    // enabled because a missing geometry can be looked up when the button is
                    // clicked.
                    isDisable = cellItem.featureListItem !is ReplicaListItem && cellItem.featureListItem?.geometry == null
                    BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))

                    setOnAction {
                        when {
                            cellItem.featureListItem is ReplicaListItem
                                    && (cellItem.featureListItem as ReplicaListItem).geometry == null -> {
                                // For Replica items that do not have a geometry loaded, we need to search for all
                                // child items and pick up the geometry so that we can display a highlight.
                                Platform.getInstance().background {
                                    // The lookup runs in the background. A found feature's
                                    // geometry is stored on the list item, so a later click on
                                    // this row skips this branch. If nothing is found, a dialog
                                    // reports that the location could not be found.
                                    Replica.findFeature((cellItem.featureListItem as ReplicaListItem).replicaItem,
                                            State.getInstance().currentModuleId, null)
                                            ?.also {
                                                (cellItem.featureListItem as ReplicaListItem).geometry = it.geometry

                                                EventBus.getDefault().postSticky(
                                                        ShowMapFeatureEvent()
                                                                .setMapState(
                                                                        MapState()
                                                                                .setHighlightFeature(cellItem.featureListItem)
                                                                                .setDataItems(mapState.dataItems)
                                                                )
                                                )
                                            } ?: BaseUiUtils.getInstance().show(DialogArgs<Any>(
                                            R.string.replica_item_unable_to_find_location_title,
                                            R.string.replica_item_unable_to_find_location))
                                }
                                // Returning here skips onCellSelected for this branch, whatever
                                // the background lookup later finds.
                                return@setOnAction
                            }
                            // When an asset detail screen is showing, it is popped first and the
                            // event is posted from the pop callback. Only the highlight feature
                            // and data items go into the new map state; locate, work order and
                            // asset flags are not copied.
                            Navigator.visibleScreen() is AssetDetailScreen -> Navigator.pop {
                                EventBus.getDefault().postSticky(
                                        ShowMapFeatureEvent()
                                                .setMapState(
                                                        MapState()
                                                                .setHighlightFeature(cellItem.featureListItem)
                                                                .setDataItems(mapState.dataItems)
                                                )
                                )
                            }
                            else -> {
                                // The default case keeps the current highlight and copies the
                                // context flags (child work orders, selected work order, add
                                // assets, attribute definition) into a new MapState, with this
                                // item as the feature to locate.
                                EventBus.getDefault().postSticky(
                                        ShowMapFeatureEvent()
                                                .setMapState(
                                                        // Present a drop pin on the map for the selected results.
                                                        MapState()
                                                                .setLocateFeature(cellItem.featureListItem)
                                                                .setHighlightFeature(mapState.highlightFeature)
                                                                .setDataItems(mapState.dataItems)
                                                                .setAddChildWorkOrders(mapState.isAddChildWorkOrders)
                                                                .setSelectedWorkOrderId(mapState.selectedWorkOrderId)
                                                                .setAddAssets(mapState.isAddAssets)
                                                                .setAttributeDefinition(mapState.attributeDefinition)
                                                )
                                )
                            }
                        }

                        // Called after the event is posted, or after the pop is requested when a
                        // detail screen was showing.
                        onCellSelected()
                    }
                }
            }

            // Disabling the BorderPane disables all of its children too, so rows that fail
            // canViewDetails have an inert checkbox and buttons as well as a greyed-out look.
            disableProperty().value = !MapManager.canViewDetails(cellItem.featureListItem, mapState, false)
        }

        // The branches are tested in order and the first matching subtype sets the text. Every
        // null text becomes an empty string, which the checks below treat as a line to leave out.
        val featureListItem: FeatureListItem? = cellItem.featureListItem
        when (featureListItem) {
            is DomainItemListItem -> {
                DomainItemValueObject.set(featureListItem).also {
                    this.titleLabel.text = it.name ?: ""
                    this.line2Label.text = FxStringUtils.makeBulletString(Ellipsize.ellipsize(it.type, 20), it.status) ?: ""
                    this.line3Label.text = "${it.childCount}"
                    this.line4Label.text = FxStringUtils.makeBulletString(it.date, it.user) ?: ""
                    this.line5Label.text = it.address ?: ""
                }

                // isStillSincePress ignores clicks that ended a drag, and only the primary button
                // opens details. Domain items pass the map state's domain item context flag, while
                // the asset, form and replica branches pass false.
                root.setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        EventBus.getDefault().postSticky(ShowDetailFeatureEvent(featureListItem,
                                mapState.isDomainItemContext))
                    }
                }
            }
            is AssetListItem -> {
                this.titleLabel.text = featureListItem.displayText ?: ""
                this.line2Label.text = featureListItem.displayType ?: ""

                root.setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        EventBus.getDefault().postSticky(ShowDetailFeatureEvent(featureListItem, false))
                    }
                }
            }
            is FormListItem -> {
                this.titleLabel.text = featureListItem.displayText ?: ""
                this.line2Label.text = featureListItem.featureInfo.description ?: ""

                root.setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        EventBus.getDefault().postSticky(ShowDetailFeatureEvent(featureListItem, false))
                    }
                }
            }
            is ReplicaListItem -> {
                // Replica rows show up to three display texts from the replica item.
                this.titleLabel.text = featureListItem.replicaItem.displayText1 ?: ""
                this.line2Label.text = featureListItem.replicaItem.displayText2 ?: ""
                this.line3Label.text = featureListItem.replicaItem.displayText3 ?: ""

                root.setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        EventBus.getDefault().postSticky(ShowDetailFeatureEvent(featureListItem, false))
                    }
                }
            }
            else -> {
                // Handles any other subtype and also a null item. A null item gets an empty title
                // and no extra lines, and a click still posts a detail event carrying null.
                this.titleLabel.text = featureListItem?.displayText ?: ""
                this.line2Label.text = featureListItem?.featureInfo?.description ?: ""

                root.setOnMouseClicked { event ->
                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        EventBus.getDefault().postSticky(ShowDetailFeatureEvent(featureListItem,
                                mapState.isDomainItemContext))
                    }
                }
            }
        }

        // Lines are appended in order (title, line 2, line 3, line 4, line 5). An empty text leaves its line out
        // so the row does not reserve blank space.
        if (!TextUtils.isEmpty(line2Label.text)) {
            centerBox.children += this.line2Label
        }

        if (!TextUtils.isEmpty(line3Label.text)) {
            centerBox.children += this.line3Label
        }

        if (!TextUtils.isEmpty(line4Label.text)) {
            centerBox.children += this.line4Label
        }

        if (!TextUtils.isEmpty(line5Label.text)) {
            centerBox.children += this.line5Label
        }

    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
            "Images/${xcassetName}.xcassets/${this}.imageset/${this}${nameSuffix}.png"

}
