// Stand-in for the map SDK's SelectionProperties: how a view marks selected graphics and features.
package com.esri.arcgisruntime.mapping.view;

import javafx.scene.paint.Color;

public final class SelectionProperties {
    private Color color = Color.CYAN;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
