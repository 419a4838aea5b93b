/*
 * Builds a fixed-height toolbar as a BorderPane with three rows: the left row holds the menu
 * button, back button and, when not centered, the title; the center row holds a centered title;
 * the right row holds action buttons and an overflow button. The init block pushes the constructor
 * values into NavigationToolbarStore, and _buildNode lays out from that store's state and
 * subscribes updateToolbar to it. After subscribing, store updates change only the back button's
 * visibility and the title text. The nullable view fields are set during _buildNode, so the
 * property setters change the screen only after it has been built. onDestroy removes the
 * subscription.
 */
package com.welvavex.experimental.framework.widgets

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.ui.Color
import com.welvavex.experimental.navigator.ActionOverflowPage
import com.welvavex.unity.State
import com.welvavex.unity.forms.attributetype.FxAttachmentsUtils
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.BaseMapScreen
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * Constructor values only seed the store state and the matching properties; onBack by default pops
 * the Navigator.
 */
class NavigationToolbar(
    title: String = "",
    isTitleCentered: Boolean = true,
    isBackButtonVisible: Boolean = true,
    isMenuButtonVisible: Boolean = false,
    backgroundColor: Color = Colors.navigationToolbarColor,
    titleColor: Color = Colors.white,
    nonPriorityCount: Int = 0,
    priorityCount: Int = 0,
    actions: List<ActionItem> = emptyList(),
    overflowActions: List<ActionItem> = emptyList(),
    showUnderline: Boolean = false,
    val onBack: () -> Unit = { Navigator.pop() },
    val onMenu: () -> Unit = {}
) : Screen() {
    // Used as both width and height for action icons, and passed as the text "28.0" for the
    // more_vert and arrow_back icons.
    private val iconSize = 28.0
    private val leftRow = HBox()
    private val centerRow = HBox()
    private val rightRow = HBox()

    // These stay null until _buildNode runs, so any `?.` calls on them before then do nothing.
    private var menuButton: RaisedButton? = null
    private var backButton: RaisedButton? = null
    private var titleLabel: Label? = null
    private var actionsView: HBox? = null
    private var navigationToolbarContainerPane: BorderPane? = null
    // Read only by the title setter; _buildNode decides placement from the store's isTitleCentered
    // instead.
    var isTitleCentered = isTitleCentered
    // Assigning a new list rebuilds the right-hand buttons at once if the toolbar is already
    // built.
    var actions: List<ActionItem> = actions
        set(value) {
            field = value
            updateActions()
        }

    var overflowActions: List<ActionItem> = overflowActions
        set(value) {
            field = value
            updateActions()
        }

    var title: String = title
        set(value) {
            field = value
            // A centered title is shown in upper case, for example "Orders" becomes "ORDERS";
            // otherwise it is shown unchanged.
            titleLabel?.text = if (isTitleCentered) title.toUpperCase() else title
        }

    // The starting value comes from the State singleton; setting it swaps the menu icon between
    // its _active and _normal images.
    var showOtherAppsWorkOrderIndicator: Boolean = State.getInstance().showOtherAppsWorkOrderIndicator()
        set(value) {
            field = value
            menuButton?.graphic = getMenuButtonIcon()
        }

    // updateCountButtons writes these counts, but the title margin in _buildNode reads the counts
    // from the store state instead.
    var nonPriorityCount = nonPriorityCount
    var priorityCount = priorityCount

    // Recolors only the three side rows that are HBoxes; the underline keeps its white background.
    var backgroundColor = backgroundColor
        set(value) {
            field = value
            (navigationToolbarContainerPane?.left as? HBox)?.backgroundColor = field
            (navigationToolbarContainerPane?.center as? HBox)?.backgroundColor = field
            (navigationToolbarContainerPane?.right as? HBox)?.backgroundColor = field
        }

    init {
        // _buildNode lays out from this store state rather than from the class properties, so
        // these values must reach the store before any build.
        NavigationToolbarStore.setInitialState(
            NavigationToolbarState(
                title,
                isTitleCentered,
                isBackButtonVisible,
                isMenuButtonVisible,
                backgroundColor,
                titleColor,
                nonPriorityCount,
                priorityCount,
                actions,
                overflowActions,
                showUnderline,
            )
        )
    }

    override fun onDestroy() {
        // A bound reference to the same method on the same instance is equal to the one passed to
        // subscribe, which lets the store match and remove it.
        NavigationToolbarStore.unsubscribe(::updateToolbar)
        super.onDestroy()
    }

    // Clears and refills the buttons, so it can run any number of times without creating
    // duplicates; the overflow button is added last and ends up rightmost.
    private fun updateActions() {
        actionsView?.children?.clear()
        if (actions.isNotEmpty()) {
            actions.forEach { action ->
                actionsView?.children?.add(RaisedButton().apply {
                    id = action.id
                    text = action.title
                    textColor = Colors.white
                    padding = EdgeInsets.all(8.0)
                    // Every action shows its title, but only actions flagged isVisibleOnToolbar
                    // also get an icon.
                    if (action.isVisibleOnToolbar)
                        graphic = ImageView(action.icon).apply {
                            fitWidth = iconSize
                            fitHeight = iconSize
                        }
                    setOnAction { action.action?.invoke() }
                    // Binding managed to visible means a hidden button takes no space in the row.
                    managedProperty().bind(visibleProperty())
                })
            }
        }

        if (overflowActions.isNotEmpty()) {
            actionsView?.children?.add(RaisedButton().apply {
                id = "overflowButton"
                padding = EdgeInsets.all(8.0)
                graphic = Icon(Icons.more_vert, iconSize.toString(), Colors.white)

                setOnAction {
                    // Each click creates a new popup and page from the current overflowActions
                    // list, so list changes appear on the next open.
                    val popup = JFXPopup()
                    val content = ActionOverflowPage(overflowActions, popup)
                    popup.setPopupContent(content.buildNode(BuildContext()) as Region)
                    // The popup is anchored to this button's top-right corner, shifted 8 pixels
                    // left and 40 pixels down.
                    popup.show(this, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, -8.0, 40.0)
                }
            })
        }
    }

    // Only the back button's visibility and the title text follow later store updates; other
    // changes, such as colour, count or title placement, appear only after a rebuild.
    internal fun updateToolbar(state: NavigationToolbarState) {
        backButton?.isVisible = state.isBackButtonVisible
        titleLabel?.text = if (state.isTitleCentered) state.title.toUpperCase() else state.title
    }

    override fun _buildNode(context: BuildContext): Node {
        val state = NavigationToolbarStore.state
        // Each call to _buildNode subscribes again.
        NavigationToolbarStore.subscribe(::updateToolbar)
        // With a centered, non-empty title the widths split 0.3, 0.3 and 0.4 (the center uses
        // leftRatio), so a 1000-pixel toolbar gives 300, 300 and 400; otherwise left and right
        // each take 0.5.
        val leftRatio = if (!state.isTitleCentered || state.title.isEmpty()) 0.5 else 0.3
        val rightRatio = if (!state.isTitleCentered || state.title.isEmpty()) 0.5 else 0.4

        return BorderPane().apply borderPane@{
            navigationToolbarContainerPane = this
            minHeight = 48.0
            prefHeight = 48.0
            maxHeight = 48.0
            style = "-fx-effect: null;"
            JFXDepthManager.setDepth(this, 1)

            leftRow.apply {
                // The row HBoxes are fields reused across builds, so they must be cleared before
                // children are added again.
                children.clear()
                this.bindWidths(this@borderPane.widthProperty(), leftRatio)

                backgroundColor = state.backgroundColor
                alignment = Alignment.centerLeft
                spacing = 8.0
                BorderPane.setMargin(this, EdgeInsets.only(0.0))

                menuButton = RaisedButton().apply {
                    id = "menuButton"
                    padding = EdgeInsets.all(8.0)
                    graphic = getMenuButtonIcon()
                    HBox.setMargin(this, EdgeInsets.only(8.0))
                    setOnAction {
                        onMenu()
                    }
                    managedProperty().bind(visibleProperty())
                    isVisible = state.isMenuButtonVisible
                }
                children.add(menuButton)

                backButton = RaisedButton().apply {
                    id = "backButton"
                    padding = EdgeInsets.all(8.0)
                    graphic = Icon(Icons.arrow_back, iconSize.toString(), Colors.white)
                    HBox.setMargin(this, EdgeInsets.only(8.0))
                    setOnAction {
                        // A back button carrying the "search-back-button" style class closes the
                        // search bar when the visible screen is a BaseMapScreen, and does nothing
                        // on any other screen, without calling onBack.
                        if (backButton?.styleClass!!.contains("search-back-button")){
                            if(Navigator.visibleScreen() is BaseMapScreen) {
                                (Navigator.visibleScreen() as BaseMapScreen).dismissSearchBar()
                            }
                        } else {
                            onBack()
                        }
                    }
                    managedProperty().bind(visibleProperty())
                    isVisible = state.isBackButtonVisible
                }

                children.add(backButton)
                // An empty title adds no label, which leaves titleLabel as it was and makes the
                // title setter act on no visible label.
                if (!state.isTitleCentered && !state.title.isEmpty()) {
                    titleLabel = Label().apply {
                        text = state.title
                        textColor = state.titleColor
                        alignment = Alignment.center
                        styleClass.add("title")
                        // The title sits 16 pixels in from the edge only when there is no back
                        // button and both counts are below 1; in every other case the margin is 8.
                        if (!state.isBackButtonVisible && state.nonPriorityCount < 1 && state.priorityCount < 1) HBox.setMargin(
                            this,
                            EdgeInsets.only(16.0)
                        )
                        else HBox.setMargin(this, EdgeInsets.only(8.0))
                    }
                    children.add(titleLabel)
                }
            }
            left = leftRow

            centerRow.apply {
                children.clear()
                backgroundColor = state.backgroundColor
                alignment = Alignment.center
                // The center row's width is bound only when it holds the title; otherwise it stays
                // unbound and empty.
                if (state.isTitleCentered && !state.title.isEmpty()) {
                    this.bindWidths(this@borderPane.widthProperty(), leftRatio)
                    titleLabel = Label().apply {
                        text = state.title
                        textColor = state.titleColor
                        alignment = Alignment.center
                        styleClass.add("title")
                    }
                    children.add(titleLabel)
                }
            }
            center = centerRow

            rightRow.apply {
                children.clear()
                this.bindWidths(this@borderPane.widthProperty(), rightRatio)
                backgroundColor = state.backgroundColor
                alignment = Alignment.centerRight
                spacing = 8.0
                BorderPane.setMargin(this, EdgeInsets.only(right = 0.0))

                actionsView = HBox().apply {
                    alignment = Alignment.centerRight
                    HBox.setMargin(this, EdgeInsets.only(right = 8.0))
                }
                children.add(actionsView)
            }
            right = rightRow

            // The underline is a 1-pixel white strip below all three rows.
            if (state.showUnderline) {
                bottom = VBox().apply {
                    prefHeight = 1.0
                    maxHeight = 1.0
                    backgroundColor = Colors.white
                }
            }

            // Runs last because actionsView was only just created; any setter call before the
            // build could not add buttons.
            updateActions()
        }
    }

    private fun getMenuButtonIcon(): ImageView {
        val menuIconSuffix = if (showOtherAppsWorkOrderIndicator) "_active" else "_normal"
        // The image name is "menu_main_menu" plus the suffix, shown at 24 by 24 pixels, smaller
        // than the 28-pixel action icons.
        return ImageView(Image(with(FxAttachmentsUtils) { "menu_main_menu$menuIconSuffix".imageUrl("Menu", "") })).apply {
            fitWidth = 24.0
            fitHeight = 24.0
        }
    }

    // With a null or empty counts map both fields stay as they were; otherwise priorityCount
    // becomes 0 and nonPriorityCount takes the current classification's count, or 0 if it has
    // none. Neither the store nor the layout is updated.
    fun updateCountButtons() {
        val classificationcounts = DomainItemListManager.getClassificationCounts()
        val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
        if (classificationcounts?.isNotEmpty() == true) {
            priorityCount = 0
            nonPriorityCount = classificationcounts.get(currentClassification.id) ?: 0
        }
    }
}
