/*
 * Holds an immutable text style, makes altered copies through apply, and builds a JavaFX Font from
 * a classpath font file whose path comes from fontFamily and fontVariation. When the companion
 * initializes, it loads twelve Roboto faces at size 14 into fontCache, keyed by resource path.
 * fxFont does not read that cache; it opens the resource again on each call.
 */
package com.welvavex.experimental.framework.ui

import java.io.IOException

import javafx.scene.text.Font

class TextStyle(
  val fontSize: Double = 14.0,
  val fontWeight: FontWeight = FontWeight.normal,
  val fontStyle: FontStyle = FontStyle.normal,
  val fontFamily: String,
  val fontVariation: String,
  val color: Color,
) {
  /**
   * Each null argument keeps the current value, so apply(fontSize = 20.0) copies every other field
   * unchanged; a field can't be cleared through apply.
   */
  fun apply(
    fontSize: Double? = null,
    fontWeight: FontWeight? = null,
    fontStyle: FontStyle? = null,
    fontFamily: String? = null,
    fontVariation: String? = null,
    color: Color? = null,
  ): TextStyle {
    return TextStyle(
      fontSize = fontSize ?: this.fontSize,
      fontWeight = fontWeight ?: this.fontWeight,
      fontStyle = fontStyle ?: this.fontStyle,
      fontFamily = fontFamily ?: this.fontFamily,
      fontVariation = fontVariation ?: this.fontVariation,
      color = color ?: this.color
    )
  }

  fun fxFont(): Font {
    // Only family and variation choose the file, not fontWeight or fontStyle: family "Roboto" with
    // variation "Bold" gives "/Roboto/Roboto-Bold.ttf", the same path as Roboto_Bold.
    val fontPath = "/${fontFamily}/${fontFamily}-${fontVariation}.ttf"
    return loadFont(fontPath, fontSize)
  }

  companion object {
    private const val Roboto_Black = "/Roboto/Roboto-Black.ttf"
    private const val Roboto_BlackItalic = "/Roboto/Roboto-BlackItalic.ttf"
    private const val Roboto_Bold = "/Roboto/Roboto-Bold.ttf"
    private const val Roboto_BoldItalic = "/Roboto/Roboto-BoldItalic.ttf"
    private const val Roboto_Italic = "/Roboto/Roboto-Italic.ttf"
    private const val Roboto_Light = "/Roboto/Roboto-Light.ttf"
    private const val Roboto_LightItalic = "/Roboto/Roboto-LightItalic.ttf"
    private const val Roboto_Medium = "/Roboto/Roboto-Medium.ttf"
    private const val Roboto_MediumItalic = "/Roboto/Roboto-MediumItalic.ttf"
    private const val Roboto_Regular = "/Roboto/Roboto-Regular.ttf"
    private const val Roboto_Thin = "/Roboto/Roboto-Thin.ttf"
    private const val Roboto_ThinItalic = "/Roboto/Roboto-ThinItalic.ttf"

    /**
     * All twelve loads run together, so an IOException from any one of them leaves the whole cache
     * empty and not partly filled.
     */
    var fontCache = try {
      mapOf(
        Pair(Companion.Roboto_Black, loadFont(Companion.Roboto_Black, 14.0)),
        Pair(Companion.Roboto_BlackItalic, loadFont(Companion.Roboto_BlackItalic, 14.0)),
        Pair(Companion.Roboto_Bold, loadFont(Companion.Roboto_Bold, 14.0)),
        Pair(Companion.Roboto_BoldItalic, loadFont(Companion.Roboto_BoldItalic, 14.0)),
        Pair(Companion.Roboto_Italic, loadFont(Companion.Roboto_Italic, 14.0)),
        Pair(Companion.Roboto_Light, loadFont(Companion.Roboto_Light, 14.0)),
        Pair(Companion.Roboto_LightItalic, loadFont(Companion.Roboto_LightItalic, 14.0)),
        Pair(Companion.Roboto_Medium, loadFont(Companion.Roboto_Medium, 14.0)),
        Pair(Companion.Roboto_MediumItalic, loadFont(Companion.Roboto_MediumItalic, 14.0)),
        Pair(Companion.Roboto_Regular, loadFont(Companion.Roboto_Regular, 14.0)),
        Pair(Companion.Roboto_Thin, loadFont(Companion.Roboto_Thin, 14.0)),
        Pair(Companion.Roboto_ThinItalic, loadFont(Companion.Roboto_ThinItalic, 14.0))
      )
    } catch (e: IOException) {
      e.printStackTrace()
      mapOf()
    }

    // The stream is closed once the font is read.
    private fun loadFont(fontPath: String, fontSize: Double) =
      TextStyle::class.java.getResource(fontPath).openStream().use { Font.loadFont(it, fontSize) }
  }
}
