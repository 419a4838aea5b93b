// Stand-in for the map SDK's ColorUtil: converts between ARGB integers and JavaFX colours.
package com.esri.arcgisruntime.symbology;

import javafx.scene.paint.Color;

public final class ColorUtil {
    private ColorUtil() {
    }

    public static Color argbToColor(int argb) {
        return Color.rgb((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, ((argb >>> 24) & 0xff) / 255.0);
    }

    public static int colorToArgb(Color color) {
        return ((int) Math.round(color.getOpacity() * 255) << 24) | ((int) Math.round(color.getRed() * 255) << 16)
                | ((int) Math.round(color.getGreen() * 255) << 8) | (int) Math.round(color.getBlue() * 255);
    }
}
