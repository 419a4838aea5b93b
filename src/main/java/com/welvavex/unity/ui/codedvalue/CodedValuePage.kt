/*
 * Lets the user pick one or several coded values for a custom field from a searchable list.
 * onCreate matches the field's current value against its spinner items and, in multi-select mode,
 * marks each match as true in selectedIndexes. _buildNode then builds a search bar, the list and
 * the buttons. The same map is handed to every CodedValueCell and read back by Save, which writes
 * the marked items' values into customFieldData.value. In single mode the cell callback writes one
 * value itself.
 */
package com.welvavex.unity.ui.codedvalue

import com.jfoenix.controls.JFXListView
import com.jfoenix.controls.JFXTextField
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.CustomFieldSpinnerItem
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport

import java.io.Serializable

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.SelectionMode
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.util.Callback

/**
 * multiSelect sets the list's selection mode and whether a Save button is shown. hideAction runs
 * on every path that closes the page, and saveAction runs only from Save, before the value is
 * written.
 */
internal class CodedValuePage(val multiSelect: Boolean,
                             val customFieldData: CustomFieldData,
                             val hideAction: () -> Unit,
                             val saveAction: () -> Unit) : Screen() {

    private lateinit var searchField: JFXTextField
    private lateinit var listView: JFXListView<CustomFieldSpinnerItem>
    private lateinit var clearButton: Button
    private var selectedItems: List<CustomFieldSpinnerItem> = ArrayList()
    /**
     * Keyed by item, so marking the same item twice keeps one entry. Only entries holding true are
     * saved.
     */
    private val selectedIndexes = HashMap<CustomFieldSpinnerItem, Boolean>()

    /**
     * Starts as the full item list. The !! throws at construction if spinnerItems is null.
     */
    private var filteredCodedValues: List<CustomFieldSpinnerItem> = customFieldData.spinnerItems!!

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") =
            "Images/${xcassetName}.xcassets/${this}.imageset/${this}${nameSuffix}.png"

    override fun onCreate() {
        selectedItems = getSelectedValues(customFieldData)
        selectedIndexes.clear()
        // Only multi-select pre-marks items. In single mode the resolved selection is not put into
        // the map.
        if (multiSelect) {
            if (selectedItems.size > 0) {
                for (i in 0 until customFieldData.spinnerItems!!.size) {
                    val item = customFieldData.spinnerItems[i]
                    if (selectedItems.contains(item)) {
                        selectedIndexes[item] = true
                    }
                }
            }
        }
    }

    override fun _buildNode(context: BuildContext): Node {
        val pane = BorderPane().apply {
            prefWidth = 400.0
        }

        val topPane = BorderPane().apply {
            RaisedButton().apply {
                graphic = ImageView(Image("menu_search_normal".imageUrl("Menu")))
                        .apply {
                            fitWidth = 18.0
                            fitHeight = 18.0
                            opacity = 30.0
                        }
                padding = EdgeInsets.all(4.0)
                alignment = Alignment.center
                prefHeight = 35.0
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0, 4.0))
                left = this
            }

            searchField = JFXTextField().apply {
                promptText = "Search"
                addOnScreenKeyboardSupport()
                // Each text change refilters the full list, not the previous result, with a
                // case-insensitive substring test. For example, "ab" keeps "Cable". Empty text
                // matches every item and disables Clear. The listener uses listView and
                // clearButton, which are assigned further down, so it relies on the text not
                // changing before then.
                textProperty().addListener { _, _, newValue ->
                    filteredCodedValues = customFieldData.spinnerItems!!.filter { codedValue ->
                        codedValue.displayValue.contains(newValue, true)
                    }
                    listView.items.setAll(filteredCodedValues)
                    clearButton.isDisable = newValue.isEmpty()
                }
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0, 4.0))
                center = this
            }

            clearButton = RaisedButton().apply {
                text = "Clear"
                onAction = EventHandler {
                    // Clearing the text fires the listener above, which restores the full list and
                    // disables this button.
                    searchField.clear()
                }
                isDisable = true
                prefHeight = 35.0
                prefWidth = 75.0
                BorderPane.setMargin(this, EdgeInsets.symmetric(8.0, 4.0))
                right = this
            }
            pane.top = this
        }


        listView = JFXListView<CustomFieldSpinnerItem>().apply {
            prefHeight = 400.0
            selectionModel.selectionMode = if (multiSelect) SelectionMode.MULTIPLE else SelectionMode.SINGLE
            cellFactory = Callback {
                // Every cell shares selectedIndexes. The callback stores the chosen item's value
                // as the field value and closes the page at once.
                CodedValueCell(multiSelect, selectedIndexes) {
                    customFieldData.value = it.value
                    hideAction()
                }
            }

            items.setAll(filteredCodedValues)
            pane.center = this

        }

        HBox().apply {
            alignment = Alignment.center

            children.also {
                RaisedButton().apply {
                    setTextId(R.string.cancel)
                    padding = EdgeInsets.all(8.0)
                    onAction = EventHandler { hideAction() }
                    HBox.setMargin(this, EdgeInsets.all(8.0))
                }.also {
                    children.add(it)
                }

                if (multiSelect) {
                    RaisedButton().apply {
                        setTextId(R.string.save)
                        padding = EdgeInsets.all(8.0)
                        onAction = EventHandler {
                            // saveAction runs before customFieldData.value is replaced.
                            saveAction()
                            // Keeps only the true entries, e.g. {A: true, B: false} saves
                            // [A.value]. The order follows HashMap iteration, not list order. If
                            // nothing is marked, the value becomes null.
                            val filteredItems = selectedIndexes.filter { it.value }
                            if (filteredItems.isNotEmpty()) {
                                customFieldData.value = ArrayList(filteredItems.keys.map { it.value })
                            } else {
                                customFieldData.value = null
                            }

                            hideAction()
                        }
                        HBox.setMargin(this, EdgeInsets.all(8.0))
                    }.also {
                        children.add(it)
                    }
                }
            }
            pane.bottom = this
        }

        return pane
    }

    private fun findWithValue(customFieldDataList: List<CustomFieldSpinnerItem>, value: Serializable?): CustomFieldSpinnerItem? {
        // A null value returns null. Otherwise the first item whose value equals it wins. Failing
        // that, the first item whose display text equals it is used, so a stored label still
        // resolves.
        value?.apply {
            // first try to match the item values
            customFieldDataList.firstOrNull { it.value != null && it.value == this }?.apply {
                return this
            }
            // if not found, see if the value matches a display value in the list
            return customFieldDataList.firstOrNull { it.displayValue != null && it.displayValue == this }
        }

        return null
    }

    private fun getSelectedValues(fieldData: CustomFieldData): List<CustomFieldSpinnerItem> {

        val customFieldDataList = mutableListOf<CustomFieldSpinnerItem>()

        // A list value is resolved entry by entry. Entries with no matching item are logged and
        // skipped, so the result can be shorter than the stored list.
        if (fieldData.value is List<*>) {
            for (listItemValue in fieldData.value as List<Serializable>) {
                val item = findWithValue(fieldData.spinnerItems, listItemValue)
                item?.apply {
                    customFieldDataList.add(this)
                } ?: run {
                    LogUtils.w("Unable to find drop down list item for attribute: ${fieldData.attributeDefinition} list item value ${listItemValue}")
                }
            }
        } else {
            // A single value that is null or unmatched yields an empty list and a warning.
            findWithValue(fieldData.spinnerItems, fieldData.value)?.apply {
                customFieldDataList.add(this)
            } ?: run {
                LogUtils.w("Unable to find drop down list item for attribute: ${fieldData.attributeDefinition} value ${fieldData.value}")
            }
        }

        return customFieldDataList
    }

}
