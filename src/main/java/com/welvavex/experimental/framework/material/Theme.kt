package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.widgets.BuildContext

/**
 * Applies a theme to descendant (child) widgets.
 *
 * A theme describes the colors and typographic choices of an app.
 *
 * Descendant widgets obtain the current theme's [ThemeData] object using
 * `Theme.of`.
 *
 */
class Theme(var data: ThemeData = ThemeData()) {

    companion object {
        var theme: Theme = Theme()

        /**
         * The data of the shared [theme]; [context] is not used.
         */
        fun of(context: BuildContext): ThemeData {

            // Every caller gets the one shared theme regardless of context; reassigning theme
            // changes it for all later calls.
            return theme.data
        }

    }

}
