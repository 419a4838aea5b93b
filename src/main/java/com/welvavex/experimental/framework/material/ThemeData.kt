package com.welvavex.experimental.framework.material

/**
 * The colors and typographic choices of a [Theme]. The light theme: [textTheme] is the
 * [Typography.black] text of [typography].
 */
class ThemeData(
    val typography: Typography = Typography(),
    val textTheme: TextTheme? = typography.black
)
