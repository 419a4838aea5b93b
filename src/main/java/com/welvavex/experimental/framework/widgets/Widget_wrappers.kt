/*
 * Extension properties and functions give JavaFX and JFoenix controls a property-style API for
 * visibility, background and text colour, localized text by resource id, picker dates and the
 * picker mark colour. Most setters have two function forms with distinct JVM names, so both
 * x.setFoo(v) and setFoo(x, v) calls resolve. Localized text comes from the Platform singleton's
 * getString, and the control setters cast it to FxPlatform first.
 */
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
import javafx.scene.control.ComboBoxBase
import javafx.scene.control.DatePicker
import javafx.scene.control.Label
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.Region

// Width subtracted from bound widths on Windows only
val REDUCED_WIDTH_HACK: Double = if (Platform.isWindows()) 15.0 else 0.0

/**
 * isHidden is the inverse of isVisible. A hidden node still takes layout space unless it is also
 * unmanaged.
 */
inline var Node.isHidden: Boolean
    get() = !isVisible
    set(value) {
        isVisible = !value
    }

// Function forms of the properties here, as the callers name them: x.setHidden(v), setHidden(x, v).
// The property setters keep their JVM names, so these take others.
@JvmName("setHiddenOf")
fun Node.setHidden(value: Boolean) { isHidden = value }

@JvmName("setHiddenOn")
fun setHidden(node: Node, value: Boolean) { node.isHidden = value }

/**
 * The setter is renamed because it would otherwise share the JVM name setHidden(Node, boolean)
 * with isHidden's setter.
 */
var Node.hidden: Boolean
    get() = isHidden
    @JvmName("setHiddenTo") set(value) { isHidden = value }

/**
 * The getter never reads the background and always returns Colors.white. The setter replaces the
 * whole Background with one square fill that has no insets.
 */
var Region.backgroundColor: Color
    get() = Colors.white
    set(value) {
        background = Background(BackgroundFill(value.fx, CornerRadii.EMPTY, Insets.EMPTY))
    }

@JvmName("setBackgroundColorOf")
fun Region.setBackgroundColor(value: Color) { backgroundColor = value }

@JvmName("setBackgroundColorOn")
fun setBackgroundColor(region: Region, value: Color) { region.backgroundColor = value }

/**
 * Both widths stay bound to min(property × ratio, limit) − REDUCED_WIDTH_HACK and follow changes
 * to property. For example, 800 × 0.5 = 400 is capped at 300, which gives 285 on Windows. Setting
 * either width directly afterwards throws, because bound properties can't be set.
 */
fun Region.bindWidths(property: NumberExpression, ratio: Double = 1.0, limit: Double = Double.MAX_VALUE) {
    prefWidthProperty().bind(Bindings.min(property.multiply(ratio), limit).subtract(REDUCED_WIDTH_HACK))
    minWidthProperty().bind(Bindings.min(property.multiply(ratio), limit).subtract(REDUCED_WIDTH_HACK))
}

/**
 * The getter always returns Colors.black, whatever was assigned.
 */
var Button.textColor: Color
    get() = Colors.black
    set(value) {
        textFill = value.fx
    }

@JvmName("setTextColorOf")
fun Button.setTextColor(value: Color) { textColor = value }

@JvmName("setTextColorOn")
fun setTextColor(button: Button, value: Color) { button.textColor = value }

/**
 * The setter upper-cases the looked-up string in the default locale. The cast throws
 * ClassCastException if the platform instance is not an FxPlatform. The getter always returns 0.
 */
var Button.textId: Int
    get() = 0
    set(value) {
        text = (Platform.getInstance() as FxPlatform).getString(value).toUpperCase()
    }

@JvmName("setTextIdOf")
fun Button.setTextId(value: Int) { textId = value }

@JvmName("setTextIdOn")
fun setTextId(button: Button, value: Int) { button.textId = value }

var Label.textColor: Color
    get() = Colors.black
    set(value) {
        textFill = value.fx
    }

@JvmName("setTextColorOf")
fun Label.setTextColor(value: Color) { textColor = value }

@JvmName("setTextColorOn")
fun setTextColor(label: Label, value: Color) { label.textColor = value }

/**
 * Unlike the Button version, the text is kept as looked up, not upper-cased.
 */
var Label.textId: Int
    get() = 0
    set(value) {
        text = (Platform.getInstance() as FxPlatform).getString(value)
    }

@JvmName("setTextIdOf")
fun Label.setTextId(value: Int) { textId = value }

@JvmName("setTextIdOn")
fun setTextId(label: Label, value: Int) { label.textId = value }
var JFXRadioButton.textId: Int
    get() = 0
    set(value) {
        text = (Platform.getInstance() as FxPlatform).getString(value)
    }
/**
 * Conversions use the system default zone. Setting a Date drops its time of day, and reading gives
 * that day's midnight. Reading while the picker has no value throws.
 */
var DatePicker.date: java.util.Date
    get() = Date.from(Instant.from(value.atStartOfDay(ZoneId.systemDefault())))
    set(value) {
        val localDate: LocalDate = value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        this.value = localDate
    }

/**
 * The accent colour JFoenix pickers had; on the plain JavaFX pickers it colours the arrow
 * (calendar) mark.
 */
var ComboBoxBase<*>.defaultColor: javafx.scene.paint.Color
    get() = properties["defaultColor"] as? javafx.scene.paint.Color ?: javafx.scene.paint.Color.BLACK
    set(value) {
        properties["defaultColor"] = value
        // Each channel (0.0–1.0) is scaled to 0–255, truncated and joined with ", ", so pure red
        // gives "255, 0, 0". Opacity is dropped, and the whole inline style is replaced.
        val rgb = listOf(value.red, value.green, value.blue).joinToString { (it * 255).toInt().toString() }
        style = "-fx-mark-color: rgb($rgb);"
    }

/**
 * Unlike the control setters, this lookup uses Platform without casting to FxPlatform.
 */
var Int.text: String
    get() = Platform.getInstance().getString(this)
    // Assigning has no effect
    set(value) {
    }

@JvmName("getTextOf")
fun getText(id: Int): String = id.text

@JvmName("getTextOfId")
fun Int.getText(): String = text

/**
 * The args are passed on to getString for formatting.
 */
fun Int.text(vararg args: Any): String = Platform.getInstance().getString(this, *args)

@JvmName("textOf")
fun text(id: Int, vararg args: Any): String = id.text(*args)
