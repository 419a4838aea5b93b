package com.welvavex.unity.ui.utils

import com.jfoenix.controls.JFXSnackbar
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.textColor
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.util.Duration

object CityworksSnackBar {
	private const val SNACKBAR_KEY = "cityworksSnackBar"

	/**
	 * Shows a snackbar with custom style
	 * @param rootPane Root Pane which will show the snackbar
	 * @param snackBarText Text to show in the snackbar
	 * @param duration Duration to show the snackbar
	 */
	fun show(rootPane: Pane, snackBarText: String, duration: Int) {
		// Duration codes: 0 shows for 2 seconds, 1 for 3.5 seconds, 2 stays until dismissed, and
		// any other value falls back to 2 seconds.
		val snackBarTimeout = when (duration) {
			0 -> Duration.seconds(2.0)
			1 -> Duration.seconds(3.5)
			2 -> Duration.INDEFINITE
			else -> Duration.seconds(2.0)
		}
		// One snackbar is kept per root pane and reused, so the dismiss button below closes the one
		// currently showing.
		val snackbar = rootPane.properties.getOrPut(SNACKBAR_KEY) { JFXSnackbar(rootPane) } as JFXSnackbar
		val content = BorderPane().apply {
			backgroundColor = Colors.welvavexModusPaleGreen
			style =
				"-fx-border-style: solid solid solid solid;-fx-border-width: 1;-fx-border-color: #1E8A44;"
		}
		val textLabel = Label().apply {
			alignment = Pos.CENTER
			padding = EdgeInsets.symmetric(10.0, 15.0)
			text = snackBarText
			isWrapText = true
			textColor = Colors.welvavexGray
			font = Font.font("Helvetica", FontWeight.SEMI_BOLD, 18.0)
		}
		content.left = textLabel
		val dismissButton = RaisedButton().apply {
			BorderPane.setAlignment(this, Pos.CENTER)
			alignment = Pos.CENTER
			padding = EdgeInsets.symmetric(10.0, 15.0)
			text = "X"
			isWrapText = true
			backgroundColor = Colors.transparent
			textColor = Colors.welvavexGray
			font = Font.font("Helvetica", FontWeight.SEMI_BOLD, 18.0)
			// With code 2 there is no timeout, so this click is what removes the snackbar.
			setOnMouseClicked {
				snackbar.close()
			}
		}
		content.right = dismissButton
		// Passing null adds no JFoenix action button; the X button inside the content plays that
		// role.
		snackbar.enqueue(
			JFXSnackbar.SnackbarEvent(
				content,
				snackBarTimeout,
				null
			)
		)
	}
}
