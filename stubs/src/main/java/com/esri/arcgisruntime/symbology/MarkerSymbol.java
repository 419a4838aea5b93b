// Stand-in for the map SDK's MarkerSymbol: a symbol for points, with an offset.
package com.esri.arcgisruntime.symbology;

public abstract class MarkerSymbol extends Symbol {
    private float offsetX;
    private float offsetY;

    MarkerSymbol() {
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
