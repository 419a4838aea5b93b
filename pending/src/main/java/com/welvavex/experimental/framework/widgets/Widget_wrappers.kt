package com.welvavex.experimental.framework.widgets

import com.jfoenix.controls.JFXRadioButton
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.ui.Color
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import javafx.beans.binding.Bindings
import javafx.beans.binding.NumberExpression
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Region

// Width subtracted from bound widths on Windows only
val REDUCED_WIDTH_HACK: Double = if (Platform.isWindows()) 15.0 else 0.0

/**
 * Hiding keeps the node in layout, so it still takes its space.
 */
inline var Node.isHidden: Boolean
    get() = !isVisible
    set(value) {
        isVisible = !value
    }

var Region.backgroundColor: Color
    get() = Colors.white
    set(value) {
        background = Background(BackgroundFill(value.fx, CornerRadii.EMPTY, Insets.EMPTY))
    }

fun Region.bindWidths(property: NumberExpression, ratio: Double = 1.0, limit: Double = Double.MAX_VALUE) {
    // Pref and min widths share one formula, so the region never shrinks below it. Example:
    // property 400, ratio 0.5, limit 150 gives min(200, 150) = 150, then 135 on Windows.
    prefWidthProperty().bind(Bindings.min(property.multiply(ratio), limit).subtract(REDUCED_WIDTH_HACK))
    minWidthProperty().bind(Bindings.min(property.multiply(ratio), limit).subtract(REDUCED_WIDTH_HACK))
}

var Button.textColor: Color
    get() = Colors.black
    set(value) {
        textFill = value.fx
    }

var Button.textId: Int
    get() = 0
    set(value) {
        // Button labels are upper-cased; Label and radio button text keep the resource's casing.
        text = (Platform.getInstance() as FxPlatform).getString(value).toUpperCase()
    }

var Label.textColor: Color
    get() = Colors.black
    set(value) {
        textFill = value.fx
    }

var Label.textId: Int
    get() = 0
    set(value) {
        text = (Platform.getInstance() as FxPlatform).getString(value)
    }
var JFXRadioButton.textId: Int
    get() = 0
    set(value) {
        text = (Platform.getInstance() as FxPlatform).getString(value)
    }
var DatePicker.date: java.util.Date
    get() = Date.from(Instant.from(value.atStartOfDay(ZoneId.systemDefault())))
    set(value) {
        // Time of day is dropped, so a Date at 23:30 reads back as that day's midnight.
        val localDate: LocalDate = value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        this.value = localDate
    }

var Int.text: String
    get() = Platform.getInstance().getString(this)
    // Assigning has no effect
    set(value) {
    }

/**
 * Args are spread so each one reaches getString as its own format argument.
 */
fun Int.text(vararg args: Any): String = Platform.getInstance().getString(this, *args)
