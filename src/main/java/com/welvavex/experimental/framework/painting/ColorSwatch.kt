/*
 * Extends Color with a keyed map of colors; indexing a missing key throws NullPointerException.
 */
package com.welvavex.experimental.framework.painting

import com.welvavex.experimental.framework.ui.Color

open class ColorSwatch<T>(primary: Long, val swatch: Map<T, Color>) : Color(primary) {
    operator fun get(index: T): Color {
        return swatch[index]!!
    }
}
