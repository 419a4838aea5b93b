// Stand-in for the map SDK's SimpleRenderer: one symbol for every feature.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SimpleRenderer extends Renderer {
    private Symbol symbol;

    public SimpleRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    @Override
    ObjectNode json() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("type", "simple");
        if (symbol != null) {
            node.set("symbol", symbol.json());
        }
        return node;
    }
}
