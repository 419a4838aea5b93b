// Stand-in for the map SDK's SimpleMarkerSymbol.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.scene.paint.Color;

public class SimpleMarkerSymbol extends MarkerSymbol {
    public enum Style { CIRCLE, CROSS, DIAMOND, SQUARE, TRIANGLE, X }

    private Style style;
    private Color color;
    private float size;
    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol() {
        this(Style.CIRCLE, Color.GRAY, 8f);
    }

    public SimpleMarkerSymbol(Style style, Color color, float size) {
        this.style = style;
        this.color = color;
        this.size = size;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    @Override
    ObjectNode json() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("type", "esriSMS");
        node.put("style", esriName("esriSMS", style));
        node.set("color", rgba(color));
        node.put("size", size);
        // In this stub offsetX is left out of the JSON, while the SDK writes it as xoffset beside
        // yoffset.
        node.put("yoffset", getOffsetY());
        if (outline != null) {
            node.set("outline", outline.json());
        }
        return node;
    }
}
