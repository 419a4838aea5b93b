/*
 * Renders one domain item as a card inside a JFoenix list: avatar or checkbox on the left, a title
 * with an optional status badge, a subtitle and configured caption rows, and an optional
 * view-on-map button. Every updateItem call rebuilds the whole graphic from the CardConfig, while
 * event wiring is split between handlers reset on each update and a press-and-hold handler added
 * once per cell. The list's DomainItemSelectionModel is shared state that decides which of two
 * modes is drawn. NORMAL shows the avatar and selects on release. GROUP_ACTION shows a checkbox
 * per row and toggles group-action indices.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXCheckBox
import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.ColorsUtil
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.hidden
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.R
import com.welvavex.unity.data.MapState
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.json.config.formdefinition.CardConfig
import com.welvavex.unity.ui.ConfigurableDomainItemHelper
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen
import com.welvavex.unity.ui.map.ShowMapFeatureEvent
import java.util.Locale
import javafx.animation.PauseTransition
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.InputEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.input.TouchEvent
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.paint.Paint
import javafx.util.Duration
import org.greenrobot.eventbus.EventBus

/**
 * onSelected receives the item and a flag: true when a row release selects it, false when
 * selection comes from the view-on-map button.
 */
class DomainItemCell(
        private val cardConfig: CardConfig = DefaultCardConfig.cardConfig,
        private val showViewOnMap: Boolean,
        val onSelected: (DomainItemDisplayItem, Boolean) -> Unit
) : JFXListCell<DomainItemDisplayItem>() {

    /**
     * Re-read from the list view on every updateItem, so it always reflects the list this cell
     * currently belongs to.
     */
    private lateinit var selectionModel : DomainItemSelectionModel<DomainItemDisplayItem>
    private lateinit var avatarContainer: StackPane
    private lateinit var avatar: RaisedButton
    private lateinit var checkBox: JFXCheckBox
    private lateinit var syncStatusButton: RaisedButton
    /**
     * Holds this same instance so handler lambdas can read cell.index when they fire, which is the
     * index of whatever item a reused cell shows at that moment.
     */
    private lateinit var cell: DomainItemCell

    /**
     * Cells are reused across items, so this flag keeps the press-and-hold handlers from being
     * added again on later updateItem calls.
     */
    private var shouldRegisterListeners = true
    /**
     * Cleared when a long press fires so the release that ends the hold does not also select the
     * row; each new press sets it back to true.
     */
    private var shouldHandleOnReleaseEvent = true

    init {
        // Card width follows the list width minus 22 whenever the cell is attached to a list.
        listViewProperty().addListener{ _, _, newValue ->
            newValue?.let {
                this@DomainItemCell.bindWidths(it.widthProperty().subtract(22))
            }
        }
    }

    fun String.imageUrl(
            xcassetName: String,
            nameSuffix: String = "@3x"
    ): String {
        return "Images/${xcassetName}.xcassets/${this}.imageset/${this}${nameSuffix}.png"
    }

    override fun updateItem(item: DomainItemDisplayItem?, empty: Boolean) {
        super.updateItem(item, empty)

        // Unchecked cast: the list must use a DomainItemSelectionModel, or this throws
        // ClassCastException even for empty cells.
        selectionModel = listView.selectionModel as DomainItemSelectionModel<DomainItemDisplayItem>

        // Empty cells drop their graphic so stale content from a reused cell is not shown.
        if (empty) {
            graphic = null
            return
        }
        // Clears the default cell text because all content is drawn in the graphic.
        text = ""
        padding = EdgeInsets.all(0.0)
        cell = this
        // Selection is handled on release instead of click
        onMouseClicked = null
        // isStillSincePress drops releases that end a drag, and only the primary button acts.
        onMouseReleased = EventHandler { mouseEvent ->
            if (shouldHandleOnReleaseEvent && mouseEvent.isStillSincePress && MouseButton.PRIMARY == mouseEvent.button) {
                if (selectionModel.operationMode == DomainItemSelectionModel.Mode.NORMAL) {
                    // Opening an item clears its "new" flag both in memory and in storage. The
                    // badge is hidden only if no draft or unsynced flag remains. syncStatusButton
                    // is set in this same update because isNew forces a badge to be built.
                    if (item!!.isNew) {
                        item.isNew = false
                        DomainItem.updateIsNew(item.id, false)
                        syncStatusButton.hidden = !item.isNew && !item.isDraft && !item.isUnsynced
                    }
                    selectionModel.select(cell.index)
                    onSelected(item, true)
                } else {
                    // In group-action mode a tap toggles the checkbox, and fire() runs its
                    // onAction so the selection model is updated too.
                    checkBox.fire()
                }

            }
        }

        if (shouldRegisterListeners) {
            shouldRegisterListeners = false
            val DOUBLE_PRESS_DELAY_TIME = Duration.seconds(1.0)

            // After one second of uninterrupted hold, NORMAL mode switches to group-action mode.
            // The hold is ignored if the list is already in group-action mode.
            addPressAndHoldHandler(cell, DOUBLE_PRESS_DELAY_TIME) { _ ->
                if (selectionModel.operationMode == DomainItemSelectionModel.Mode.NORMAL) {
                    shouldHandleOnReleaseEvent = false
                    // Closes an open detail screen, since no single item stays selected in
                    // group-action mode.
                    if (Navigator.visibleScreen() is AssetDetailScreen) {
                        Navigator.pop()
                    }
                    // once tapped on the selection circle (icon) or long pressed, enter group action mode
                    selectionModel.clearSelection()
                    selectionModel.clearGroupActionSelection()
                    // avatar is only assigned when the card config shows an avatar, so it may
                    // never have been set.
                    if (::avatar.isInitialized) {
                        avatar.isVisible = false
                    }
                    avatarContainer.background = Background.EMPTY
                    checkBox.isVisible = true
                    checkBox.fire()
                }
            }

        }

        val borderPane = BorderPane()   // Container
        borderPane.styleClass += "form-cell-with-bottom-border"
        borderPane.padding = EdgeInsets.symmetric(8.0, 4.0)

        // Avatar

        val avatarTextColorAndVisibility = DomainItemListManager.getAvatarTextAndColor(
                item?.domainItem,
                cardConfig.avatar)
        // The helper returns a pair-like value: a holds the avatar text and b holds an ARGB colour
        // int.
        val label = avatarTextColorAndVisibility.a as String
        val avatarText: String = label.uppercase(Locale.getDefault())
        val avatarTextColor = avatarTextColorAndVisibility.b as Int

        // Converts the ARGB int to a hex string Color.web accepts. For example 0xFF2196F3 becomes
        // "ff2196f3", then "2196f3", then "#2196f3" (length 7), and dropping one character gives
        // "2196f3".
        val avatarFill = ("#" + Integer.toHexString(avatarTextColor).substring(2)).let {
            it.drop(if (it.length == 7) 1 else 3)
        }.let {
            Color.web(it, 1.0)
        }


        // The 42x42 container holds both the avatar and the checkbox, and the current mode decides
        // which one is visible.
        avatarContainer = StackPane().apply {
            prefWidth = 42.0
            maxWidth = prefWidth
            prefHeight = 42.0
            maxHeight = prefHeight
            alignment = Pos.CENTER
            if (cardConfig.isShowAvatar) {
                this.children += RaisedButton().apply {
                    avatar = this
                    prefWidth = 48.0
                    prefHeight = prefWidth
                    padding = EdgeInsets.all(1.0)
                    text = avatarText
                    textColor = Colors.white
                    textOverrun = OverrunStyle.CLIP
                    style = "-fx-font-size: 16.5;"
                    // Touch events are consumed so a touch on the avatar never reaches the cell's
                    // press-and-hold or release handling.
                    setOnTouchPressed { event ->
                        event.consume()
                    }
                    setOnTouchReleased { event ->
                        event.consume()
                    }
                    // Tapping the avatar enters group-action mode the same way a long press does,
                    // with this row as the first checked item.
                    setOnAction {
                        if (Navigator.visibleScreen() is AssetDetailScreen) {
                            Navigator.pop()
                        }
                        selectionModel.clearSelection()
                        selectionModel.clearGroupActionSelection()
                        avatar.isVisible = false
                        avatarContainer.background = Background.EMPTY
                        checkBox.isVisible = true
                        checkBox.fire()
                    }
                    isVisible = selectionModel.operationMode == DomainItemSelectionModel.Mode.NORMAL

                }
            }
            // The checkbox is created in both modes but is only visible in GROUP_ACTION.
            this.children += JFXCheckBox().apply {
                checkBox = this
                alignment = Pos.CENTER
                prefWidth = 16.0
                prefHeight = prefWidth
                // Checked state comes from the selection model, so a reused cell shows the right
                // state for its current index.
                isSelected = cell.index in selectionModel.groupActionIndices
                checkedColor = Paint.valueOf("2196F3")
                setOnTouchPressed {
                    it.consume()
                }
                setOnTouchReleased {
                    it.consume()
                }
                // Keeps the model's group-action indices in step with the checkbox, whether it was
                // clicked directly or triggered through fire().
                setOnAction {
                    if (this.isSelected){
                        selectionModel.selectForGroupAction(cell.index)
                    } else {
                        selectionModel.clearGroupActionSelection(cell.index)
                    }
                }
                isMnemonicParsing = false

                isVisible = selectionModel.operationMode == DomainItemSelectionModel.Mode.GROUP_ACTION

            }.also {
                BorderPane.setMargin(it, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
            }
            // The coloured circle behind the avatar only shows in NORMAL mode, so the checkbox
            // sits on an empty background.
            background = when (selectionModel.operationMode) {
                DomainItemSelectionModel.Mode.NORMAL -> Background(BackgroundFill(avatarFill, CornerRadii(20.0), EdgeInsets.all(1.0)))
                DomainItemSelectionModel.Mode.GROUP_ACTION -> Background.EMPTY
            }

            BorderPane.setMargin(this, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
        }.also {
            borderPane.left = it
        }

        // Text

        VBox().apply {
            var fallbackTitleText = item?.title

            // If there are multiple fields that go in the title - perhaps fall back to originalName?
            cardConfig.title.filterNotNull().forEach { t -> fallbackTitleText += " " + t.values[0] }

            // The title comes from the configured title properties of the list item. The true flag
            // is also passed for the subtitle, while caption rows pass false.
            val titleText = ConfigurableDomainItemHelper.applyDomainItemPropertyText(
                    item?.domainItemListItem, cardConfig.title, true).rawString

            BorderPane().apply {
                val hasBadge = item?.isNew == true || item?.isDraft == true || item?.isUnsynced == true
                val titleLabel = Label(titleText).apply {
                    styleClass += "domain-item-list-title"
                    // The title is narrowed to leave room for a badge: 240 with no badge, 210 with
                    // a draft or new badge, and 198 when unsynced, since that badge is 60 wide
                    // rather than 40.
                    maxWidth = if (hasBadge) {
                        if (item?.isUnsynced == true) {
                            198.0 // account for unsynced badge being larger than the rest
                        } else {
                            210.0
                        }
                    } else {
                        240.0
                    }
                }
                left = titleLabel

                if (hasBadge) {
                    // When several flags are set, the badge text favours draft, then unsynced,
                    // then new.
                    val text = when {
                        item!!.isDraft -> getText(R.string.domain_item_draft_indicator)
                        item.isUnsynced -> getText(R.string.domain_item_unsynced_indicator)
                        item.isNew -> getText(R.string.domain_item_new_indicator)
                        else -> ""
                    }
                    // Draft and unsynced badges are red, and new badges are blue.
                    val color = when {
                        item.isDraft -> Colors.red[800]
                        item.isUnsynced -> Colors.red[800]
                        item.isNew -> Colors.blue[800]
                        else -> Colors.blue[800]
                    }

                    // Stored in a field so the release handler can hide it after clearing the new
                    // flag.
                    syncStatusButton = RaisedButton().apply {
                        this.text = text
                        prefWidth = if (item.isUnsynced) 60.0 else 40.0
                        prefHeight = 16.0
                        background = Background(BackgroundFill(ColorsUtil.getFxColor(color), CornerRadii(4.0), Insets.EMPTY))
                        textColor = Colors.white
                        style = "-fx-font-size: 10;"
                    }
                    right = syncStatusButton
                }
            }.also {
                this.children += it
            }

            // TODO: what about more than one field in the subtitle?
            val subtitleText = ConfigurableDomainItemHelper.applyDomainItemPropertyText(
                    item?.domainItemListItem, cardConfig.subtitle, true).rawString
            children += Label(subtitleText).apply {
                styleClass += "domain-item-list-subtitle"
            }

            // Null or empty property lists are skipped, and a row whose rendered text is empty
            // adds no label. Each remaining row becomes a wrapping caption label.
            cardConfig.rows
                    .asSequence()
                    .filterNotNull()
                    .filter { it.isNotEmpty() }
                    .forEachIndexed { rowIndex, cardPropertyList ->
                        val rowText = ConfigurableDomainItemHelper.applyDomainItemPropertyText(
                                item?.domainItemListItem,
                                cardPropertyList,
                                false
                        ).rawString

                        if (rowText.isNotEmpty()) {
                            children += Label(rowText).apply {
                                isWrapText = true
                                styleClass += "domain-item-list-caption"
                            }
                        }
                    }

            // Set only after the title, subtitle and rows have been rendered from this list item.
            item?.domainItemListItem?.isSearchTextLocked = true
        }.also {
            BorderPane.setMargin(it, EdgeInsets.fromSTEB(4.0, 8.0, 4.0, 4.0))
            borderPane.center = it
        }

        // View on Map
        if (showViewOnMap) {
            // The button consumes touch events so they do not reach the cell's own handlers.
            borderPane.right = RaisedButton().also { button ->
                button.graphic = ImageView(Image("view_on_map".imageUrl("General"))).apply {
                    fitWidth = 24.0
                    fitHeight = 24.0
                    opacity = 0.7
                }

                BorderPane.setMargin(button, EdgeInsets.fromSTEB(4.0, 2.0, 4.0, 4.0))

                button.setOnTouchPressed { event ->
                    event.consume()
                }
                button.setOnTouchReleased { event ->
                    event.consume()
                }

                // If a detail screen is open, it is popped first and the event is posted in the
                // pop callback. Otherwise the event is posted at once.
                button.setOnAction {
                    if (Navigator.visibleScreen() is AssetDetailScreen) {
                        Navigator.pop {
                            // A sticky post keeps the event on the bus, so a subscriber that
                            // registers later still receives it.
                            EventBus.getDefault().postSticky(
                                    ShowMapFeatureEvent()
                                            .setClearsMap(true)
                                            .setMapState(
                                                    MapState()
                                                            .setHighlightFeature(item?.domainItemListItem)
                                            )
                            )
                        }
                    } else {
                        // Tap view on map from List Screen
                        EventBus.getDefault().postSticky(ShowMapFeatureEvent()
                                .setClearsMap(true)
                                .setMapState(MapState().setHighlightFeature(item?.domainItemListItem)))
                    }
                    // Reports the item with false and selects its row, whether or not a detail
                    // screen was open.
                    onSelected(item!!, false)
                    selectionModel.select(cell.index)
                }
            }
        }

        // A fresh node tree replaces the previous graphic on every non-empty update.
        graphic = borderPane
    }

    /**
     *  Executes the handler after the node has been touched or pressed and held
     *
     *  @param handler  Method to be run once the node has been held. Receives
     *                  the most recently reported Touch or Mouse pressed event.
     */
    private fun addPressAndHoldHandler(
            node: Node,
            holdTime: Duration,
            handler: EventHandler<InputEvent>
    ) {
        // Holds the latest press event so it can be handed to the handler
        class Wrapper<T> {
            /**
             * Lambdas cannot reassign a captured local, so the latest press event is stored in
             * this holder instead.
             */
            var content: T? = null
        }

        val eventWrapper = Wrapper<InputEvent>()

        // Plays once per press and calls the handler only if nothing stops it before holdTime
        // passes.
        val holdTimer = PauseTransition(holdTime).apply {
            setOnFinished {
                handler.handle(eventWrapper.content)
            }
        }

        // Each touch or mouse press restarts the timer from zero and stores the event that will be
        // handed to the handler.
        val touchedEventHandler = EventHandler<TouchEvent> { touchEvent ->
            eventWrapper.content = touchEvent
            holdTimer.playFromStart()
            // Re-enables release handling that an earlier long press may have switched off.
            shouldHandleOnReleaseEvent = true
        }
        node.removeEventHandler(TouchEvent.TOUCH_PRESSED, touchedEventHandler)
        node.addEventHandler(TouchEvent.TOUCH_PRESSED, touchedEventHandler)

        val pressedEventHandler = EventHandler<MouseEvent> { mouseEvent ->
            eventWrapper.content = mouseEvent
            holdTimer.playFromStart()
            shouldHandleOnReleaseEvent = true
        }
        node.removeEventHandler(MouseEvent.MOUSE_PRESSED, pressedEventHandler)
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, pressedEventHandler)

        // Releasing the mouse before the timer ends cancels the hold, so a short click never
        // triggers the handler.
        val releasedEventHandler = EventHandler<MouseEvent> {
            holdTimer.stop()
        }
        node.removeEventHandler(MouseEvent.MOUSE_RELEASED, releasedEventHandler)
        node.addEventHandler(MouseEvent.MOUSE_RELEASED, releasedEventHandler)

        // A drag or touch move also cancels the hold, so scrolling the list does not enter
        // group-action mode.
        val dragDetectedEventHandler = EventHandler<MouseEvent> {
            holdTimer.stop()
        }
        node.removeEventHandler(MouseEvent.DRAG_DETECTED, dragDetectedEventHandler)
        node.addEventHandler(MouseEvent.DRAG_DETECTED, dragDetectedEventHandler)

        val touchMovedEventHandler = EventHandler<TouchEvent> {
            holdTimer.stop()
        }
        node.removeEventHandler(TouchEvent.TOUCH_MOVED, touchMovedEventHandler)
        node.addEventHandler(TouchEvent.TOUCH_MOVED, touchMovedEventHandler)
    }

}
