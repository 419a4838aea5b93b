/*
 * Builds a JavaFX tab bar from a list of display items, one tab per item with an optional icon and
 * a bold title label, and keeps the shared State's current classification id in step with the
 * selected tab. A click on the pane dims the unselected tabs. After a short delay on the main
 * dispatcher, it then stores the selected item's id in State and posts sticky events on the
 * default EventBus. The two refresh methods work the other way: one selects the tab whose item id
 * matches State, the other rewrites the label texts. Items are matched to tabs by their index
 * field against tab position, so each item's index should equal its place in the list.
 */
package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXTabPane
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.DomainItemClassificationChangedEvent
import com.welvavex.unity.State
import com.welvavex.unity.model.common.DomainItemClassification
import javafx.collections.ObservableList
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.control.SingleSelectionModel
import javafx.scene.control.Tab
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.text.TextAlignment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/*
    A component that contains the classification tabs
 */
class FxClassificationTabs constructor(val tabDisplayItemList:ObservableList<FxTabDisplayItem>) {
    var root: Node
    init {
        // Read once at construction; the click handler later tests this captured value, not the
        // classification the user has just chosen.
        val currentClassification = DomainItemClassification.get(State.getInstance().currentClassificationId)
        root = JFXTabPane().apply {
            (managedProperty().bind(this.visibleProperty()))
            prefHeight = 50.0
            setBackgroundColor(Colors.welvavexGray)
            tabMinHeight = 49.0
            tabMaxHeight = 49.0
            padding = EdgeInsets.only(60.0)
            for (tabDisplayItem in tabDisplayItemList){
                // create a tab
                Tab().apply {
                    graphic = HBox().apply {
                        padding = EdgeInsets.symmetric(horizontal = 10.0)
                        alignment = Pos.CENTER
                        // With an empty icon name no ImageView is added, but the Label is still
                        // the last child, which refreshTabs relies on.
                        if (tabDisplayItem.iconName.length > 0) {
                            // For example, iconName "home" gives "Images/Tab
                            // Icons.xcassets/home.imageset/home.png".
                            children += ImageView(Image(tabDisplayItem.iconName.imageUrl("Tab Icons"))).apply {
                                fitWidth = 22.0
                                fitHeight = 22.0
                                isPreserveRatio = true
                            }
                        }
                        children += Label(tabDisplayItem.title).apply {
                            padding = EdgeInsets.symmetric(horizontal = 10.0)
                            style = "-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;"
                            textAlignment = TextAlignment.CENTER
                        }
                    }
                    // Tabs are appended in list order, so tab position n corresponds to the n-th
                    // display item.
                    tabs.add(this)
                }
            }
            // Fires for any click on the pane, not only on tab headers, so a click that changes
            // nothing still reposts the events.
            this.setOnMouseClicked {
                toggleTabSelectionColor(tabs, selectionModel)
                // Waits briefly, then applies the classification of the selected tab
                CoroutineScope(Dispatchers.Main).launch {
                    delay(300L)
                    // Reads the selection after the delay, not at click time; if no item has that
                    // index, nothing is stored or posted.
                    val selectedTabDisplayItem = tabDisplayItemList.firstOrNull{ it.index == this@apply.selectionModel.selectedIndex }
                    selectedTabDisplayItem?.let {
                        State.getInstance().currentClassificationId = it.id
                        EventBus.getDefault().postSticky(DomainItemClassificationChangedEvent(it.id))
                        // update tab colors for the Cityworks classification
                        if (currentClassification?.isCityworksClassification() == true) {
                            EventBus.getDefault()
                                .postSticky(UpdateTabColorEvent(State.getInstance().currentClassificationId))
                        }
                    }
                }

            }
            // default selected
            selectionModel.select(0)

            // initial tab colors for the Cityworks classification
            if (currentClassification?.isCityworksClassification() == true) {
                // Uses the id already in State, which need not be the id of tab 0 selected just
                // above.
                EventBus.getDefault().postSticky(UpdateTabColorEvent(State.getInstance().currentClassificationId))
            }
            //set selected tabs to 100% and non selected to 70%
            toggleTabSelectionColor(tabs, selectionModel)
        }
    }

    /**
     * The optional suffix is inserted after the file name and before ".png".
     */
    fun String.imageUrl(xcassetName : String, nameSuffix : String = "") =
        "Images/${xcassetName}.xcassets/$this.imageset/$this$nameSuffix.png"

    /**
     * Casts each graphic to HBox, which holds for every tab built in init; the selected tab gets
     * opacity 1.0 and the others 0.7.
     */
    private fun toggleTabSelectionColor(tabs: ObservableList<Tab>, selectionModel: SingleSelectionModel<Tab>){
        tabs.forEachIndexed { index, tab ->
            if (selectionModel.selectedIndex != index) {
                ((tab.graphic) as HBox).opacity = 0.7
            } else {
                ((tab.graphic) as HBox).opacity = 1.0
            }
        }
    }
    /**
     * Selects the tab matching the current classification
     */
    fun refreshTabSelection(){
        // If no item matches the current id, the selection and opacities stay as they are.
        val tabToBeSelected = tabDisplayItemList.firstOrNull { it.id == State.getInstance().currentClassificationId }

        tabToBeSelected?.let {
            val selectionModel = (root as JFXTabPane).selectionModel
            selectionModel.select(it.index)
            toggleTabSelectionColor((root as JFXTabPane).tabs, selectionModel)
        }
    }
    /**
     * Refreshes the tab labels
     */
    fun refreshTabs(){
        (root as JFXTabPane).tabs.forEachIndexed { index, tab ->
            val tabLabel = ((tab.graphic) as HBox).children.lastOrNull() as? Label ?: return@forEachIndexed
            // If no item has this index, the title is null and the label text is cleared.
            val tabDisplayItem = tabDisplayItemList.firstOrNull { it.index == index }
            tabLabel.text = tabDisplayItem?.title
        }
    }
}
