/*
 * Converts framework colours, CSS strings or packed ints to JavaFX Color values.
 */
package com.welvavex.experimental.framework.widgets

import javafx.scene.paint.Color

class ColorsUtil {
    companion object {
        fun getFxColor(color: com.welvavex.experimental.framework.ui.Color): Color {
            // The value is formatted as eight hex digits AARRGGBB. For 0x80FF0000, the web part is
            // "FF0000" and alpha is 128/255, about 0.5.
            val hexColorString = String.format("%08X", color.value)
            val webColor = hexColorString.drop(2)
            val alpha = hexColorString.substring(0, 2).toInt(16) / 255.0
            return Color.web(webColor, alpha)
        }

        fun getFxColor(webColor: String?): Color {
            // A null string falls back to opaque black instead of throwing.
            if (webColor == null) {
                return Color.BLACK
            }
            return Color.web(webColor, 1.0)
        }

        /**
         * Bits above 24 are masked away, so the result is always fully opaque.
         */
        fun intToColor(value: Int) : Color? {
            val r: Int = (value ushr 16) and 0xFF
            val g: Int = (value ushr 8) and 0xFF
            val b: Int = value and 0xFF
            return Color.rgb(r, g, b)
        }
    }
}
