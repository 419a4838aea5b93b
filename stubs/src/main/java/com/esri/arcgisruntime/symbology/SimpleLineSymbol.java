// Stand-in for the map SDK's SimpleLineSymbol.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.scene.paint.Color;

public class SimpleLineSymbol extends LineSymbol {
    public enum Style { DASH, DASH_DOT, DASH_DOT_DOT, DOT, NULL, SOLID }

    private Style style;

    public SimpleLineSymbol() {
        this(Style.SOLID, Color.BLACK, 1f);
    }

    public SimpleLineSymbol(Style style, Color color, float width) {
        super(color, width);
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    ObjectNode json() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("type", "esriSLS");
        node.put("style", esriName("esriSLS", style));
        node.set("color", rgba(getColor()));
        node.put("width", getWidth());
        return node;
    }
}
