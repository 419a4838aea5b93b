/*
 * Wraps a Long color value, which is converted on every access to a JavaFX color and, from that,
 * to an ArcGIS ARGB value; fromARGB packs four channels into one Int.
 */
package com.welvavex.experimental.framework.ui

import com.esri.arcgisruntime.symbology.ColorUtil
import com.welvavex.experimental.framework.widgets.ColorsUtil

open class Color(val value: Long) {
    val fx: javafx.scene.paint.Color get() = ColorsUtil.getFxColor(this)

    val gis get() = ColorUtil.colorToArgb(ColorsUtil.getFxColor(this))

    companion object {
        @JvmStatic
        fun fromARGB(a: Int, r: Int, g: Int, b: Int): Int {
            // Each channel is masked to 8 bits before shifting, so (255, 255, 0, 0) packs to
            // 0xFFFF0000, which is a negative Int.
            val A = (a and 0xff shl 24) // alpha component.
            val R = (r and 0xff shl 16) // red component.
            val G = (g and 0xff shl  8) // green component.
            val B = (b and 0xff shl  0) // blue component.
            return (A or R or G or B) and 0xFFFFFFFF.toInt()
        }
    }
}
