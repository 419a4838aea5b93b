package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.ui.TextStyle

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

/**
 * Dark-text theme: black54 for display sizes and caption, black87 for the rest. Each fontVariation
 * must name a bundled file, since fxFont resolves "/Roboto/Roboto-<variation>.ttf".
 */
val blackMountainView: TextTheme =
  TextTheme(
    display4 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 112.0,
      fontVariation = "Light",
      color = Colors.black54
    ),
    display3 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 56.0,
      fontVariation = "Regular",
      color = Colors.black54
    ),
    display2 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 45.0,
      fontVariation = "Regular",
      color = Colors.black54
    ),
    display1 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 34.0,
      fontVariation = "Regular",
      color = Colors.black54
    ),
    headline = TextStyle(
      fontFamily = "Roboto",
      fontSize = 24.0,
      fontVariation = "Regular",
      color = Colors.black87
    ),
    title = TextStyle(
      fontFamily = "Roboto",
      fontSize = 20.0,
      fontVariation = "Medium",
      color = Colors.black87
    ),
    subhead = TextStyle(
      fontFamily = "Roboto",
      fontSize = 16.0,
      fontVariation = "Regular",
      color = Colors.black87
    ),
    body2 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 14.0,
      fontVariation = "Medium",
      color = Colors.black87
    ),
    body1 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 14.0,
      fontVariation = "Regular",
      color = Colors.black87
    ),
    caption = TextStyle(
      fontFamily = "Roboto",
      fontSize = 12.0,
      fontVariation = "Regular",
      color = Colors.black54
    ),
    button = TextStyle(
      fontFamily = "Roboto",
      fontSize = 14.0,
      fontVariation = "Medium",
      color = Colors.black87
    )
  )

/**
 * Same sizes and variations as blackMountainView, with only the colors swapped to white70 and
 * white; keep the two tables in step.
 */
val whiteMountainView: TextTheme =
  TextTheme(
    display4 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 112.0,
      fontVariation = "Light",
      color = Colors.white70
    ),
    display3 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 56.0,
      fontVariation = "Regular",
      color = Colors.white70
    ),
    display2 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 45.0,
      fontVariation = "Regular",
      color = Colors.white70
    ),
    display1 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 34.0,
      fontVariation = "Regular",
      color = Colors.white70
    ),
    headline = TextStyle(
      fontFamily = "Roboto",
      fontSize = 24.0,
      fontVariation = "Regular",
      color = Colors.white
    ),
    title = TextStyle(
      fontFamily = "Roboto",
      fontSize = 20.0,
      fontVariation = "Medium",
      color = Colors.white
    ),
    subhead = TextStyle(
      fontFamily = "Roboto",
      fontSize = 16.0,
      fontVariation = "Regular",
      color = Colors.white
    ),
    body2 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 14.0,
      fontVariation = "Medium",
      color = Colors.white
    ),
    body1 = TextStyle(
      fontFamily = "Roboto",
      fontSize = 14.0,
      fontVariation = "Regular",
      color = Colors.white
    ),
    caption = TextStyle(
      fontFamily = "Roboto",
      fontSize = 12.0,
      fontVariation = "Regular",
      color = Colors.white70
    ),
    button = TextStyle(
      fontFamily = "Roboto",
      fontSize = 14.0,
      fontVariation = "Medium",
      color = Colors.white
    )
  )
