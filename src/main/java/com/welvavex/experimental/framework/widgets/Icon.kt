/*
 * Draws a Material icon glyph as a styled GlyphIcon. The companion object registers the icon font
 * when the class is initialised, before any instance is built. Each instance then sets its glyph
 * and uses CSS to pick that font family and size. The fill comes from the framework colour's fx
 * value.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Icons
import com.welvavex.experimental.framework.ui.Color
import de.jensd.fx.glyphs.GlyphIcon
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger
import javafx.scene.text.Font

class Icon @JvmOverloads constructor(icon: Icons = Icons.android,size: String="24",color: Color=Colors.black) : GlyphIcon<Icons>(
    Icons::class.java
) {

    /**
     * Matches the constructor's default icon, so the fallback glyph and the default agree.
     */
    override fun getDefaultGlyph(): Icons {
        return Icons.android
    }

    init {
        setIcon(icon)
        // The size string is inserted verbatim, so "24" becomes "-fx-font-size: 24;" with no unit.
        val style = String.format("-fx-font-family: %s; -fx-font-size: %s;", icon.fontFamily(),size)
        setStyle(style)
        setFill(color.fx)
    }

    companion object {
        val TTF_PATH = "/de/jensd/fx/glyphs/materialicons/MaterialIcons-Regular.ttf"

        init {
            try {
                // The size passed to loadFont only matters for loading. It registers the family
                // that the style above names, and each icon sets its own size.
                Icon::class.java.getResource(TTF_PATH).openStream().use { Font.loadFont(it, 10.0) }
            } catch (ex: IOException) {
                Logger.getLogger(Icon::class.java.name).log(Level.SEVERE, null, ex)
            }

        }
    }

}
