package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.painting.ColorSwatch
import com.welvavex.experimental.framework.ui.Color

// Unlike [ColorSwatch] which understands the arrangement of the shades in the swatch,
// [MaterialColor] knows that the indeces stand for specific color values.
//
// Note, [MaterialColor] constructor must be called with ARGB-formatted integers.
class MaterialColor(primary: Long, swatch: Map<Int, Color>) :
    ColorSwatch<Int>(primary, swatch) {

    /// All of the 10 primary swatch colors.
    /// identical to index 50
    val shade50: Color? get() = swatch[50]

    /// identical to index 100
    val shade100: Color? get() = swatch[100]

    /// identical to index 200
    val shade200: Color? get() = swatch[200]

    /// identical to index 300
    val shade300: Color? get() = swatch[300]

    /// identical to index 400
    val shade400: Color? get() = swatch[400]

    /// identical to index 500
    val shade500: Color? get() = swatch[500]

    /// identical to index 600
    val shade600: Color? get() = swatch[600]

    /// identical to index 700
    val shade700: Color? get() = swatch[700]

    /// identical to index 800
    val shade800: Color? get() = swatch[800]

    /// identical to index 900
    val shade900: Color? get() = swatch[900]

}
