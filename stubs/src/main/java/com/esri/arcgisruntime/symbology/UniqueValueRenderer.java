// Stand-in for the map SDK's UniqueValueRenderer: a symbol per combination of field values.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UniqueValueRenderer extends Renderer {
    private final List<String> fieldNames = new ArrayList<>();
    private final List<UniqueValue> uniqueValues = new ArrayList<>();
    private Symbol defaultSymbol;

    public static class UniqueValue {
        private String description;
        private String label;
        private Symbol symbol;
        private final List<Object> values;

        public UniqueValue() {
            this("", "", null, new ArrayList<>());
        }

        public UniqueValue(String description, String label, Symbol symbol, List<Object> values) {
            this.description = description;
            this.label = label;
            this.symbol = symbol;
            this.values = values;
        }

        public String getDescription() {
            return description;
        }

        public String getLabel() {
            return label;
        }

        public Symbol getSymbol() {
            return symbol;
        }

        public void setSymbol(Symbol symbol) {
            this.symbol = symbol;
        }

        public List<Object> getValues() {
            return values;
        }
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<UniqueValue> getUniqueValues() {
        return uniqueValues;
    }

    public Symbol getDefaultSymbol() {
        return defaultSymbol;
    }

    public void setDefaultSymbol(Symbol defaultSymbol) {
        this.defaultSymbol = defaultSymbol;
    }

    @Override
    ObjectNode json() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("type", "uniqueValue");
        for (int i = 0; i < fieldNames.size() && i < 3; i++) {
            node.put("field" + (i + 1), fieldNames.get(i));
        }
        node.put("fieldDelimiter", ",");
        if (defaultSymbol != null) {
            node.set("defaultSymbol", defaultSymbol.json());
        }
        ArrayNode infos = node.putArray("uniqueValueInfos");
        for (UniqueValue v : uniqueValues) {
            ObjectNode info = infos.addObject();
            info.put("value", v.getValues().stream().map(String::valueOf).collect(Collectors.joining(",")));
            info.put("label", v.getLabel());
            info.put("description", v.getDescription());
            if (v.getSymbol() != null) {
                info.set("symbol", v.getSymbol().json());
            }
        }
        return node;
    }
}
