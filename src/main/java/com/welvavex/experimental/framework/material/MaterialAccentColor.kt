package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.painting.ColorSwatch
import com.welvavex.experimental.framework.ui.Color

/**
 * An class which defines a material color with the five pre-defined "accent" shades
 * in addition to the full color swatch that [ColorSwatch] provides.
 * The "accent" shades are labelled 50, 100, 200, 400, and 700.
 * See also:
 * * <https://material.io/design/color/>
 * * [Colors], which defines all of the standard material colors.
 */
class MaterialAccentColor(primary: Long, swatch: Map<Int, Color>) :
    ColorSwatch<Int>(primary, swatch) {
    /// All of the 5 accent swatch colors.
    /// identical to index 50
    val shade50: Color? get() = swatch[50]

    /// identical to index 100
    val shade100: Color? get() = swatch[100]

    /// identical to index 200
    val shade200: Color? get() = swatch[200]

    /// identical to index 400
    val shade400: Color? get() = swatch[400]

    /// identical to index 700
    val shade700: Color? get() = swatch[700]

}
