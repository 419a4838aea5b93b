// Stand-in for the map SDK's Field: an attribute field of a table, from its service JSON, and typed values.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Field {
    public enum Type { BLOB, DATE, DOUBLE, FLOAT, GEOMETRY, GLOBALID, GUID, INTEGER, OID, RASTER, SHORT, TEXT, XML, UNKNOWN }

    private static final String[] ESRI_TYPES = {"Blob", "Date", "Double", "Single", "Geometry", "GlobalID", "GUID",
            "Integer", "OID", "Raster", "SmallInteger", "String", "XML"};

    private final Type type;
    private final String name;
    private final String alias;
    private final int length;
    private final Domain domain;
    private final boolean editable;
    private final boolean nullable;

    private Field(Type type, String name, String alias, int length, Domain domain, boolean editable, boolean nullable) {
        this.type = type;
        this.name = name;
        this.alias = alias;
        this.length = length;
        this.domain = domain;
        this.editable = editable;
        this.nullable = nullable;
    }

    public static Field createString(String name, String alias, int length) {
        return new Field(Type.TEXT, name, alias, length, null, true, true);
    }

    static Field fromJson(JsonNode json) {
        Type type = typeOf(json.path("type").asText(""));
        return new Field(type, json.path("name").asText(), json.path("alias").asText(json.path("name").asText()),
                json.path("length").asInt(0), Domain.fromJson(json.get("domain"), type),
                json.path("editable").asBoolean(type != Type.OID && type != Type.GLOBALID),
                json.path("nullable").asBoolean(type != Type.OID));
    }

    static Type typeOf(String esriType) {
        String t = esriType.startsWith("esriFieldType") ? esriType.substring("esriFieldType".length()) : esriType;
        for (int i = 0; i < ESRI_TYPES.length; i++) {
            if (ESRI_TYPES[i].equalsIgnoreCase(t)) {
                return Type.values()[i];
            }
        }
        return Type.UNKNOWN;
    }

    ObjectNode toJson() {
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("name", name);
        node.put("type", type.ordinal() < ESRI_TYPES.length ? "esriFieldType" + ESRI_TYPES[type.ordinal()] : "esriFieldTypeString");
        node.put("alias", alias);
        if (length > 0) {
            node.put("length", length);
        }
        return node;
    }

    /** A JSON value as the Java type the field type stands for (OID as Long, DATE as Calendar, ...). */
    static Object value(JsonNode v, Type type) {
        if (v == null || v.isNull() || v.isMissingNode()) {
            return null;
        }
        if (!v.isNumber() && !v.isBoolean()) {
            return convert(v.asText(), type);
        }
        return convert(v.isIntegralNumber() ? (Object) v.asLong() : (Object) v.asDouble(), type);
    }

    /** A stored or given value as the Java type the field type stands for. */
    static Object convert(Object v, Type type) {
        if (v == null) {
            return null;
        }
        try {
            switch (type) {
                case OID: return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                case INTEGER: return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
                case SHORT: return v instanceof Number ? ((Number) v).shortValue() : Short.parseShort(v.toString().trim());
                case DOUBLE: return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
                case FLOAT: return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim());
                case DATE:
                    if (v instanceof Calendar) {
                        return v;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(v instanceof Date ? ((Date) v).getTime() : v instanceof Number
                            ? ((Number) v).longValue() : Long.parseLong(v.toString().trim()));
                    return c;
                case BLOB:
                case GEOMETRY:
                case RASTER: return v;
                default: return v instanceof byte[] ? v : v.toString();
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    /** A value as JSON or SQL wants it (dates as epoch milliseconds). */
    static Object plain(Object v) {
        return v instanceof Calendar ? (Object) ((Calendar) v).getTimeInMillis() : v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Type getFieldType() {
        return type;
    }

    public Domain getDomain() {
        return domain;
    }

    public int getLength() {
        return length;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name + " (" + type.name().toLowerCase(Locale.ROOT) + ")";
    }
}
