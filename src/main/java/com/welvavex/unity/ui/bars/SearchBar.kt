/*
 * Builds a JavaFX search header: a text field with search icon and clear button, a cancel button,
 * and an optional row of radio buttons that picks the search type. Each text change updates the
 * clear button, stores the text in searchFor, writes the current search type to the shared State
 * and calls onPrepareSearch, then a coroutine waits 500 ms and calls onPerformSearch only if the
 * text has not changed since. The flags isPreparingToPresent and isPreparingToDismiss let
 * willPresent, cancelSearch and the cancel button change the text without the listener starting a
 * search. Switching the search type re-runs the search for the current text at once.
 */
package com.welvavex.unity.ui.bars

import com.jfoenix.controls.JFXRadioButton
import com.jfoenix.controls.JFXTextField
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.isHidden
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.State.SearchType
import com.welvavex.unity.ui.utils.addOnScreenKeyboardSupport

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onPrepareSearch runs on every accepted text change, and onPerformSearch receives the debounced
 * text; onDismiss runs when the cancel button is pressed.
 */
class SearchBar(
    private val onPrepareSearch: () -> Unit,
    private val onPerformSearch: (String) -> Unit,
    val onDismiss: () -> Unit,
    val styleParameters: SearchBarStyleParameters = SearchBarStyleParameters()
) {

    /**
     * These nodes are assigned inside the init block's apply lambdas, which is why they need no
     * initial value.
     */
    var root: Node
    var searchTypeBar: Node
    var domainItemRadioButton: JFXRadioButton
    var cancelButton: RaisedButton
    private var searchField: JFXTextField
    private lateinit var clearButton: RaisedButton
    private var searchTypeGroup: ToggleGroup

    /**
     * Latest text seen by the listener; the debounce compares against it, and a search-type change
     * re-searches with it.
     */
    private var searchFor = ""
    private var isPreparingToPresent = false
    private var isPreparingToDismiss = false

    /**
     * The flag is raised around clear() so that emptying the field neither calls onPrepareSearch
     * nor queues a search; dismissal is also reset so that later typing searches again.
     */
    fun willPresent() {
        isPreparingToPresent = true
        isPreparingToDismiss = false
        searchField.clear()

        // Deferred to a later pulse of the JavaFX application thread, after the current handler
        // finishes.
        Platform.runLater {
            searchField.requestFocus()
        }
        isPreparingToPresent = false
    }

    fun cancelSearch(){
        // With isPreparingToPresent set, the listener returns early for the setText below, so the
        // clear button is hidden here directly.
        isPreparingToDismiss = true
        isPreparingToPresent = true
        searchField.setText("")
        clearButton.isDisable = true
        clearButton.isHidden = true
        searchFor = ""

    }

    init {
        root = BorderPane().apply {
            backgroundColor = styleParameters.searchViewBackgroundColor

            // region top bar - search input
            top = BorderPane().apply {
                // Equal min, pref and max pin the top bar at exactly 48 px.
                minHeight = 48.0
                prefHeight = 48.0
                maxHeight = 48.0

                // region left empty box
                left = HBox().apply {
                    backgroundColor = styleParameters.searchViewBackgroundColor
                    padding = EdgeInsets.only(8.0)
                }
                // endregion

                // region center search input box
                center = BorderPane().apply {
                    // Icon color is grey if background is not blue
                    val fillColor = if (styleParameters.isBackgroundBlue)
                        Colors.welvavexGray
                    else
                        Colors.grey[600]

                    minHeight = 36.0
                    prefHeight = 36.0
                    maxHeight = 36.0
                    if (styleParameters.isBackgroundBlue) {
                        styleClass.add("search-input-field")
                    } else {
                        styleClass.add("search-input-field-white")
                    }
                    backgroundColor = Colors.white

                    // Search Field Label
                    left = RaisedButton().apply {
                        graphic = Icon(Icons.search, "22", fillColor)
                        padding = EdgeInsets.symmetric(horizontal = 4.0)
                        alignment = Alignment.center
                        prefHeight = 40.0
                        BorderPane.setMargin(this, EdgeInsets.symmetric(horizontal = 4.0))
                    }

                    // Search Field
                    center = JFXTextField().apply {
                        searchField = this
                        promptText = styleParameters.searchPromptText
                        addOnScreenKeyboardSupport()
                        // Runs for every text change, including programmatic clear() and setText
                        // calls.
                        textProperty().addListener { _, _, newValue ->
                            if (isPreparingToPresent) return@addListener

                            clearButton.isDisable = newValue.isEmpty()
                            clearButton.isHidden = newValue.isEmpty()

                            searchFor = newValue

                            // Written before onPrepareSearch so the callback can read the
                            // up-to-date type from State.
                            State.getInstance().searchType = getCurrentSearchType()
                            if(!isPreparingToDismiss) onPrepareSearch()


                            // Delay for 0.5sec, only search if no typing happen during that time
                            GlobalScope.launch {
                                delay(500)

                                if (newValue == searchFor && !isPreparingToDismiss) {
                                    LogUtils.i("REQUESTING SEARCH: $newValue")
                                    onPerformSearch(newValue)
                                } else {
                                    LogUtils.i("REJECTING SEARCH: $newValue")
                                }
                            }
                        }
                        if (styleParameters.isBackgroundBlue) {
                            styleClass.add("search-text-input")
                        } else {
                            styleClass.add("search-text-input-grey")
                        }
                        BorderPane.setMargin(this, EdgeInsets.symmetric(vertical = 8.0, horizontal = 4.0))
                    }

                    // Clear Button
                    right = RaisedButton().apply {
                        // Assigned after the text field's listener is installed; the listener
                        // reads it only once the text changes.
                        clearButton = this
                        graphic = Icon(Icons.close, "20", fillColor)
                        setOnAction {
                            // Goes through the text listener with an empty value: the button hides
                            // itself, and if the field is still empty 500 ms later,
                            // onPerformSearch("") is called.
                            searchField.clear()
                        }
                        isDisable = true
                        isHidden = true
                        prefHeight = 40.0
                        alignment = Alignment.centerRight
                        prefWidth = 45.0
                        padding = EdgeInsets.symmetric(horizontal = 4.0)
                        BorderPane.setMargin(this, EdgeInsets.symmetric(horizontal = 4.0))
                    }
                }
                // endregion

                right = HBox().apply {
                    backgroundColor = styleParameters.searchViewBackgroundColor
                    alignment = Alignment.centerRight
                    spacing = 8.0

                    children.add(RaisedButton().apply {
                        cancelButton = this
                        text = styleParameters.cancelButtonText
                        textColor = styleParameters.cancelButtonTextColor
                        padding = EdgeInsets.symmetric(vertical = 8.0, horizontal = 16.0)
                        setOnAction {
                            // Raised before the text is emptied so the listener skips
                            // onPrepareSearch and the pending coroutine rejects the search; it
                            // stays raised until willPresent resets it.
                            isPreparingToDismiss = true
                            searchField.text = ""
                            onDismiss()
                        }
                    })

                    padding = EdgeInsets.only(8.0)
                }
            }
            // endregion

            // region bottom bar - search type selection
            bottom = HBox().apply {
                searchTypeBar = this
                minHeight = 48.0
                prefHeight = 48.0
                maxHeight = 48.0
                alignment = Pos.CENTER
                spacing = 24.0

                // Binding managed to visible lets the hidden bar take no layout space, so the
                // header shrinks by these 48 px.
                isVisible = false
                managedProperty().bind(visibleProperty())

                searchTypeGroup = ToggleGroup().apply {
                    // Changing the selection re-runs the search immediately, without the 500 ms
                    // debounce. oldValue is null for the first selection made at construction
                    // (isSelected = true below), so that one only writes the type to State.
                    selectedToggleProperty().addListener { _, oldValue, newValue ->
                        State.getInstance().searchType = newValue.userData as SearchType

                        if (oldValue != null && searchFor.isNotEmpty()) {
                            onPrepareSearch()
                            GlobalScope.launch {
                                onPerformSearch(searchFor)
                            }
                        }
                    }
                }

                children.addAll(
                    JFXRadioButton().apply {
                        domainItemRadioButton = this
                        text = getText(R.string.search_type_workorder)
                        toggleGroup = searchTypeGroup
                        selectedColor = Colors.white.fx
                        unSelectedColor = Colors.white.fx
                        textFill = Colors.white.fx
                        // The listener and getCurrentSearchType read the type back from userData,
                        // so every radio button in the group needs a SearchType here.
                        userData = SearchType.WORKORDERS
                        isSelected = true
                    },
                    JFXRadioButton().apply {
                        text = getText(R.string.search_type_address)
                        toggleGroup = searchTypeGroup
                        selectedColor = Colors.white.fx
                        unSelectedColor = Colors.white.fx
                        textFill = Colors.white.fx
                        userData = SearchType.ADDRESS
                    },
                    JFXRadioButton().apply {
                        text = getText(R.string.search_type_assets)
                        toggleGroup = searchTypeGroup
                        selectedColor = Colors.white.fx
                        unSelectedColor = Colors.white.fx
                        textFill = Colors.white.fx
                        userData = SearchType.ASSETS
                    }
                )
            }
            // endregion
        }
    }

    /**
     * Only visibility changes; the button stays managed, so its space in the right box remains
     * reserved.
     */
    fun toggleCancelButton(showCancelButton: Boolean){
        cancelButton.isVisible=showCancelButton
    }
    /**
     * Also decides which type getCurrentSearchType reports, because a hidden bar forces ASSETS.
     */
    fun toggleSearchTypeBar(showSearchTypeBar: Boolean){
        searchTypeBar.isVisible = showSearchTypeBar
    }

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") =
        "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

    /**
     * While the type bar is hidden the radio selection is ignored, so text searches then always
     * use ASSETS.
     */
    private fun getCurrentSearchType(): SearchType {
        return if(searchTypeBar.isVisible)
            searchTypeGroup.selectedToggle.userData as SearchType
        else SearchType.ASSETS
    }

    companion object {
        val BACKGROUND_COLOUR = Colors.welvavexModusBlue
    }
}
