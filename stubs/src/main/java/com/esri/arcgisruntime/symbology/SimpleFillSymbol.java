// Stand-in for the map SDK's SimpleFillSymbol.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.scene.paint.Color;

public class SimpleFillSymbol extends FillSymbol {
    public enum Style { SOLID, NULL, HORIZONTAL, VERTICAL, CROSS, DIAGONAL_CROSS, BACKWARD_DIAGONAL, FORWARD_DIAGONAL }

    private Style style;

    public SimpleFillSymbol(Style style, Color color, SimpleLineSymbol outline) {
        super(color, outline);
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
        node.put("type", "esriSFS");
        node.put("style", esriName("esriSFS", style));
        node.set("color", rgba(getColor()));
        if (getOutline() != null) {
            node.set("outline", getOutline().json());
        }
        return node;
    }
}
