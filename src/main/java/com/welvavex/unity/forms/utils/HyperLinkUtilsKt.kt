/*
 * Builds the non-editable TextArea used for link-free values so that its text can be selected and
 * copied. Its maximum width follows the stage width the same way as the labels beside it.
 */
@file:JvmName("HyperLinkUtilsKt")

package com.welvavex.unity.forms.utils

import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.unity.forms.attributetype.isReadOnly
import com.welvavex.unity.ui.Navigator
import javafx.scene.control.Control
import javafx.scene.control.TextArea

private val FONT_HEIGHT = 25.0

fun createCopyableLabel(labelText: String): Control {

    val viewWidth = Navigator.stage.widthProperty().value
    // The line count is the number of newlines plus one, so "a\nb" gives 2 and prefHeight 2*25+2 =
    // 52.
    val line = labelText.filter { it == '\n' }.length + 1

    return TextArea().apply {
        isEditable = false
        text = labelText
        maxWidth = if (isReadOnly()) (viewWidth - 380.0 - 260.0 - 20.0)
        else {
            (viewWidth - 260.0 - 20.0)
        }
        isWrapText = true
        styleClass.add("form-cell-copyable-value")
        padding = EdgeInsets.only(top = 8.0, bottom = 8.0)
        prefHeight = ((line * FONT_HEIGHT) + 2)
        prefWidth = -1.0
        minWidth = Double.NEGATIVE_INFINITY
        minHeight = Double.NEGATIVE_INFINITY
        maxHeight = Double.NEGATIVE_INFINITY
    }
}
