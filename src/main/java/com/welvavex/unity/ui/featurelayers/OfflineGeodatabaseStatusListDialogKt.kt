/*
 * Package-level helpers for image paths and thin dividers, compiled into a class with a fixed name
 * for Java callers.
 */
@file:JvmName("OfflineGeodatabaseStatusListDialogKt")

package com.welvavex.unity.ui.featurelayers

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import javafx.geometry.Orientation
import javafx.scene.control.Separator

internal fun String.imageUrl(
        xcassetName: String = "General",
        nameSuffix: String = "@1x"
) = "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"

/**
 * Equal min and max heights fix the line at 0.5 px, and it is drawn in the status bar colour.
 */
internal fun divider(): Separator = Separator(Orientation.HORIZONTAL).apply {
    maxHeight = 0.5
    minHeight = 0.5
    setBackgroundColor(Colors.statusBarColor)
}
