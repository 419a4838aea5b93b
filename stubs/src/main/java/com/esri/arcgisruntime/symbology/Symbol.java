// Stand-in for the map SDK's Symbol: how a geometry is drawn, to and from its JSON.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.scene.paint.Color;

public abstract class Symbol {
    Symbol() {
    }

    abstract ObjectNode json();

    public String toJson() {
        return json().toString();
    }

    /** A symbol kept as the JSON it was read from (types this stand-in does not model). */
    private static final class JsonSymbol extends Symbol {
        private final ObjectNode node;

        JsonSymbol(ObjectNode node) {
            this.node = node;
        }

        @Override
        ObjectNode json() {
            return node.deepCopy();
        }
    }

    static Symbol fromJson(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        String type = node.path("type").asText("");
        String style = node.path("style").asText("");
        switch (type) {
            case "esriSMS": {
                SimpleMarkerSymbol s = new SimpleMarkerSymbol(enumOf(SimpleMarkerSymbol.Style.class, style, "esriSMS",
                        SimpleMarkerSymbol.Style.CIRCLE), color(node.get("color")), (float) node.path("size").asDouble(8));
                s.setOutline(outline(node.get("outline")));
                s.setOffsetY((float) node.path("yoffset").asDouble(0));
                return s;
            }
            case "esriSLS":
                return outline(node);
            case "esriSFS":
                return new SimpleFillSymbol(enumOf(SimpleFillSymbol.Style.class, style, "esriSFS", SimpleFillSymbol.Style.SOLID),
                        color(node.get("color")), outline(node.get("outline")));
            default:
                // In this stub, any symbol type other than simple marker, line or fill comes back
                // as a bare Symbol that only holds its JSON. The SDK's Symbol.fromJson returns the
                // matching typed symbol class instead.
                return new JsonSymbol((ObjectNode) node);
        }
    }

    /** A line symbol; as an outline its JSON may leave out the type (the program's fallback point renderer does). */
    private static SimpleLineSymbol outline(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        return new SimpleLineSymbol(enumOf(SimpleLineSymbol.Style.class, node.path("style").asText(""), "esriSLS",
                SimpleLineSymbol.Style.SOLID), color(node.get("color")), (float) node.path("width").asDouble(1));
    }

    /** JSON style name (prefix + CamelCase) to constant. */
    static <E extends Enum<E>> E enumOf(Class<E> type, String esriName, String prefix, E fallback) {
        String bare = esriName.startsWith(prefix) ? esriName.substring(prefix.length()) : esriName;
        String constant = bare.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(constant)) {
                return e;
            }
        }
        return fallback;
    }

    /** Constant to JSON style name (prefix + CamelCase). */
    static String esriName(String prefix, Enum<?> value) {
        StringBuilder sb = new StringBuilder(prefix);
        for (String part : value.name().split("_")) {
            sb.append(part.charAt(0)).append(part.substring(1).toLowerCase(java.util.Locale.ROOT));
        }
        return sb.toString();
    }

    static Color color(JsonNode rgba) {
        if (rgba == null || !rgba.isArray() || rgba.size() < 3) {
            return Color.TRANSPARENT;
        }
        return Color.rgb(rgba.get(0).asInt(), rgba.get(1).asInt(), rgba.get(2).asInt(),
                rgba.size() > 3 ? rgba.get(3).asInt() / 255.0 : 1.0);
    }

    static ArrayNode rgba(Color color) {
        ArrayNode a = Http.JSON.createArrayNode();
        Color c = color == null ? Color.TRANSPARENT : color;
        a.add((int) Math.round(c.getRed() * 255)).add((int) Math.round(c.getGreen() * 255))
                .add((int) Math.round(c.getBlue() * 255)).add((int) Math.round(c.getOpacity() * 255));
        return a;
    }
}
