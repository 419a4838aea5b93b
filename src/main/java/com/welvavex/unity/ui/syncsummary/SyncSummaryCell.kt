/*
 * Renders one sync summary entry as a row of labels and turns a primary click on it into
 * navigation to the item's app. Text of the form prefix{middle}suffix becomes three labels, with
 * the middle drawn as a rounded badge in the item's priority colour. Text without braces becomes a
 * single label. A click closes the summary through hideAction and resolves the work order type and
 * app for the item. It then either relaunches that app from the app chooser or, when the app is
 * already showing, only switches the current classification.
 */
package com.welvavex.unity.ui.syncsummary

import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.ColorsUtil
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appchooser.AppChooserScreen
import com.welvavex.unity.ui.appscreen.BaseMapScreen
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.HBox
import javafx.scene.text.Font

class SyncSummaryCell(val hideAction: () -> Unit) : JFXListCell<SyncSummaryDisplayItem>() {

    override fun updateItem(item: SyncSummaryDisplayItem?, empty: Boolean) {
        super.updateItem(item, empty)

        // Cells are reused, so an empty cell must drop the graphic left over from an earlier item.
        if (empty) {
            graphic = null
            return
        }

        text = ""

        val hbox = HBox().apply {
            alignment = Alignment.centerLeft
            padding = EdgeInsets.symmetric(0.0, 8.0)

            val label = item?.text ?: ""

            // For example, "Open {3} orders" becomes "Open |3| orders", which splits into "Open ",
            // "3" and " orders".
            val itemText = label.replace('{', '|').replace('}', '|')

            // Splitting on the unchanged label as well yields two parts when the text has no braces
            val subitems = itemText.split(label, "|")

            // Any other part count, such as five parts from two brace pairs, adds no label.
            if (subitems.size == 2) {
                children.add(Label().apply {
                    text = label
                    font = Font.font(16.0)
                    style = "-fx-text-fill: -blue-400"
                })
            } else if (subitems.size == 3) {
                children.add(Label().apply {
                    text = subitems[0]
                    font = Font.font(16.0)
                    style = "-fx-text-fill: -blue-400"
                })

                val fxColor = ColorsUtil.getFxColor(item?.priorityColor)

                children.add(Label().apply {

                    text = subitems[1]
                    font = Font.font(14.0)
                    background = Background(BackgroundFill(fxColor, CornerRadii(4.0), Insets.EMPTY))
                    textFill = Colors.white.fx
                    style = "-fx-text-fill: white"
                    padding = EdgeInsets.symmetric(2.0, 6.0)
                    alignment = Alignment.center
                })

                children.add(Label().apply {
                    text = subitems[2]
                    font = Font.font(16.0)
                    style = "-fx-text-fill: -blue-400"
                })
            }

            onMouseClicked = EventHandler {
                // isStillSincePress ignores releases that end a drag, and the null check lets item
                // be used below without ?.
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY && item != null) {

                    hideAction()

                    val visibleScreen = Navigator.visibleScreen()

                    val workOrderType = ConfigData.getWorkOrderType(item.domainItemTypeId)

                    val appId = AppChooserManager.getApplication(workOrderType)

                    if (visibleScreen is AppChooserScreen) {
                        // When the chooser is already visible, the app is launched directly here.
                        // The branch below then returns before popTo instead of launching a second
                        // time.
                        AppChooserManager.getInstance().launchApp(appId, workOrderType.domainItemClassificationId, null)
                    }

                    val baseMapScreen = Navigator.find {
                        it is BaseMapScreen
                    } as BaseMapScreen

                    val currentModuleId = State.getInstance().currentModuleId

                    // Navigation is needed when no app matches, a different module is current, or
                    // the visible screen's left pane is not the base map's domain items page.
                    // Otherwise the right app is already showing and only the classification may
                    // change.
                    if (appId == null || appId != currentModuleId ||
                            visibleScreen?.borderPane?.left !== baseMapScreen.domainItemsPage?.root) {

                        if (visibleScreen is AppChooserScreen) {
                            return@EventHandler
                        }

                        // return to the app chooser screen, then launch the item's app
                        Navigator.popTo(AppChooserScreen::class.java) {
                            AppChooserManager.getInstance().launchApp(appId, workOrderType.domainItemClassificationId, null)
                        }
                    } else {
                        if (State.getInstance().currentClassificationId != workOrderType.domainItemClassificationId) {
                            State.getInstance().currentClassificationId = workOrderType.domainItemClassificationId
                        }
                    }
                }
            }
        }

        graphic = hbox
    }
}
