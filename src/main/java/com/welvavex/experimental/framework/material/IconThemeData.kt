package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.ui.Color

/**
 *
 * @param color The default color for icons.
 * @param opacity The default opacity for icons. The alpha channel of [color] is multiplied by
 *  this value.
 * @param size The default size for icons.
 */
class IconThemeData(
    val color: Color = Colors.black,
    val opacity: Double = 1.0,
    val size: Double = 24.0
)
