// Stand-in for the map SDK's BackgroundGrid: the colour of the view where no layer draws.
package com.esri.arcgisruntime.mapping.view;

import javafx.scene.paint.Color;

/**
 * Only the colour is painted, as the MapView background; the grid line settings are stored but
 * never drawn, unlike the SDK.
 */
public class BackgroundGrid {
    private Color color;
    private Color gridLineColor;
    private float gridLineWidth;
    private float gridSize;

    public BackgroundGrid() {
        this(Color.rgb(0xC0, 0xC0, 0xC0), Color.WHITE, 0.1f, 20f);
    }

    public BackgroundGrid(Color color, Color gridLineColor, float gridLineWidth, float gridSize) {
        this.color = color;
        this.gridLineColor = gridLineColor;
        this.gridLineWidth = gridLineWidth;
        this.gridSize = gridSize;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getGridLineColor() {
        return gridLineColor;
    }

    public void setGridLineColor(Color gridLineColor) {
        this.gridLineColor = gridLineColor;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public void setGridLineWidth(float gridLineWidth) {
        this.gridLineWidth = gridLineWidth;
    }

    public float getGridSize() {
        return gridSize;
    }

    public void setGridSize(float gridSize) {
        this.gridSize = gridSize;
    }
}
