/*
 * Declares module-internal highlight and splash colors for the light and dark themes, each built
 * from one ARGB value.
 */
package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.ui.Color

internal val kLightThemeHighlightColor: Color = Color(0x66BCBCBC)
internal val kLightThemeSplashColor: Color = Color(0x66C8C8C8)
internal val kDarkThemeHighlightColor: Color = Color(0x40CCCCCC)
internal val kDarkThemeSplashColor: Color = Color(0x40CCCCCC)
