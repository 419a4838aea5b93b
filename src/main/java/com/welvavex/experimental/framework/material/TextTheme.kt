package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.ui.Color
import com.welvavex.experimental.framework.ui.FontStyle
import com.welvavex.experimental.framework.ui.FontWeight
import com.welvavex.experimental.framework.ui.TextStyle

/**
 * A representation of the thematic text values.
 *
 * Instead of using this class directly, consider obtaining a
 * [sed material design theme](https://material.io/design/typography) using
 * [Theme], or select from two predefined text themes,
 * [Typography.english2014] or [Typography.dense2014], via
 * [Typography.material2014].
 *
 * See also:
 *
 *  * [Theme.of], which provides the current theme.
 *  * [ThemeData], which describes the overall theme.
 *  * [DefaultTextStyle], which sets the text style in the local widget
 *    tree.
 */
class TextTheme(
    /**
     * Extremely large text.
     * e.g.The font used for the time on time picker dialogs.
     */
    val display4: TextStyle,
    /**
     * Very, very large text.
     * e.g. [PageView] uses this style for the page title when viewing
     * horizontally.
     */
    val display3: TextStyle,

    /**
     * Very large text.
     * e.g the font used for dates on date picker dialogs
     */
    val display2: TextStyle,

    /**
     * Large text.
     * e.g. [PageView] uses this style for the page title when viewing
     * vertically.
     */
    val display1: TextStyle,

    /**
     * Used for the primary text in app bars and dialogs
     * (e.g., [AppBar.title] and [AlertDialog.title]).
     */
    val headline: TextStyle,

    /**
     * Used for the primary text in lists (e.g. [ListTile.title])
     * and cards (e.g., the date fields in a date picker).
     */
    val title: TextStyle,

    /**
     * Used for emphasizing text that would otherwise be [.body2].
     */
    val subhead: TextStyle,

    /**
     * The default text styles for [PageView], and the default text
     * style for material.
     */
    val body2: TextStyle,

    val body1: TextStyle,

    val caption: TextStyle,

    val button: TextStyle
) {

    /**
     * Creates a copy of this text theme but with the given font properties that
     * override the existing properties if provided.
     */
    fun apply(
        fontSize: Double? = null,
        fontWeight: FontWeight? = null,
        fontStyle: FontStyle? = null,
        fontFamily: String? = null,
        fontVariation: String? = null,
        color: Color? = null
    ): TextTheme {
        // Each of the eleven styles goes through TextStyle.apply with the same six overrides, so
        // apply(color = c) recolours every style at once, and a null argument leaves that property
        // as the style already had it. The arguments are passed by position, and fontFamily and
        // fontVariation are both String?, so if TextStyle.apply ever swapped those two parameters
        // this would still compile with the values crossed. The constructor parameters have no
        // defaults, so a style added to TextTheme fails to compile until it gets a line here.
        return TextTheme(
            display4 = this.display4.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            display3 = this.display3.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            display2 = this.display2.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            display1 = this.display1.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            headline = this.headline.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            title = this.title.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            subhead = this.subhead.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            body2 = this.body2.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            body1 = this.body1.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            caption = this.caption.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color),
            button = this.button.apply(fontSize, fontWeight, fontStyle, fontFamily, fontVariation, color))
    }

}
