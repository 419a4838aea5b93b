/*
 * Builds the JavaFX rows of a side menu drawer, one list cell per MenuDrawerItem. On each update
 * the list calls updateItem, which resets the cell and picks one of four builders by the item's
 * type. Each builder returns a VBox holding its controls and a 1 px divider. Buttons in those rows
 * act through shared singletons such as Navigator, State and FxUiUtils. The companion's
 * classificationCounts map is shared by every cell and is fetched from DomainItemListManager on
 * the first update that finds it null.
 */
package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXDrawersStack
import com.jfoenix.controls.JFXListCell
import com.jfoenix.controls.JFXRippler
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.ui.DomainItemListManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.util.FxUiUtils
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.OverrunStyle
import javafx.scene.control.Separator
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint
import javafx.scene.text.TextAlignment

class MenuDrawerItemCell(
        private val drawerStack: JFXDrawersStack) : JFXListCell<MenuDrawerItem>() {

    /**
     * This is a public var on the companion, so all cells share one map, and setting it back to
     * null makes the next updateItem fetch it again.
     */
    companion object {
        // loaded lazily on the first cell update
        var classificationCounts: Map<Long, Int>? = null
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String =
            "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

    /**
     * The list recycles cells, so this can run many times on one instance with different items.
     * Every property set for a filled row has to be set again here, or an older row's look carries
     * over.
     */
    override fun updateItem(cellItem: MenuDrawerItem?, empty: Boolean) {
        super.updateItem(cellItem, empty)

        // The map is fetched only while it is null, so later updates, in this cell or any other,
        // reuse it.
        if (classificationCounts == null) {
            classificationCounts = DomainItemListManager.getClassificationCounts()
        }

        if (!empty && cellItem != null) {
            // Clears the base cell's text so only the built graphic shows, and removes the default
            // padding so the row's own layout fills the cell.
            text = ""
            isDisabled = false
            style = "-fx-padding: 0px;"

            // As an expression, this when has to cover every MenuDrawerCellType value, so a new
            // type needs its own builder branch here.
            graphic =
                when (cellItem.type) {
                    MenuDrawerCellType.USER_CELL -> createUserCell()
                    MenuDrawerCellType.SETTINGS_CELL -> createSettingsCell()
                    MenuDrawerCellType.SYNC_CELL -> createSyncCell()
                    MenuDrawerCellType.LOGOUT_CELL -> createLogoutCell()
                }

            styleClass.add("form-cell")

            cellRippler = JFXRippler()
        } else {
            // Empty or null rows drop their graphic so a recycled cell shows no stale content.
            graphic = null
        }
    }

    private fun createUserCell(): Node {
        // The user is read on every build, so a changed display name shows the next time the cell
        // updates.
        val currentUser = UserData.findById(State.getInstance().currentUserId)

        return VBox().apply {
            padding = EdgeInsets.only(top = 12.0)
            children.addAll(
                HBox().apply {
                    // initials from the first two words of the display name
                    val displayName = currentUser.displayName
                    // Splits on single spaces and drops empty entries, so "ann lee smith
                    // " gives ["ann", "lee", "smith"].
                    val displayNameValues: Array<String> = displayName.split(" ".toRegex()).filter { it.isNotEmpty() }.toTypedArray()
                    // Names with two or more words take the first letter of each of the first two
                    // words, so "ann lee smith" gives "AL". A single word takes its first
                    // non-blank letter, so " bob" gives "B", and a blank name gives "".
                    val displayNameInitials: String = if (displayNameValues.size > 1) {
                        val initial1 = displayNameValues[0].substring(0, 1)
                        val initial2 = displayNameValues[1].substring(0, 1)
                        (initial1 + initial2).uppercase()
                    } else {
                        val initial1 = currentUser.displayName.trimStart().take(1)
                        initial1.uppercase()
                    }

                    prefHeight = 80.0
                    padding = EdgeInsets.only(left = 12.0)
                    alignment = Pos.CENTER_LEFT
                    // One size drives both the button and its background, so changing this value
                    // keeps the badge round.
                    val circleSize = 60.0
                    children.addAll(
                        HBox().apply {
                            maxHeight = circleSize
                            maxWidth = circleSize
                            children.add(RaisedButton().apply {
                                text = displayNameInitials
                                prefWidth = circleSize
                                maxWidth = circleSize
                                prefHeight = circleSize
                                maxHeight = circleSize
                                setTextColor(Colors.white)
                                textOverrun = OverrunStyle.CLIP
                                style = "-fx-font-size: 22;" +
                                        "-fx-font-weight: 600;"
                            })
                            // The corner radius is circleSize / 2 + 2 = 32, which is more than
                            // half of 60, so the fill is drawn as a full circle. The 1 px inset
                            // keeps it just inside the box.
                            background = Background(BackgroundFill(Paint.valueOf("7B0046"), CornerRadii(circleSize / 2 + 2), EdgeInsets.all(1.0)))
                        }.also {
                            HBox.setMargin(it, EdgeInsets.fromSTEB(14.0, 0.0, 4.0, 4.0))
                        },
                        Label().apply {
                            // The full name sits beside the initials badge and wraps instead of
                            // being cut off.
                            text = currentUser.displayName
                            isWrapText = true
                            styleClass.add("menu-drawer-username")
                            alignment = Pos.BOTTOM_LEFT
                            padding = EdgeInsets.only(left = 8.0, right = 10.0)
                        }
                    )
                },
                Region().apply {
                    // Spacer that adds 12 px between the user row and the divider.
                    prefHeight = 12.0
                },
                divider()
            )
        }
    }

    /**
     * Holds two buttons, apps and settings, and each is followed by its own divider.
     */
    private fun createSettingsCell(): Node {
        return VBox().apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                RaisedButton().apply {
                    prefHeight = 56.0
                    padding = EdgeInsets.only(left = 35.0)
                    maxWidth = Double.MAX_VALUE
                    alignment = Pos.CENTER_LEFT
                    textAlignment = TextAlignment.LEFT
                    text = com.welvavex.experimental.framework.widgets.getText(R.string.apps)
                    setTextColor(Colors.welvavexGray)
                    style = "-fx-font-size: 18px;"
                    graphicTextGap = 24.0
                    // The flag is read only while the row is built, so the icon changes only on a
                    // later cell update. When it is true the name becomes "menu_icon_apps_active"
                    // and loads ".../menu_icon_apps_active.imageset/menu_icon_apps_active.png".
                    val isOn = State.getInstance().showOtherAppsWorkOrderIndicator()
                    val iconName = "menu_icon_apps" + (if (isOn) "_active" else "")
                    graphic = ImageView(Image(iconName.imageUrl("Menu", ""))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                    }
                    setOnAction {
                        // The apps button only pops the top entry off Navigator and opens no
                        // screen of its own.
                        Navigator.pop()
                    }
                },
                divider(),
                RaisedButton().apply {
                    prefHeight = 56.0
                    padding = EdgeInsets.only(left = 35.0)
                    maxWidth = Double.MAX_VALUE
                    alignment = Pos.CENTER_LEFT
                    textAlignment = TextAlignment.LEFT
                    text = com.welvavex.experimental.framework.widgets.getText(R.string.settings)
                    setTextColor(Colors.welvavexGray)
                    style = "-fx-font-size: 18px;"
                    graphicTextGap = 24.0
                    // Unlike the other menu icons, this one keeps the default "@3x" suffix, so its
                    // file name ends in "@3x.png".
                    graphic = ImageView(Image("menu_icon_settings".imageUrl("Menu"))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                    }
                    setOnAction {
                        // A new SettingsScreen with freshly built settings is pushed on each
                        // click, so repeated clicks stack separate screens.
                        Navigator.push(SettingsScreen(SettingsUtils.makeAppAccessedSettings()))
                    }
                },
                divider()
            )
        }
    }

    private fun createSyncCell(): Node {
        return VBox().apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                RaisedButton().apply {
                    prefHeight = 56.0
                    padding = EdgeInsets.only(left = 35.0)
                    maxWidth = Double.MAX_VALUE
                    alignment = Pos.CENTER_LEFT
                    textAlignment = TextAlignment.LEFT
                    text = com.welvavex.experimental.framework.widgets.getText(R.string.trigger_sync)
                    setTextColor(Colors.welvavexGray)
                    style = "-fx-border-width: 1 1 1 1; -fx-font-size: 18px;"
                    graphicTextGap = 24.0
                    graphic = ImageView(Image("menu_sync_icon".imageUrl("Menu", ""))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                    }
                    setOnAction {
                        // Starts a sync through the FxUiUtils singleton; the cell itself shows no
                        // progress or result.
                        FxUiUtils.getInstance().triggerSync()
                    }
                },
                divider()
            )
        }
    }

    private fun createLogoutCell(): Node {
        return VBox().apply {
            alignment = Pos.CENTER_LEFT
            children.addAll(
                RaisedButton().apply {
                    prefHeight = 56.0
                    padding = EdgeInsets.only(left = 35.0)
                    maxWidth = Double.MAX_VALUE
                    alignment = Pos.CENTER_LEFT
                    textAlignment = TextAlignment.LEFT
                    text = com.welvavex.experimental.framework.widgets.getText(R.string.logout)
                    setTextColor(Colors.welvavexGray)
                    style = "-fx-border-width: 1 1 1 1; -fx-font-size: 18px;"
                    graphicTextGap = 24.0
                    graphic = ImageView(Image("menu_logout_icon".imageUrl("Menu", ""))).apply {
                        fitWidth = 24.0
                        fitHeight = 24.0
                    }
                    setOnAction {
                        // Logs out through the shared State instance; how the true argument is
                        // used depends on State.
                        State.getInstance().logout(true)
                    }
                },
                divider()
            )
        }
    }

    /**
     * Setting min and max height to 1 pins the separator at 1 px whatever space the VBox offers.
     * Its gray fill draws the line between rows.
     */
    private fun divider() = Separator(Orientation.HORIZONTAL).apply {
        maxHeight = 1.0
        minHeight = 1.0
        setBackgroundColor(Colors.dividerGray)
    }
}
