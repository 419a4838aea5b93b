package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.ui.Color

/**
 * The material design colour swatches the screens use (index 50..900, ARGB values of the
 * material palette; `[500]` is the primary), the plain black/white tones, and the app's own
 * colours. Fields, so Java reads them as `Colors.blue`.
 */
object Colors {
    @JvmField val transparent = Color(0x00000000)
    @JvmField val black = Color(0xFF000000)
    @JvmField val black87 = Color(0xDD000000)
    @JvmField val black54 = Color(0x8A000000)
    @JvmField val white = Color(0xFFFFFFFF)
    @JvmField val white70 = Color(0xB3FFFFFF)

    @JvmField val red = swatch(0xFFF44336, 0xFFFFEBEE, 0xFFFFCDD2, 0xFFEF9A9A, 0xFFE57373, 0xFFEF5350,
        0xFFF44336, 0xFFE53935, 0xFFD32F2F, 0xFFC62828, 0xFFB71C1C)
    @JvmField val green = swatch(0xFF4CAF50, 0xFFE8F5E9, 0xFFC8E6C9, 0xFFA5D6A7, 0xFF81C784, 0xFF66BB6A,
        0xFF4CAF50, 0xFF43A047, 0xFF388E3C, 0xFF2E7D32, 0xFF1B5E20)
    @JvmField val blue = swatch(0xFF2196F3, 0xFFE3F2FD, 0xFFBBDEFB, 0xFF90CAF9, 0xFF64B5F6, 0xFF42A5F5,
        0xFF2196F3, 0xFF1E88E5, 0xFF1976D2, 0xFF1565C0, 0xFF0D47A1)
    @JvmField val lightBlue = swatch(0xFF03A9F4, 0xFFE1F5FE, 0xFFB3E5FC, 0xFF81D4FA, 0xFF4FC3F7, 0xFF29B6F6,
        0xFF03A9F4, 0xFF039BE5, 0xFF0288D1, 0xFF0277BD, 0xFF01579B)
    @JvmField val grey = swatch(0xFF9E9E9E, 0xFFFAFAFA, 0xFFF5F5F5, 0xFFEEEEEE, 0xFFE0E0E0, 0xFFBDBDBD,
        0xFF9E9E9E, 0xFF757575, 0xFF616161, 0xFF424242, 0xFF212121)
    @JvmField val blueGrey = swatch(0xFF607D8B, 0xFFECEFF1, 0xFFCFD8DC, 0xFFB0BEC5, 0xFF90A4AE, 0xFF78909C,
        0xFF607D8B, 0xFF546E7A, 0xFF455A64, 0xFF37474F, 0xFF263238)
    @JvmField val blueAccent = MaterialAccentColor(0xFF448AFF, mapOf(
        100 to Color(0xFF82B1FF), 200 to Color(0xFF448AFF), 400 to Color(0xFF2979FF), 700 to Color(0xFF2962FF)))

    // The app's own colours; toolbars and buttons that carry white text get dark ones.
    @JvmField val welvavexGray = Color(0xFF58595B)
    @JvmField val welvavexModusBlue = Color(0xFF005F9E)
    @JvmField val welvavexModusPaleBlue = Color(0xFFE0EDF6)
    @JvmField val welvavexModusPaleGreen = Color(0xFFE6F4E7)
    @JvmField val welvavexModusRed = Color(0xFFC62828)
    @JvmField val neutralGray = Color(0xFFD5D7D9)
    @JvmField val neutralGray1 = Color(0xFF767A7D)
    @JvmField val lightGray = Color(0xFFF2F3F4)
    @JvmField val dividerGray = Color(0xFFE0E0E0)
    @JvmField val successGreen = Color(0xFF2E7D32)
    @JvmField val statusBarColor = Color(0xFFF2F3F4)
    @JvmField val navigationToolbarColor = welvavexModusBlue
    @JvmField val cityworksInspectionColor = Color(0xFF00695C)
    @JvmField val cityworksWorkorderColor = Color(0xFF4527A0)
    @JvmField val cityworksServiceRequestColor = Color(0xFFAD5200)

    /** A swatch of the ten shades 50, 100, 200 ... 900, in that order. */
    private fun swatch(primary: Long, vararg shades: Long) = MaterialColor(primary,
        listOf(50, 100, 200, 300, 400, 500, 600, 700, 800, 900).zip(shades.map { Color(it) }).toMap())
}
