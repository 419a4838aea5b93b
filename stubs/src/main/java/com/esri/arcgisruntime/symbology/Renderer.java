// Stand-in for the map SDK's Renderer: how a layer chooses symbols, to and from its JSON.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public abstract class Renderer {
    Renderer() {
    }

    abstract ObjectNode json();

    public String toJson() {
        return json().toString();
    }

    /** A renderer kept as the JSON it was read from (types this stand-in does not model). */
    private static final class JsonRenderer extends Renderer {
        private final ObjectNode node;

        JsonRenderer(ObjectNode node) {
            this.node = node;
        }

        @Override
        ObjectNode json() {
            return node.deepCopy();
        }
    }

    /** Null when the JSON is not an object. */
    public static Renderer fromJson(String json) {
        JsonNode node;
        try {
            node = Http.JSON.readTree(json);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Invalid renderer JSON", e);
        }
        if (node == null || !node.isObject()) {
            return null;
        }
        switch (node.path("type").asText("")) {
            case "simple":
                return new SimpleRenderer(Symbol.fromJson(node.get("symbol")));
            case "uniqueValue": {
                UniqueValueRenderer renderer = new UniqueValueRenderer();
                for (String key : new String[]{"field1", "field2", "field3"}) {
                    if (node.hasNonNull(key) && !node.path(key).asText().isEmpty()) {
                        renderer.getFieldNames().add(node.path(key).asText());
                    }
                }
                renderer.setDefaultSymbol(Symbol.fromJson(node.get("defaultSymbol")));
                String delimiter = node.path("fieldDelimiter").asText(",");
                for (JsonNode info : node.path("uniqueValueInfos")) {
                    UniqueValueRenderer.UniqueValue value = new UniqueValueRenderer.UniqueValue(
                            info.path("description").asText(""), info.path("label").asText(""),
                            Symbol.fromJson(info.get("symbol")), new java.util.ArrayList<>());
                    String raw = info.path("value").asText("");
                    value.getValues().addAll(java.util.Arrays.asList(renderer.getFieldNames().size() > 1
                            ? raw.split(java.util.regex.Pattern.quote(delimiter), -1) : new String[]{raw}));
                    renderer.getUniqueValues().add(value);
                }
                return renderer;
            }
            default:
                // For types other than simple and uniqueValue, this stub returns a renderer that
                // only keeps and writes back the JSON it was given, unlike the SDK, which builds
                // class-break and other renderer classes from it.
                return new JsonRenderer((ObjectNode) node);
        }
    }
}
