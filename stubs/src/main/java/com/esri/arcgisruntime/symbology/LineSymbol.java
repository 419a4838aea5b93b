// Stand-in for the map SDK's LineSymbol: a symbol for lines, with colour and width.
package com.esri.arcgisruntime.symbology;

import javafx.scene.paint.Color;

public abstract class LineSymbol extends Symbol {
    private Color color;
    private float width;

    LineSymbol(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
