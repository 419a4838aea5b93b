/*
 * Builds a fixed 45-pixel-high search bar from a disabled search-icon button, a text field and a
 * clear button. Every change to the field's text shows or hides the clear button and passes the
 * new text to onSearchQueryChanged. Pressing the clear button empties the field, and that change
 * goes through the same listener, so the callback then receives an empty string.
 */
package com.welvavex.unity.ui.utils

import com.jfoenix.controls.JFXTextField
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Icon
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.isHidden
import com.welvavex.unity.R
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.layout.BorderPane

class FXSearchField(onSearchQueryChanged: (String) -> Unit) {

	var root: BorderPane

	private var searchField: JFXTextField
	/**
	 * Assigned only in the right-hand block of init, after the text listener that reads it is
	 * registered; this works because that listener runs only when the text changes, which happens
	 * after construction.
	 */
	private lateinit var clearButton: Button

	init {
		root = BorderPane().apply {
			backgroundColor = Colors.white
			minHeight = 45.0
			prefHeight = 45.0
			maxHeight = 45.0

			left = RaisedButton().apply {
				// Disabled so the search icon is decoration and does not react to clicks.
				isDisable = true
				graphic = Icon(Icons.search, "20", Colors.welvavexGray)
				padding = EdgeInsets.symmetric(horizontal = 4.0)
				alignment = Alignment.center
				prefHeight = 45.0

				BorderPane.setMargin(this, EdgeInsets.symmetric(horizontal = 4.0))
				BorderPane.setAlignment(this, Pos.CENTER)
			}
			center = JFXTextField().also {
				searchField = it
				it.promptText = R.string.search_hint.getText()
				it.addOnScreenKeyboardSupport()
				// Empty text disables and hides the clear button. For example, typing "a" enables
				// and shows it, and deleting back to "" disables and hides it again.
				it.textProperty().addListener { _, _, newValue ->
					clearButton.isDisable = newValue.isEmpty()
					clearButton.isHidden = newValue.isEmpty()
					onSearchQueryChanged(newValue)
				}
				it.styleClass.add("search-text-input")

				BorderPane.setMargin(it, EdgeInsets.symmetric(horizontal = 4.0))
				BorderPane.setAlignment(it, Pos.CENTER)
			}
			right = RaisedButton().also {
				clearButton = it
				it.graphic = Icon(Icons.close, "20", Colors.welvavexGray)
				it.setOnAction {
					searchField.clear()
				}
				it.isDisable = true
				it.isHidden = true

				it.prefHeight = 30.0
				it.alignment = Alignment.center
				it.prefWidth = 30.0

				BorderPane.setMargin(it, EdgeInsets.symmetric(horizontal = 4.0))
				BorderPane.setAlignment(it, Pos.CENTER)
			}
		}
	}
}
