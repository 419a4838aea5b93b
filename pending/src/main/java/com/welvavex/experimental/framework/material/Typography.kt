package com.welvavex.experimental.framework.material

/**
 * Defines a font theme as Typography.
 *
 * This class contains a set of color-independent [TextTheme]s defining the font
 * for headlines, body-texts and etc. The names are self-explanatory, but the visual
 * presentation of the aliased names are also recommended. Please consult the
 * design spec
 * https://material.io/design/typography/the-type-system.html
 *
 * To override the default font theme in a theme data, use [ThemeData.fontTheme]
 * or use [ThemeData.copyWith].
 *
 * The [black] field should be used when an app is using the light theme,
 * and  the [white] field should be used when in dark mode. For example,
 * [ThemeData.light] uses the [black] field of the default
 * typography [ThemeData.typography], and [ThemeData.dark] uses the
 * [white] field.
 */
class Typography(

    val black: TextTheme = blackMountainView,
    val white: TextTheme = whiteMountainView
)
